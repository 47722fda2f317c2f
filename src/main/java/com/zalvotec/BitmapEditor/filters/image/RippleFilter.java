/*
 * Sets the wave type plus horizontal and vertical amplitude and wavelength on one jhlabs
 * RippleFilter at construction; every filter call reuses them via AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.RippleFilter on the port's images.
 */
public class RippleFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.RippleFilter jh = new com.jhlabs.image.RippleFilter();

	public RippleFilter(int waveType, float xAmplitude, float xWavelength, float yAmplitude, float yWavelength, ProgressEvents event) {
		super(event);
		jh.setWaveType(waveType);
		// Amplitudes and wavelengths go over unscaled, so they stay fixed values rather than
		// fractions of the image size as in OffsetFilter.
		jh.setXAmplitude(xAmplitude);
		jh.setXWavelength(xWavelength);
		jh.setYAmplitude(yAmplitude);
		jh.setYWavelength(yWavelength);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
