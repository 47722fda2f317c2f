/*
 * Fixes all eight shatter settings on one jhlabs ShatterFilter at construction. Every filter call
 * reuses them unchanged through AwtBridge, so a different transition needs a new wrapper.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ShatterFilter on the port's images.
 */
public class ShatterFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ShatterFilter jh = new com.jhlabs.image.ShatterFilter();

	public ShatterFilter(float transition, float distance, float rotation, float zoom, float startAlpha, float endAlpha, int iterations, int tile, ProgressEvents event) {
		super(event);
		// Each parameter maps one to one onto the setter of the same name, with no scaling by
		// image size.
		jh.setTransition(transition);
		jh.setDistance(distance);
		jh.setRotation(rotation);
		jh.setZoom(zoom);
		jh.setStartAlpha(startAlpha);
		jh.setEndAlpha(endAlpha);
		jh.setIterations(iterations);
		jh.setTile(tile);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
