/*
 * Wraps a JH Labs twirl filter set from an angle, a centre and a radius, and filter passes it, the
 * images and the progress events to AwtBridge.filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.TwirlFilter on the port's images.
 */
public class TwirlFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.TwirlFilter jh = new com.jhlabs.image.TwirlFilter();

	/**
	 * Each argument goes straight to the matching setter, with no range checks here.
	 */
	public TwirlFilter(float angle, float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		jh.setAngle(angle);
		jh.setCentreX(centreX);
		jh.setCentreY(centreY);
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
