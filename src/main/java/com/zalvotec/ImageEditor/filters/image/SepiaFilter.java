package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;

/**
 * The sepia of com.zalvotec.BitmapEditor (no JH Labs filter has that name), in its first toning.
 */
public class SepiaFilter extends com.zalvotec.BitmapEditor.filters.image.SepiaFilter {
	public SepiaFilter(ProgressEvents event) {
		super(TONING_TOP_SEPIA, event);
	}
}
