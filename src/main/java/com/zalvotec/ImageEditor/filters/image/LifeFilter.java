package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.LifeFilter on the port's images.
 */
public class LifeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.LifeFilter jh = new com.jhlabs.image.LifeFilter();

	public LifeFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
