package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.TritoneFilter on the port's images.
 */
public class TritoneFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.TritoneFilter jh = new com.jhlabs.image.TritoneFilter();

	public TritoneFilter(int shadowColor, int midColor, int highColor, ProgressEvents event) {
		super(event);
		jh.setShadowColor(shadowColor);
		jh.setMidColor(midColor);
		jh.setHighColor(highColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
