/*
 * Sets red, green and blue factors on one jhlabs RGBAdjustFilter at construction; filter reuses
 * them unchanged through AwtBridge on every call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.RGBAdjustFilter on the port's images.
 */
public class RGBAdjustFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.RGBAdjustFilter jh = new com.jhlabs.image.RGBAdjustFilter();

	public RGBAdjustFilter(float r, float g, float b, ProgressEvents event) {
		super(event);
		// The factors go to the library untouched, so their scale and range are its own; nothing
		// is clamped here.
		jh.setRFactor(r);
		jh.setGFactor(g);
		jh.setBFactor(b);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
