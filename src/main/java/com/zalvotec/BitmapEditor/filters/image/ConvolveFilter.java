/*
 * Convolves through a jhlabs ConvolveFilter built from the given kernel; subclasses such as
 * BumpFilter only choose the kernel, and filter runs it through AwtBridge.filter with both images
 * and the progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Convolves the image with a square kernel (com.jhlabs.image.ConvolveFilter).
 */
public class ConvolveFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ConvolveFilter jh;

	public ConvolveFilter(float[] kernel, ProgressEvents event) {
		super(event);
		jh = new com.jhlabs.image.ConvolveFilter(kernel);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
