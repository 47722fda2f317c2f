package com.solvelin.appsupport.runnables;

/**
 * A task that takes four arguments.
 */
public interface Runnable4<A, B, C, D> {

	void run(A arg1, B arg2, C arg3, D arg4);

}
