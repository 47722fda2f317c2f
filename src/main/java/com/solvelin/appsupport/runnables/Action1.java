package com.solvelin.appsupport.runnables;

/**
 * An action that takes one argument (the older tab adapters call it with the selected index).
 */
public interface Action1<A> {

	void call(A arg);

}
