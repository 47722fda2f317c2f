package com.zalvotec.BitmapEditor.filters.math;

/**
 * Tells which pixels count as set in a binary image.
 */
public interface BinaryFunction {
	boolean isBlack(int rgb);
}
