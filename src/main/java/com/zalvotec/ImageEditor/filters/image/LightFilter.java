/*
 * Wraps one JH Labs light filter; filter hands it to AwtBridge.filter with the images and progress
 * events. The wrapped object lives as long as this instance, so any setting changed through
 * setColorSource applies to each later filter call.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Lights the image as a bump map (com.jhlabs.image.LightFilter).
 */
public class LightFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.LightFilter jh = new com.jhlabs.image.LightFilter();

	/**
	 * Leaves every setting of the wrapped filter at its default.
	 */
	public LightFilter(ProgressEvents event) {
		super(event);
	}

	/**
	 * Passes the seven values to the matching setters of the wrapped filter; the ints for shape
	 * and sources go through unchecked.
	 */
	public LightFilter(float bumpHeight, float bumpSoftness, int bumpShape, float viewDistance, int colorSource, int bumpSource, int diffuseColor, ProgressEvents event) {
		super(event);
		jh.setBumpHeight(bumpHeight);
		jh.setBumpSoftness(bumpSoftness);
		jh.setBumpShape(bumpShape);
		jh.setViewDistance(viewDistance);
		jh.setColorSource(colorSource);
		jh.setBumpSource(bumpSource);
		jh.setDiffuseColor(diffuseColor);
	}

	/**
	 * Changes only the colour source, and only for filter calls made after it.
	 */
	public void setColorSource(int colorSource) {
		jh.setColorSource(colorSource);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
