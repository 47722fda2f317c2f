/*
 * Spreads bright values by running com.jhlabs.image.MaximumFilter through AwtBridge, using the
 * library defaults because no settings are applied.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MaximumFilter on the port's images.
 */
public class MaximumFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MaximumFilter jh = new com.jhlabs.image.MaximumFilter();

	public MaximumFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
