package com.solvelin.appsupport.runnables;

/**
 * A task that takes one argument.
 */
public interface Runnable1<A> {

	void run(A arg);

}
