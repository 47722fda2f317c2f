package com.zalvotec.utils.files;

/**
 * A test on a value, e.g. whether a file is to be listed.
 */
public interface Predicate<T> {

	boolean apply(T value);

}
