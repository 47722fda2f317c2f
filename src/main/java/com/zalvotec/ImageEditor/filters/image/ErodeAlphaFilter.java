package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ErodeAlphaFilter on the port's images.
 */
public class ErodeAlphaFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ErodeAlphaFilter jh = new com.jhlabs.image.ErodeAlphaFilter();

	public ErodeAlphaFilter(float threshold, float softness, ProgressEvents event) {
		super(event);
		jh.setThreshold(threshold);
		jh.setSoftness(softness);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
