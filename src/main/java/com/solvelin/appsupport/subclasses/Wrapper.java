/*
 * Mutable holder for one value in a public field, set through the constructor or set and read
 * through get.
 */
package com.solvelin.appsupport.subclasses;

public class Wrapper<T> {

	public Wrapper() {

	}

	public Wrapper(T t) {
		set(t);
	}

	public T string;

	public T get() {
		return string;
	}

	public void set(T t) {
		this.string = t;
	}

	@Override
	public String toString() {
		return string.toString();
	}
}
