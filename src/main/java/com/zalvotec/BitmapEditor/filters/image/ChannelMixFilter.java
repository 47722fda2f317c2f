/*
 * Mixes the color channels with a jhlabs ChannelMixFilter: the three pair weights and the three
 * into-values are set on it once, and filter passes it with both images and the progress listener
 * to AwtBridge.filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ChannelMixFilter on the port's images.
 */
public class ChannelMixFilter extends AbstractBufferedImageOp {
	/**
	 * Kept per instance, so settings never pass between ops.
	 */
	private final com.jhlabs.image.ChannelMixFilter jh = new com.jhlabs.image.ChannelMixFilter();

	public ChannelMixFilter(int blueGreen, int redBlue, int greenRed, int intoR, int intoG, int intoB, ProgressEvents event) {
		super(event);
		jh.setBlueGreen(blueGreen);
		jh.setRedBlue(redBlue);
		jh.setGreenRed(greenRed);
		jh.setIntoR(intoR);
		jh.setIntoG(intoG);
		jh.setIntoB(intoB);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
