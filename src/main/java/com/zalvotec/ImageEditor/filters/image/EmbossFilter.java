/*
 * Configures a JH Labs emboss filter once and runs it through AwtBridge.filter with the images and
 * this instance's progress events.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.EmbossFilter on the port's images.
 */
public class EmbossFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.EmbossFilter jh = new com.jhlabs.image.EmbossFilter();

	/**
	 * The four arguments go straight to the wrapped filter's setters. Nothing here validates them,
	 * and no later call changes them.
	 */
	public EmbossFilter(float azimuth, float elevation, float bumpHeight, boolean emboss, ProgressEvents event) {
		super(event);
		jh.setAzimuth(azimuth);
		jh.setElevation(elevation);
		jh.setBumpHeight(bumpHeight);
		jh.setEmboss(emboss);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
