package com.solvelin.TextureEditor.filters.bitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The colour map LookupFilter uploads: knots hold their colours, RGB knots mix channels, hue knots
 * go round the colour circle in their own direction.
 */
@RunWith(RobolectricTestRunner.class)
public class GradientTest
{
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	@Test
	public void rgbKnotsHoldTheirColoursAndMixBetween()
	{
		// LookupFilter's spacing for 3 colours: 0, 85, 170
		int[] map = new Gradient(new int[]{0, 85, 170}, new int[]{0xFF000000, 0xFFFFFFFF, 0x00FF0000}, new byte[]{0, 0, 0}).getMap();
		assertEquals(256, map.length);
		assertEquals(0xFF000000, map[0]);
		assertEquals(0xFFFFFFFF, map[85]);
		assertEquals(0x00FF0000, map[170]);
		assertEquals(0x00FF0000, map[255]); // after the last knot
		assertEquals(ImageMath.mixColors(40 / 85f, 0xFF000000, 0xFFFFFFFF), map[40]);
		assertEquals(ImageMath.mixColors((127 - 85) / 85f, 0xFFFFFFFF, 0x00FF0000), map[127]);
	}

	@Test
	public void hueKnotsTurnClockwiseOrCounterClockwise()
	{
		float[] hsv = new float[3];
		Color.colorToHSV(new Gradient(new int[]{0, 200}, new int[]{RED, BLUE}, new byte[]{1, 1}).getMap()[100], hsv);
		assertEquals(120, hsv[0], 1); // red 0 -> green 120 -> blue 240
		Color.colorToHSV(new Gradient(new int[]{0, 200}, new int[]{RED, BLUE}, new byte[]{2, 2}).getMap()[100], hsv);
		assertEquals(300, hsv[0], 1); // red 360 -> magenta 300 -> blue 240
		assertEquals(BLUE, new Gradient(new int[]{0, 200}, new int[]{RED, BLUE}, new byte[]{2, 2}).getMap()[200]);
	}
}
