package com.solvelin.TextureEditor.filters.bitmap;

import android.graphics.Color;

/**
 * A colour map of 256 ARGB entries, made of knots (position 0..255 and colour) joined by
 * interpolation. A knot's type rules the stretch up to the next knot: RGB mixes the channels
 * linearly, HUE_CW and HUE_CCW go round the colour circle (HSV) with rising or falling hue.
 * Entries before the first knot take its colour, entries after the last knot take the last one.
 */
public class Gradient
{
	private static final byte RGB = 0;
	private static final byte HUE_CW = 1;

	private final int[] map = new int[256];

	/**
	 * @param x         knot positions 0..255, rising
	 * @param rgb       knot colours (ARGB)
	 * @param knotTypes knot types (RGB, HUE_CW or HUE_CCW)
	 */
	public Gradient(int[] x, int[] rgb, byte[] knotTypes)
	{
		int n = x.length;
		if (n == 0)
			return;
		for (int i = 0; i < 256; i++) {
			if (i <= x[0]) {
				map[i] = rgb[0];
			} else if (i >= x[n - 1]) {
				map[i] = rgb[n - 1];
			} else {
				int k = 0;
				while (x[k + 1] < i)
					k++;
				float t = (i - x[k]) / (float) (x[k + 1] - x[k]);
				map[i] = _mix(t, rgb[k], rgb[k + 1], knotTypes[k]);
			}
		}
	}

	private static int _mix(float t, int rgb1, int rgb2, byte type)
	{
		if (type == RGB)
			return ImageMath.mixColors(t, rgb1, rgb2);

		float[] hsv1 = new float[3];
		float[] hsv2 = new float[3];
		Color.colorToHSV(rgb1, hsv1);
		Color.colorToHSV(rgb2, hsv2);
		// unwrap the end hue so the way from hsv1 to hsv2 runs in the knot's direction
		if (type == HUE_CW) {
			if (hsv2[0] < hsv1[0])
				hsv2[0] += 360;
		} else {
			if (hsv2[0] > hsv1[0])
				hsv2[0] -= 360;
		}
		float[] hsv = new float[]{
				ImageMath.lerp(t, hsv1[0], hsv2[0]) % 360,
				ImageMath.lerp(t, hsv1[1], hsv2[1]),
				ImageMath.lerp(t, hsv1[2], hsv2[2])};
		if (hsv[0] < 0)
			hsv[0] += 360;
		int alpha = ImageMath.lerp(t, Color.alpha(rgb1), Color.alpha(rgb2));
		return Color.HSVToColor(alpha, hsv);
	}

	/**
	 * The 256 ARGB entries, index = gray level.
	 */
	public int[] getMap()
	{
		return map;
	}
}
