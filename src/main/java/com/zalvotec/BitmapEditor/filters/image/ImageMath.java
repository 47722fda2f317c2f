/*
 * Static helpers that forward every call straight to com.jhlabs.image.ImageMath, so filters in
 * this package can use them without that library's import.
 */
package com.zalvotec.BitmapEditor.filters.image;

/**
 * The math helpers of the filters (those of com.jhlabs.image.ImageMath).
 */
public class ImageMath {
	/**
	 * Int and float overloads both keep x within the range a to b.
	 */
	public static int clamp(int x, int a, int b) {
		return com.jhlabs.image.ImageMath.clamp(x, a, b);
	}

	public static float clamp(float x, float a, float b) {
		return com.jhlabs.image.ImageMath.clamp(x, a, b);
	}

	public static int mod(int a, int b) {
		return com.jhlabs.image.ImageMath.mod(a, b);
	}

	public static int bilinearInterpolate(float x, float y, int nw, int ne, int sw, int se) {
		return com.jhlabs.image.ImageMath.bilinearInterpolate(x, y, nw, ne, sw, se);
	}

	/**
	 * Rewrites p in place from offset for length entries and returns nothing.
	 */
	public static void unpremultiply(int[] p, int offset, int length) {
		com.jhlabs.image.ImageMath.unpremultiply(p, offset, length);
	}
}
