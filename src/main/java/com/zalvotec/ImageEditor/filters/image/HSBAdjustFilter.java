package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.HSBAdjustFilter on the port's images.
 */
public class HSBAdjustFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.HSBAdjustFilter jh = new com.jhlabs.image.HSBAdjustFilter();

	public HSBAdjustFilter(float hFactor, float sFactor, float bFactor, ProgressEvents event) {
		super(event);
		jh.setHFactor(hFactor);
		jh.setSFactor(sFactor);
		jh.setBFactor(bFactor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
