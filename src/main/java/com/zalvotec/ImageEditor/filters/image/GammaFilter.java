package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.GammaFilter on the port's images.
 */
public class GammaFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.GammaFilter jh = new com.jhlabs.image.GammaFilter();

	public GammaFilter(float rGamma, float gGamma, float bGamma, ProgressEvents event) {
		super(event);
		jh.setGamma(rGamma, gGamma, bGamma);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
