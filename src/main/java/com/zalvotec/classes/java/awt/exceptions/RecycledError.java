package com.zalvotec.classes.java.awt.exceptions;

/**
 * Thrown when an image buffer is used after it was recycled.
 */
public class RecycledError extends Error {
	public RecycledError(String message) {
		super(message);
	}
}
