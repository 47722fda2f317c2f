/*
 * Draws contour lines with a jhlabs ContourFilter set once from the level count, scale, offset and
 * contour color; filter passes it, both images and the progress listener to AwtBridge.filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ContourFilter on the port's images.
 */
public class ContourFilter extends AbstractBufferedImageOp {
	/**
	 * Kept per instance, so each op keeps its own settings.
	 */
	private final com.jhlabs.image.ContourFilter jh = new com.jhlabs.image.ContourFilter();

	public ContourFilter(float levels, float scale, float offset, int contourColor, ProgressEvents event) {
		super(event);
		jh.setLevels(levels);
		jh.setScale(scale);
		jh.setOffset(offset);
		jh.setContourColor(contourColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
