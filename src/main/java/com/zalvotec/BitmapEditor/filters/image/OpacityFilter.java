package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Type 0 sets the alpha of every visible pixel to opacity (com.jhlabs.image.OpacityFilter); any
 * other type scales the present alpha by opacity / 255.
 */
public class OpacityFilter extends AbstractPointFilter {
	private final com.jhlabs.image.OpacityFilter jh;
	private final int opacity, type;

	public OpacityFilter(int opacity, int type, ProgressEvents event) {
		super(event);
		jh = new com.jhlabs.image.OpacityFilter(opacity);
		this.opacity = opacity;
		this.type = type;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		if (type == 0)
			return jh.filterRGB(x, y, rgb);
		return ((rgb >>> 24) * opacity / 255) << 24 | (rgb & 0xffffff);
	}
}
