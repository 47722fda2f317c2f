package com.solvelin.appsupport.runnables;

/**
 * A task that takes three arguments.
 */
public interface Runnable3<A, B, C> {

	void run(A arg1, B arg2, C arg3);

}
