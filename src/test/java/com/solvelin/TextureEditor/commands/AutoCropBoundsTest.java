package com.solvelin.TextureEditor.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto-crop of a layer keeps the smallest rectangle holding every non-transparent pixel */
@RunWith(RobolectricTestRunner.class)
public class AutoCropBoundsTest {

	@Test
	public void trimmedBoundsAtTheEdges() {
		AutoCropCommand cmd = new AutoCropCommand();
		Bitmap b = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
		assertNull("nothing to keep", cmd.getTrimmedBounds(b));

		b.setPixel(3, 2, 0xFF00FF00);
		assertEquals(new Rect(3, 2, 4, 3), cmd.getTrimmedBounds(b));
		// an almost transparent pixel still counts, and corners reach the bitmap's edges
		b.setPixel(9, 7, 0x01000000);
		b.setPixel(0, 5, 0xFFFFFFFF);
		assertEquals(new Rect(0, 2, 10, 8), cmd.getTrimmedBounds(b));
	}
}
