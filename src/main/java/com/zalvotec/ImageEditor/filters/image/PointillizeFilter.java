/*
 * Sets up a JH Labs pointillize filter once in the constructor, then runs it through
 * AwtBridge.filter with the images and progress events on each filter call.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.PointillizeFilter on the port's images.
 */
public class PointillizeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.PointillizeFilter jh = new com.jhlabs.image.PointillizeFilter();

	/**
	 * The edge thickness, fade flag, edge colour and fuzziness go unchanged to the wrapped
	 * filter's setters; its other settings stay at their defaults.
	 */
	public PointillizeFilter(float edgeThickness, boolean fadeEdges, int edgeColor, float fuzziness, ProgressEvents event) {
		super(event);
		jh.setEdgeThickness(edgeThickness);
		jh.setFadeEdges(fadeEdges);
		jh.setEdgeColor(edgeColor);
		jh.setFuzziness(fuzziness);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
