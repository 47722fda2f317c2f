/*
 * Sets angle, centre, radius and amount on one jhlabs PinchFilter at construction; every filter
 * call reuses them unchanged through AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.PinchFilter on the port's images.
 */
public class PinchFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.PinchFilter jh = new com.jhlabs.image.PinchFilter();

	public PinchFilter(float angle, float centreX, float centreY, float radius, float amount, ProgressEvents event) {
		super(event);
		jh.setAngle(angle);
		// The centre values go to the library as given and are not scaled by the image size here,
		// unlike the fraction-based wrappers such as OffsetFilter.
		jh.setCentreX(centreX);
		jh.setCentreY(centreY);
		jh.setRadius(radius);
		jh.setAmount(amount);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
