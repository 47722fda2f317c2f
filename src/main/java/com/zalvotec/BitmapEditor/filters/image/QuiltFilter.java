/*
 * Configures a jhlabs QuiltFilter once with the iteration count, four coefficients and k. On each
 * call it passes the filter to AwtBridge with the stored pixel operation and a weight of 1.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.QuiltFilter on the port's images, its result combined over the source by the pixel operation.
 */
public class QuiltFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.QuiltFilter jh = new com.jhlabs.image.QuiltFilter();
	/**
	 * Kept outside the library filter; it only chooses how AwtBridge blends the result with the
	 * source.
	 */
	private final int operation;

	public QuiltFilter(int iterations, float a, float b, float c, float d, int k, int operation, ProgressEvents event) {
		super(event);
		jh.setIterations(iterations);
		jh.setA(a);
		jh.setB(b);
		jh.setC(c);
		jh.setD(d);
		jh.setK(k);
		this.operation = operation;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event, operation, 1);
	}
}
