package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Rotates by angle radians (com.jhlabs.image.RotateFilter); with resize the result grows to hold
 * the whole rotated image.
 */
public class RotateFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.RotateFilter jh;

	public RotateFilter(float angle, ProgressEvents event) {
		this(angle, true, event);
	}

	public RotateFilter(float angle, boolean resize, ProgressEvents event) {
		super(event);
		jh = new com.jhlabs.image.RotateFilter(angle, resize);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
