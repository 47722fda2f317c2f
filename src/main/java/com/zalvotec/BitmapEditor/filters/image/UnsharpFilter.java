/*
 * Wraps a JH Labs unsharp filter set from a threshold and an amount, and filter passes it, the
 * images and the progress events to AwtBridge.filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.UnsharpFilter on the port's images.
 */
public class UnsharpFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.UnsharpFilter jh = new com.jhlabs.image.UnsharpFilter();

	/**
	 * Threshold and amount go to the filter unchanged, with no scaling or range checks.
	 */
	public UnsharpFilter(int threshold, float amount, ProgressEvents event) {
		super(event);
		jh.setThreshold(threshold);
		jh.setAmount(amount);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
