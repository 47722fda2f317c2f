/*
 * Sets up a JH Labs shear filter from a resize flag and two angles and runs it through
 * AwtBridge.filter on each filter call.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ShearFilter on the port's images.
 */
public class ShearFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ShearFilter jh = new com.jhlabs.image.ShearFilter();

	/**
	 * The three values go to the wrapped filter's setters once; no other method here changes them.
	 */
	public ShearFilter(boolean resize, float xAngle, float yAngle, ProgressEvents event) {
		super(event);
		jh.setResize(resize);
		jh.setXAngle(xAngle);
		jh.setYAngle(yAngle);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
