package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.QuantizeFilter on the port's images.
 */
public class QuantizeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.QuantizeFilter jh = new com.jhlabs.image.QuantizeFilter();

	public QuantizeFilter(int numColors, boolean dither, boolean serpentine, ProgressEvents event) {
		super(event);
		jh.setNumColors(numColors);
		jh.setDither(dither);
		jh.setSerpentine(serpentine);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
