package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MarbleFilter on the port's images.
 */
public class MarbleFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MarbleFilter jh = new com.jhlabs.image.MarbleFilter();

	public MarbleFilter(float xScale, float yScale, float amount, float turbulence, ProgressEvents event) {
		super(event);
		jh.setXScale(xScale);
		jh.setYScale(yScale);
		jh.setAmount(amount);
		jh.setTurbulence(turbulence);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
