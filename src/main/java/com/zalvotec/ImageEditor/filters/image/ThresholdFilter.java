package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ThresholdFilter on the port's images.
 */
public class ThresholdFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ThresholdFilter jh = new com.jhlabs.image.ThresholdFilter();

	public ThresholdFilter(float threshold, int lightColor, int darkColor, ProgressEvents event) {
		super(event);
		jh.setLowerThreshold(Math.round(threshold * 255)); jh.setUpperThreshold(Math.round(threshold * 255));
		jh.setWhite(lightColor);
		jh.setBlack(darkColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
