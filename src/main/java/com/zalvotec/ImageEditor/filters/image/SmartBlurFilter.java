package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.SmartBlurFilter on the port's images.
 */
public class SmartBlurFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.SmartBlurFilter jh = new com.jhlabs.image.SmartBlurFilter();

	public SmartBlurFilter(int hRadius, int vRadius, int threshold, ProgressEvents event) {
		super(event);
		jh.setHRadius(hRadius);
		jh.setVRadius(vRadius);
		jh.setThreshold(threshold);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
