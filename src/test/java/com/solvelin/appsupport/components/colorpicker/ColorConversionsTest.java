package com.solvelin.appsupport.components.colorpicker;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorConversionsTest {

	private static final int[] EDGES = {
			Color.BLACK, Color.WHITE, Color.TRANSPARENT, Color.RED, Color.GREEN, Color.BLUE,
			0x80808080, 0x01FF00FF, 0xFFFF0001 /* hue just below 360 */, 0xFE010203, 0x7FFFFF00,
	};

	/** HSLA: components in the picker's units, and every ARGB colour survives color → HSLA → color. */
	@Test
	public void hslaRoundTripsAtTheEdges() {
		HSLA red = new HSLA(Color.RED);
		assertEquals(0f, red.getHue(), 0.001f);
		assertEquals(100f, red.getSaturation(), 0.001f);
		assertEquals(50f, red.getLuminance(), 0.001f);
		assertEquals(1f, red.getAlpha(), 0.001f);

		HSLA gray = new HSLA(0x80808080);
		assertEquals(0f, gray.getSaturation(), 0.001f);
		assertEquals(128 / 255f, gray.getAlpha(), 0.001f);

		assertEquals(Color.WHITE, new HSLA(0, 0, 100, 1).getColor());
		assertEquals(Color.BLACK, new HSLA(0, 0, 0, 1).getColor());
		assertEquals(Color.BLUE, new HSLA(240, 100, 50, 1).getColor());
		// hue wraps: 360 is red again, and alpha 0 gives a transparent colour
		assertEquals(Color.RED, new HSLA(360, 100, 50, 1).getColor());
		assertEquals(0x00FF0000, new HSLA(0, 100, 50, 0).getColor());

		for (int c : EDGES)
			assertEquals(Integer.toHexString(c), c, new HSLA(c).getColor());
	}

	/** ARGB255 splits and rebuilds exactly; ColorConvert goes through 0..1 channels and back. */
	@Test
	public void argbRoundTripsAtTheEdges() {
		ARGB255 a = new ARGB255(0x80FF0102);
		assertEquals(0x80, a.alpha);
		assertEquals(0xFF, a.red);
		assertEquals(0x01, a.green);
		assertEquals(0x02, a.blue);
		for (int c : EDGES) {
			assertEquals(c, new ARGB255(c).getColor());
			ARGB1 one = ColorConvert.getARGB1(new ARGB255(c));
			assertEquals(Color.alpha(c) / 255f, one.alpha, 0.0001f);
			assertEquals(c, ColorConvert.getARGB255(one).getColor());
		}
	}
}
