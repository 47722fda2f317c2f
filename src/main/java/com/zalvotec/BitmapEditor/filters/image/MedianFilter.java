/*
 * Smooths noise by running com.jhlabs.image.MedianFilter through AwtBridge, using the library
 * defaults because no settings are applied.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MedianFilter on the port's images.
 */
public class MedianFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MedianFilter jh = new com.jhlabs.image.MedianFilter();

	public MedianFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
