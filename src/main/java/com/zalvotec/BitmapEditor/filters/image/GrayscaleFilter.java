package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Grays by the composition of the Grayscale effect: 0 Equal, 1 Intensity
 * (com.jhlabs.image.GrayscaleFilter), 2 NTSC luma, 3-5 from red, green or blue.
 */
public class GrayscaleFilter extends AbstractPointFilter {
	private final com.jhlabs.image.GrayscaleFilter jh = new com.jhlabs.image.GrayscaleFilter();
	private final int type;

	public GrayscaleFilter(int type, ProgressEvents event) {
		super(event);
		this.type = type;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff, v;
		switch (type) {
			case 1: return jh.filterRGB(x, y, rgb);
			case 2: v = Math.round(0.299f * r + 0.587f * g + 0.114f * b); break;
			case 3: v = r; break;
			case 4: v = g; break;
			case 5: v = b; break;
			default: v = (r + g + b) / 3;
		}
		return (rgb & 0xff000000) | (v << 16) | (v << 8) | v;
	}
}
