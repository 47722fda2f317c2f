package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.CurlFilter on the port's images.
 */
public class CurlFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.CurlFilter jh = new com.jhlabs.image.CurlFilter();

	public CurlFilter(float transition, float angle, float radius, ProgressEvents event) {
		super(event);
		jh.setTransition(transition);
		jh.setAngle(angle);
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
