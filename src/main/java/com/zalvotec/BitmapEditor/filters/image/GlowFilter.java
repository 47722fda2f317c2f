/*
 * Keeps one com.jhlabs.image.GlowFilter whose amount is set by the constructor, and runs it
 * through AwtBridge on every filter call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.GlowFilter on the port's images.
 */
public class GlowFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.GlowFilter jh = new com.jhlabs.image.GlowFilter();

	public GlowFilter(float amount, ProgressEvents event) {
		super(event);
		// Amount is the only setting applied; all others keep the library defaults.
		jh.setAmount(amount);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
