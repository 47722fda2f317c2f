/*
 * Masks pixels through one com.jhlabs.image.MaskFilter whose mask is set by the constructor, run
 * by AwtBridge on every filter call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MaskFilter on the port's images.
 */
public class MaskFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MaskFilter jh = new com.jhlabs.image.MaskFilter();

	public MaskFilter(int mask, ProgressEvents event) {
		super(event);
		// The mask value is forwarded unchanged.
		jh.setMask(mask);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
