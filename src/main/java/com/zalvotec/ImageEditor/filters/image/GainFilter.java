package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.GainFilter on the port's images.
 */
public class GainFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.GainFilter jh = new com.jhlabs.image.GainFilter();

	public GainFilter(float gain, float bias, ProgressEvents event) {
		super(event);
		jh.setGain(gain);
		jh.setBias(bias);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
