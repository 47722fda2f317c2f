package com.zalvotec.ImageEditor.filters.image;

/**
 * The math helpers of the filters (those of com.jhlabs.image.ImageMath).
 */
public class ImageMath {
	public static void unpremultiply(int[] p, int offset, int length) {
		com.jhlabs.image.ImageMath.unpremultiply(p, offset, length);
	}
}
