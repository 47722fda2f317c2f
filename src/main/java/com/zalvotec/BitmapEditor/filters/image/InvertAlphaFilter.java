/*
 * Flips the alpha channel through one com.jhlabs.image.InvertAlphaFilter, run by AwtBridge on each
 * filter call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.InvertAlphaFilter on the port's images.
 */
public class InvertAlphaFilter extends AbstractBufferedImageOp {
	/**
	 * No settings are applied, so the library defaults hold.
	 */
	private final com.jhlabs.image.InvertAlphaFilter jh = new com.jhlabs.image.InvertAlphaFilter();

	public InvertAlphaFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
