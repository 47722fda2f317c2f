/*
 * Draws caustic light patterns with a jhlabs CausticsFilter, configured in the constructor from
 * scale, brightness, amount, turbulence, dispersion, time, sample count and background color;
 * filter runs it through AwtBridge with both images and the progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.CausticsFilter on the port's images.
 */
public class CausticsFilter extends AbstractBufferedImageOp {
	/**
	 * The filter belongs to this instance and keeps these settings for every call of filter.
	 */
	private final com.jhlabs.image.CausticsFilter jh = new com.jhlabs.image.CausticsFilter();

	public CausticsFilter(float scale, float angle, int brightness, float amount, float turbulence, float dispersion, float time, int samples, int bgColor, ProgressEvents event) {
		super(event);
		jh.setScale(scale);
		jh.setBrightness(brightness);
		jh.setAmount(amount);
		jh.setTurbulence(turbulence);
		jh.setDispersion(dispersion);
		jh.setTime(time);
		jh.setSamples(samples);
		jh.setBgColor(bgColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
