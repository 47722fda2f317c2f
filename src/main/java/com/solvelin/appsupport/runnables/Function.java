package com.solvelin.appsupport.runnables;

/**
 * A task that returns a result of type R.
 */
public interface Function<R> {

	R run();

}
