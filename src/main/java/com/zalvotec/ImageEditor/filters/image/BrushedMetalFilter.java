package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.BrushedMetalFilter on the port's images.
 */
public class BrushedMetalFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.BrushedMetalFilter jh = new com.jhlabs.image.BrushedMetalFilter();

	public BrushedMetalFilter(int color, int radius, float amount, boolean monochrome, float shine, ProgressEvents event) {
		super(event);
		jh.setColor(color);
		jh.setRadius(radius);
		jh.setAmount(amount);
		jh.setMonochrome(monochrome);
		jh.setShine(shine);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
