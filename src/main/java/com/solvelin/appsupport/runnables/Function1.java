package com.solvelin.appsupport.runnables;

/**
 * A task that takes one argument; the first type argument is the result.
 */
public interface Function1<R, A> {

	R run(A arg);

}
