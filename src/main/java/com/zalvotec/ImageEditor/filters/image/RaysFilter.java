package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.RaysFilter on the port's images.
 */
public class RaysFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.RaysFilter jh = new com.jhlabs.image.RaysFilter();

	public RaysFilter(float opacity, float threshold, float strength, boolean raysOnly, ProgressEvents event) {
		super(event);
		jh.setOpacity(opacity);
		jh.setThreshold(threshold);
		jh.setStrength(strength);
		jh.setRaysOnly(raysOnly);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
