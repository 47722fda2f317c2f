/*
 * Blurs through one com.jhlabs.image.GaussianFilter whose radius is fixed by the constructor;
 * filter hands it to AwtBridge with the images and the progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.GaussianFilter on the port's images.
 */
public class GaussianFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.GaussianFilter jh = new com.jhlabs.image.GaussianFilter();

	public GaussianFilter(float radius, ProgressEvents event) {
		super(event);
		// The radius is forwarded as given, with no bounds check here.
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
