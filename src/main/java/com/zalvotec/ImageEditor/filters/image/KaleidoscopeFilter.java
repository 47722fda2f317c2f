package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.KaleidoscopeFilter on the port's images.
 */
public class KaleidoscopeFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.KaleidoscopeFilter jh = new com.jhlabs.image.KaleidoscopeFilter();

	public KaleidoscopeFilter(int sides, float angle, float angle2, float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		jh.setSides(sides);
		jh.setAngle(angle);
		jh.setAngle2(angle2);
		jh.setCentreX(centreX);
		jh.setCentreY(centreY);
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
