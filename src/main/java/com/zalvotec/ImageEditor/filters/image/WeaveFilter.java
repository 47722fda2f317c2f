package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.WeaveFilter on the port's images.
 */
public class WeaveFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.WeaveFilter jh = new com.jhlabs.image.WeaveFilter();

	public WeaveFilter(float xGap, float yGap, float xWidth, float yWidth, boolean useImageColors, boolean roundThreads, boolean shadeCrossings, int startColor, int endColor, ProgressEvents event) {
		super(event);
		jh.setXGap(xGap);
		jh.setYGap(yGap);
		jh.setXWidth(xWidth);
		jh.setYWidth(yWidth);
		jh.setUseImageColors(useImageColors);
		jh.setRoundThreads(roundThreads);
		jh.setShadeCrossings(shadeCrossings);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
