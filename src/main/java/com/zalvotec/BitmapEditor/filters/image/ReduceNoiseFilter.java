/*
 * Takes no settings: the jhlabs ReduceNoiseFilter runs with its defaults, and filter passes it,
 * with both images and the progress listener, to AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ReduceNoiseFilter on the port's images.
 */
public class ReduceNoiseFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ReduceNoiseFilter jh = new com.jhlabs.image.ReduceNoiseFilter();

	public ReduceNoiseFilter(ProgressEvents event) {
		// The listener is the only state this wrapper adds.
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
