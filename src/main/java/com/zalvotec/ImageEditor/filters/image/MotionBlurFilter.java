package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MotionBlurFilter on the port's images.
 */
public class MotionBlurFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MotionBlurFilter jh = new com.jhlabs.image.MotionBlurFilter();

	public MotionBlurFilter(float distance, float angle, float rotation, float zoom, boolean wrapEdges, boolean premultiplyAlpha, ProgressEvents event) {
		super(event);
		jh.setDistance(distance);
		jh.setAngle(angle);
		jh.setRotation(rotation);
		jh.setZoom(zoom);
		jh.setWrapEdges(wrapEdges);
		jh.setPremultiplyAlpha(premultiplyAlpha);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
