package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.WaterFilter on the port's images.
 */
public class WaterFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.WaterFilter jh = new com.jhlabs.image.WaterFilter();

	public WaterFilter(float wavelength, float amplitude, float phase, float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		jh.setWavelength(wavelength);
		jh.setAmplitude(amplitude);
		jh.setPhase(phase);
		jh.setCentreX(centreX);
		jh.setCentreY(centreY);
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
