/*
 * Stores the four corner positions as size fractions and scales them to pixels on each filter call
 * before handing the jhlabs PerspectiveFilter to AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Moves the corners (top left, top right, bottom right, bottom left; fractions of the size) by
 * com.jhlabs.image.PerspectiveFilter.
 */
public class PerspectiveFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.PerspectiveFilter jh = new com.jhlabs.image.PerspectiveFilter();
	private final float[] corners;

	public PerspectiveFilter(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, ProgressEvents event) {
		super(event);
		corners = new float[]{x0, y0, x1, y1, x2, y2, x3, y3};
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		float w = src.getWidth(), h = src.getHeight();
		float[] c = corners;
		// Example: on a 400 by 300 source, fractions (1, 0) give (400, 0). The corners are set on
		// each call so the pixels follow the size of the src being filtered.
		jh.setCorners(c[0] * w, c[1] * h, c[2] * w, c[3] * h, c[4] * w, c[5] * h, c[6] * w, c[7] * h);
		return AwtBridge.filter(jh, src, dst, event);
	}
}
