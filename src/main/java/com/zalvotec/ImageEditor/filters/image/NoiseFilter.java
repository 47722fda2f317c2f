package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.NoiseFilter on the port's images.
 */
public class NoiseFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.NoiseFilter jh = new com.jhlabs.image.NoiseFilter();

	public NoiseFilter(int amount, int distribution, boolean monochrome, float density, ProgressEvents event) {
		super(event);
		jh.setAmount(amount);
		jh.setDistribution(distribution);
		jh.setMonochrome(monochrome);
		jh.setDensity(density);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
