/*
 * Sets up a JH Labs offset filter from the two offsets and the wrap flag, then runs it through
 * AwtBridge.filter on each filter call.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.OffsetFilter on the port's images.
 */
public class OffsetFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.OffsetFilter jh = new com.jhlabs.image.OffsetFilter();

	/**
	 * The offsets and wrap flag go to the wrapped filter's setters once and are not changed
	 * afterwards.
	 */
	public OffsetFilter(int xOffset, int yOffset, boolean wrap, ProgressEvents event) {
		super(event);
		jh.setXOffset(xOffset);
		jh.setYOffset(yOffset);
		jh.setWrap(wrap);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
