package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.RescaleFilter on the port's images.
 */
public class RescaleFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.RescaleFilter jh = new com.jhlabs.image.RescaleFilter();

	public RescaleFilter(float scale, ProgressEvents event) {
		super(event);
		jh.setScale(scale);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
