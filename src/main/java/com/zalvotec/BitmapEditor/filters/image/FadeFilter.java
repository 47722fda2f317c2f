/*
 * Configures one com.jhlabs.image.FadeFilter with angle, sides, fade start, fade width and invert
 * at construction, then runs it through AwtBridge on each filter call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.FadeFilter on the port's images.
 */
public class FadeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.FadeFilter jh = new com.jhlabs.image.FadeFilter();

	public FadeFilter(float angle, int sides, float fadeStart, float fadeWidth, boolean invert, ProgressEvents event) {
		super(event);
		// The angle is passed as given, without the degree-to-radian conversion that EmbossFilter
		// applies.
		jh.setAngle(angle);
		jh.setSides(sides);
		jh.setFadeStart(fadeStart);
		jh.setFadeWidth(fadeWidth);
		jh.setInvert(invert);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
