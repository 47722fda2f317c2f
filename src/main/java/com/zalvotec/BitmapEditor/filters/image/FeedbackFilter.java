/*
 * Sets up one com.jhlabs.image.FeedbackFilter with distance, angle, rotation, zoom, start and end
 * alpha, centre and iteration count in the constructor, then lets AwtBridge run it on each filter
 * call with the source, destination and progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.FeedbackFilter on the port's images.
 */
public class FeedbackFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.FeedbackFilter jh = new com.jhlabs.image.FeedbackFilter();

	public FeedbackFilter(float distance, float angle, float rotation, float zoom, float startAlpha, float endAlpha, float centreX, float centreY, int iterations, ProgressEvents event) {
		super(event);
		jh.setDistance(distance);
		jh.setAngle(angle);
		jh.setRotation(rotation);
		jh.setZoom(zoom);
		jh.setStartAlpha(startAlpha);
		jh.setEndAlpha(endAlpha);
		// The centre is set as two separate coordinates here, whereas FlareFilter packs its centre
		// into one point.
		jh.setCentreX(centreX);
		jh.setCentreY(centreY);
		jh.setIterations(iterations);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
