/*
 * Draws a lens flare through one com.jhlabs.image.FlareFilter whose colour, ring, ray, centre and
 * radius settings are fixed at construction; filter hands it to AwtBridge with the images and the
 * progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.FlareFilter on the port's images.
 */
public class FlareFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.FlareFilter jh = new com.jhlabs.image.FlareFilter();

	public FlareFilter(int color, float ringWidth, float baseAmount, float ringAmount, float rayAmount, float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		jh.setColor(color);
		jh.setRingWidth(ringWidth);
		jh.setBaseAmount(baseAmount);
		jh.setRingAmount(ringAmount);
		jh.setRayAmount(rayAmount);
		// The library takes its centre as a single java.awt.geom.Point2D, so the two floats are
		// packed into a new Point2D.Float.
		jh.setCentre(new java.awt.geom.Point2D.Float(centreX, centreY));
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
