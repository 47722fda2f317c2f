package com.zalvotec.classes.java.awt.image;

/**
 * The port stores every pixel as one packed ARGB int; this is that model.
 */
public class ColorModel {
	private static final ColorModel RGB_DEFAULT = new ColorModel();

	public static ColorModel getRGBdefault() {
		return RGB_DEFAULT;
	}
}
