package com.zalvotec.BitmapEditor.filters.image;

/**
 * Pixel helpers of the filters (those of com.jhlabs.image.PixelUtils).
 */
public class PixelUtils {
	public static int clamp(int c) {
		return com.jhlabs.image.PixelUtils.clamp(c);
	}

	/** Combines rgb1 over rgb2 by op, one of com.jhlabs.image.PixelUtils' rules. */
	public static int combinePixels(int rgb1, int rgb2, int op) {
		return com.jhlabs.image.PixelUtils.combinePixels(rgb1, rgb2, op);
	}
}
