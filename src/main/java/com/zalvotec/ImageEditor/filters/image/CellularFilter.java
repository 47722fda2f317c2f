/*
 * Builds a JH Labs cellular filter from the constructor's arguments and runs it through
 * AwtBridge.filter on each filter call. The wrapped object is made once per instance, so its
 * settings last for every filter call.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.CellularFilter on the port's images.
 */
public class CellularFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.CellularFilter jh = new com.jhlabs.image.CellularFilter();

	/**
	 * Each argument goes once to the setter of the same name on the wrapped filter. Nothing is
	 * checked or clamped here, so the wrapped filter gets any out-of-range value as is.
	 */
	public CellularFilter(float scale, float stretch, float angle, float angleCoefficient, float gradientCoefficient, float randomness, int gridType, float distancePower, float turbulence, ProgressEvents event) {
		super(event);
		jh.setScale(scale);
		jh.setStretch(stretch);
		jh.setAngle(angle);
		jh.setAngleCoefficient(angleCoefficient);
		jh.setGradientCoefficient(gradientCoefficient);
		jh.setRandomness(randomness);
		jh.setGridType(gridType);
		jh.setDistancePower(distancePower);
		jh.setTurbulence(turbulence);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
