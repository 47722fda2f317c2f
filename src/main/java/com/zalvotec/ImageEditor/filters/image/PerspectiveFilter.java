/*
 * Sets up a JH Labs perspective filter from four corner points and runs it through
 * AwtBridge.filter, with the images and progress events, each time filter is called.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.PerspectiveFilter on the port's images.
 */
public class PerspectiveFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.PerspectiveFilter jh = new com.jhlabs.image.PerspectiveFilter();

	/**
	 * The eight floats go to setCorners in one call, as x then y for corners 0 to 3, so the
	 * argument order matters.
	 */
	public PerspectiveFilter(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, ProgressEvents event) {
		super(event);
		jh.setCorners(x0, y0, x1, y1, x2, y2, x3, y3);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
