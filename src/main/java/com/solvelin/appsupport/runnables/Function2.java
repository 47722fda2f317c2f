package com.solvelin.appsupport.runnables;

/**
 * A task that takes two arguments; the first type argument is the result.
 */
public interface Function2<R, A, B> {

	R run(A arg1, B arg2);

}
