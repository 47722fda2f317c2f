/*
 * Sets shape, distance, density, angle, mix and the background flag on one jhlabs SmearFilter at
 * construction; every filter call reuses them unchanged via AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.SmearFilter on the port's images.
 */
public class SmearFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.SmearFilter jh = new com.jhlabs.image.SmearFilter();

	public SmearFilter(int shape, int distance, float density, float angle, float mix, boolean background, ProgressEvents event) {
		super(event);
		jh.setShape(shape);
		// distance is an int while density, angle and mix are floats; all are forwarded without
		// conversion.
		jh.setDistance(distance);
		jh.setDensity(density);
		jh.setAngle(angle);
		jh.setMix(mix);
		jh.setBackground(background);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
