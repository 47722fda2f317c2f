/*
 * Sets amount, scale, stretch, angle, turbulence and time on one jhlabs SwimFilter at
 * construction; every filter call reuses them unchanged via AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.SwimFilter on the port's images.
 */
public class SwimFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.SwimFilter jh = new com.jhlabs.image.SwimFilter();

	public SwimFilter(float amount, float scale, float stretch, float angle, float turbulence, float time, ProgressEvents event) {
		super(event);
		jh.setAmount(amount);
		jh.setScale(scale);
		jh.setStretch(stretch);
		jh.setAngle(angle);
		jh.setTurbulence(turbulence);
		// time is fixed per wrapper, so each different time value needs a new instance.
		jh.setTime(time);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
