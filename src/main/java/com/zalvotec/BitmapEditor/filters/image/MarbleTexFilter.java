/*
 * Generates a marble texture via one com.jhlabs.image.MarbleTexFilter configured with scale,
 * stretch, angle, turbulence and turbulence factor, which AwtBridge runs on each filter call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MarbleTexFilter on the port's images.
 */
public class MarbleTexFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MarbleTexFilter jh = new com.jhlabs.image.MarbleTexFilter();

	public MarbleTexFilter(float scale, float stretch, float angle, float turbulence, float turbulenceFactor, ProgressEvents event) {
		super(event);
		jh.setScale(scale);
		jh.setStretch(stretch);
		// The angle is forwarded as given, with no degree conversion.
		jh.setAngle(angle);
		jh.setTurbulence(turbulence);
		jh.setTurbulenceFactor(turbulenceFactor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
