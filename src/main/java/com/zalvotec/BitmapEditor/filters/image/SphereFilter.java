/*
 * Sets refraction index, radius and centre on one jhlabs SphereFilter at construction; every
 * filter call reuses those settings unchanged through AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.SphereFilter on the port's images.
 */
public class SphereFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.SphereFilter jh = new com.jhlabs.image.SphereFilter();

	public SphereFilter(float refractionIndex, float radius, float centreX, float centreY, ProgressEvents event) {
		super(event);
		jh.setRefractionIndex(refractionIndex);
		jh.setRadius(radius);
		// The centre values are forwarded untouched, so unlike SparkleFilter's centre they are not
		// multiplied by the image size in this wrapper.
		jh.setCentreX(centreX);
		jh.setCentreY(centreY);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
