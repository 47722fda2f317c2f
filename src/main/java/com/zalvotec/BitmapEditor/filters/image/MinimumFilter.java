/*
 * Spreads dark values by running com.jhlabs.image.MinimumFilter through AwtBridge, using the
 * library defaults because no settings are applied.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MinimumFilter on the port's images.
 */
public class MinimumFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MinimumFilter jh = new com.jhlabs.image.MinimumFilter();

	public MinimumFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
