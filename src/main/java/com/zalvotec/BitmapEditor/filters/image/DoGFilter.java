/*
 * Filters by a difference of Gaussians with a jhlabs DoGFilter set from the two radii and the
 * normalize and invert flags; filter hands it, both images and the progress listener to
 * AwtBridge.filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.DoGFilter on the port's images.
 */
public class DoGFilter extends AbstractBufferedImageOp {
	/**
	 * Set only in the constructor.
	 */
	private final com.jhlabs.image.DoGFilter jh = new com.jhlabs.image.DoGFilter();

	public DoGFilter(float radius1, float radius2, boolean normalize, boolean invert, ProgressEvents event) {
		super(event);
		jh.setRadius1(radius1);
		jh.setRadius2(radius2);
		jh.setNormalize(normalize);
		jh.setInvert(invert);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
