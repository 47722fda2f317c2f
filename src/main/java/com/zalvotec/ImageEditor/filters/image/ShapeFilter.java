package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ShapeFilter on the port's images.
 */
public class ShapeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ShapeFilter jh = new com.jhlabs.image.ShapeFilter();

	public ShapeFilter(float factor, boolean useAlpha, int type, boolean invert, boolean merge, ProgressEvents event) {
		super(event);
		jh.setFactor(factor);
		jh.setUseAlpha(useAlpha);
		jh.setType(type);
		jh.setInvert(invert);
		jh.setMerge(merge);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
