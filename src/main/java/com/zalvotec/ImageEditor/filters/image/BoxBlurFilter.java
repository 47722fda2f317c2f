package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.BoxBlurFilter on the port's images.
 */
public class BoxBlurFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.BoxBlurFilter jh = new com.jhlabs.image.BoxBlurFilter();

	public BoxBlurFilter(float hRadius, float vRadius, int iterations, boolean premultiplyAlpha, ProgressEvents event) {
		super(event);
		jh.setHRadius(hRadius);
		jh.setVRadius(vRadius);
		jh.setIterations(iterations);
		jh.setPremultiplyAlpha(premultiplyAlpha);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
