package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.DiffusionFilter on the port's images.
 */
public class DiffusionFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.DiffusionFilter jh = new com.jhlabs.image.DiffusionFilter();

	public DiffusionFilter(boolean serpentine, boolean colorDither, int levels, ProgressEvents event) {
		super(event);
		jh.setSerpentine(serpentine);
		jh.setColorDither(colorDither);
		jh.setLevels(levels);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
