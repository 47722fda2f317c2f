package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.LevelsFilter on the port's images.
 */
public class LevelsFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.LevelsFilter jh = new com.jhlabs.image.LevelsFilter();

	public LevelsFilter(float lowLevel, float highLevel, float lowOutputLevel, float highOutputLevel, ProgressEvents event) {
		super(event);
		jh.setLowLevel(lowLevel);
		jh.setHighLevel(highLevel);
		jh.setLowOutputLevel(lowOutputLevel);
		jh.setHighOutputLevel(highOutputLevel);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
