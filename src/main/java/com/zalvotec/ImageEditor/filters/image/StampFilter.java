package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.StampFilter on the port's images.
 */
public class StampFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.StampFilter jh = new com.jhlabs.image.StampFilter();

	public StampFilter(float threshold, float radius, float softness, int lightColor, int darkColor, ProgressEvents event) {
		super(event);
		jh.setThreshold(threshold);
		jh.setRadius(radius);
		jh.setSoftness(softness);
		jh.setWhite(lightColor);
		jh.setBlack(darkColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
