/*
 * Configures one com.jhlabs.image.ExposureFilter in the constructor and sends it through
 * AwtBridge, with the source, destination and progress listener, each time filter runs.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ExposureFilter on the port's images.
 */
public class ExposureFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ExposureFilter jh = new com.jhlabs.image.ExposureFilter();

	public ExposureFilter(float exposure, ProgressEvents event) {
		super(event);
		// Exposure is forwarded as given; no range check happens here.
		jh.setExposure(exposure);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
