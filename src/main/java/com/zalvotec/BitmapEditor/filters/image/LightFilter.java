/*
 * Lights the image through one com.jhlabs.image.LightFilter; the constructor sets bump height,
 * softness and shape, view distance, colour and bump sources and diffuse colour, and filter runs
 * it through AwtBridge with the images and the progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.LightFilter on the port's images.
 */
public class LightFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.LightFilter jh = new com.jhlabs.image.LightFilter();

	public LightFilter(float bumpHeight, float bumpSoftness, int bumpShape, float viewDistance, int colorSource, int bumpSource, int diffuseColor, ProgressEvents event) {
		super(event);
		jh.setBumpHeight(bumpHeight);
		jh.setBumpSoftness(bumpSoftness);
		// Shape and source codes are forwarded unchecked, so their valid values are the library's.
		jh.setBumpShape(bumpShape);
		jh.setViewDistance(viewDistance);
		jh.setColorSource(colorSource);
		jh.setBumpSource(bumpSource);
		jh.setDiffuseColor(diffuseColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
