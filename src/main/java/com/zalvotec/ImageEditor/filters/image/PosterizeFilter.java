package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.PosterizeFilter on the port's images.
 */
public class PosterizeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.PosterizeFilter jh = new com.jhlabs.image.PosterizeFilter();

	public PosterizeFilter(int numLevels, ProgressEvents event) {
		super(event);
		jh.setNumLevels(numLevels);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
