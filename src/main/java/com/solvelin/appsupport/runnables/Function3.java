package com.solvelin.appsupport.runnables;

/**
 * A task that takes three arguments; the first type argument is the result.
 */
public interface Function3<R, A, B, C> {

	R run(A arg1, B arg2, C arg3);

}
