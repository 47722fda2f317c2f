/*
 * Makes a color halftone with a jhlabs ColorHalftoneFilter: the constructor sets the dot radius
 * and one screen angle for each of cyan, magenta and yellow, and filter runs it through
 * AwtBridge.filter with both images and the progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ColorHalftoneFilter on the port's images.
 */
public class ColorHalftoneFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ColorHalftoneFilter jh = new com.jhlabs.image.ColorHalftoneFilter();

	public ColorHalftoneFilter(float dotRadius, float cyanScreenAngle, float magentaScreenAngle, float yellowScreenAngle, ProgressEvents event) {
		super(event);
		jh.setdotRadius(dotRadius);
		// The screen angles are given in degrees and stored in radians, so 45 becomes about
		// 0.7854.
		jh.setCyanScreenAngle((float) Math.toRadians(cyanScreenAngle));
		jh.setMagentaScreenAngle((float) Math.toRadians(magentaScreenAngle));
		jh.setYellowScreenAngle((float) Math.toRadians(yellowScreenAngle));
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
