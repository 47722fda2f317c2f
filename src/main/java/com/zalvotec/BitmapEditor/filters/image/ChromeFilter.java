/*
 * Gives a chrome look through a jhlabs ChromeFilter set once with the amount and exposure; filter
 * hands it, both images and the progress listener to AwtBridge.filter and returns its result.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ChromeFilter on the port's images.
 */
public class ChromeFilter extends AbstractBufferedImageOp {
	/**
	 * Owned by this instance; set only in the constructor.
	 */
	private final com.jhlabs.image.ChromeFilter jh = new com.jhlabs.image.ChromeFilter();

	public ChromeFilter(float amount, float exposure, ProgressEvents event) {
		super(event);
		jh.setAmount(amount);
		jh.setExposure(exposure);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
