/*
 * Holds a com.jhlabs.image.HighPassFilter whose radius is fixed at construction, and passes it to
 * AwtBridge whenever filter runs.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.HighPassFilter on the port's images.
 */
public class HighPassFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.HighPassFilter jh = new com.jhlabs.image.HighPassFilter();

	public HighPassFilter(float radius, ProgressEvents event) {
		super(event);
		// Radius is forwarded as given, with no validation here.
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
