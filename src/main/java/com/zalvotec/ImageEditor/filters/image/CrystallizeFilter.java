package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.CrystallizeFilter on the port's images.
 */
public class CrystallizeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.CrystallizeFilter jh = new com.jhlabs.image.CrystallizeFilter();

	public CrystallizeFilter(float edgeThickness, boolean fadeEdges, int edgeColor, ProgressEvents event) {
		super(event);
		jh.setEdgeThickness(edgeThickness);
		jh.setFadeEdges(fadeEdges);
		jh.setEdgeColor(edgeColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
