/*
 * Adds glints via one com.jhlabs.image.GlintFilter configured with threshold, amount, length, blur
 * and the glint-only flag, and runs it through AwtBridge on each filter call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.GlintFilter on the port's images.
 */
public class GlintFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.GlintFilter jh = new com.jhlabs.image.GlintFilter();

	public GlintFilter(float threshold, float amount, int length, float blur, boolean glintOnly, ProgressEvents event) {
		super(event);
		jh.setThreshold(threshold);
		jh.setAmount(amount);
		jh.setLength(length);
		jh.setBlur(blur);
		// The flag is passed straight to the library, which decides what it leaves out.
		jh.setGlintOnly(glintOnly);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
