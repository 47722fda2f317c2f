/*
 * Base for per-channel colour curves. Subclasses supply transferFunction, and filterRGB samples it
 * into a 256-entry table on first call, then maps red, green and blue through that one table while
 * keeping alpha.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Maps each colour channel through transferFunction (values 0..1), by tables built on first use.
 */
public abstract class TransferFilter extends AbstractPointFilter {
	protected boolean initialized;
	private int[] table;

	TransferFilter(ProgressEvents event) {
		super(event);
	}

	protected abstract float transferFunction(float v);

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int[] t = table;
		// Setting initialized to false makes the next call rebuild the table from
		// transferFunction.
		if (!initialized || t == null) {
			t = new int[256];
			for (int i = 0; i < 256; i++)
				t[i] = PixelUtils.clamp(Math.round(255 * transferFunction(i / 255f)));
			table = t;
			initialized = true;
		}
		return (rgb & 0xff000000) | (t[(rgb >> 16) & 0xff] << 16) | (t[(rgb >> 8) & 0xff] << 8) | t[rgb & 0xff];
	}
}
