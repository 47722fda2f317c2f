/*
 * Runs a JH Labs solarize filter through AwtBridge.filter with the images and the base class's
 * progress events. No setter is called, so the wrapped filter keeps its defaults.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.SolarizeFilter on the port's images.
 */
public class SolarizeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.SolarizeFilter jh = new com.jhlabs.image.SolarizeFilter();

	public SolarizeFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
