/*
 * Keeps the shift as fractions and turns it into whole pixels only when filter sees the source, so
 * one wrapper fits images of any size.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Shifts the image (com.jhlabs.image.OffsetFilter) by xOffset, yOffset given as fractions of its
 * size.
 */
public class OffsetFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.OffsetFilter jh = new com.jhlabs.image.OffsetFilter();
	private final float xOffset, yOffset;

	public OffsetFilter(float xOffset, float yOffset, boolean wrap, ProgressEvents event) {
		super(event);
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		jh.setWrap(wrap);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		// Example: xOffset 0.25 on a 200-pixel-wide source gives 50, and -0.1 on width 15 gives
		// -1.5, which Math.round takes to -1.
		jh.setXOffset(Math.round(xOffset * src.getWidth()));
		jh.setYOffset(Math.round(yOffset * src.getHeight()));
		return AwtBridge.filter(jh, src, dst, event);
	}
}
