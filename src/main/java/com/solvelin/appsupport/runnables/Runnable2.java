package com.solvelin.appsupport.runnables;

/**
 * A task that takes two arguments.
 */
public interface Runnable2<A, B> {

	void run(A arg1, B arg2);

}
