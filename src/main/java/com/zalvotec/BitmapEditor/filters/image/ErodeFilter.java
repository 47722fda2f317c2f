/*
 * Keeps a com.jhlabs.image.ErodeFilter whose threshold is fixed by the constructor, and runs it
 * through AwtBridge on each filter call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ErodeFilter on the port's images.
 */
public class ErodeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ErodeFilter jh = new com.jhlabs.image.ErodeFilter();

	public ErodeFilter(int threshold, ProgressEvents event) {
		super(event);
		jh.setThreshold(threshold);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		// Any IOException raised inside AwtBridge propagates to the caller unchanged.
		return AwtBridge.filter(jh, src, dst, event);
	}
}
