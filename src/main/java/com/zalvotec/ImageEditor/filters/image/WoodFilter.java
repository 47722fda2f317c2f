package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.WoodFilter on the port's images, its result combined over the source by the pixel operation.
 */
public class WoodFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.WoodFilter jh = new com.jhlabs.image.WoodFilter();
	private final int operation;

	public WoodFilter(float rings, float scale, float stretch, float angle, float turbulence, float fibres, int operation, int startColor, int endColor, ProgressEvents event) {
		super(event);
		jh.setRings(rings);
		jh.setScale(scale);
		jh.setStretch(stretch);
		jh.setAngle(angle);
		jh.setTurbulence(turbulence);
		jh.setFibres(fibres);
		jh.setColormap(new com.jhlabs.image.LinearColormap(startColor, endColor));
		this.operation = operation;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event, operation, 1);
	}
}
