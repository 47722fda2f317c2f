/*
 * Turns the wanted scratch count into the library's area-based density on each call. AwtBridge
 * then blends the scratches over the source with the stored operation and opacity.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Draws count scratches (com.jhlabs.image.ScratchFilter) and combines them over the image by the
 * pixel operation, at opacity.
 */
public class ScratchFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ScratchFilter jh = new com.jhlabs.image.ScratchFilter();
	private final int count, operation;
	private final float opacity;

	public ScratchFilter(float angle, float angleVariation, int count, float length, int color, int seed, float opacity, int operation, ProgressEvents event) {
		super(event);
		jh.setAngle(angle);
		jh.setAngleVariation(angleVariation);
		jh.setLength(length);
		jh.setColor(color);
		jh.setSeed(seed);
		this.count = count;
		this.opacity = opacity;
		this.operation = operation;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		// JH draws density * width * height / 100 scratches
		jh.setDensity(count * 100f / ((float) src.getWidth() * src.getHeight()));
		return AwtBridge.filter(jh, src, dst, event, operation, opacity);
	}
}
