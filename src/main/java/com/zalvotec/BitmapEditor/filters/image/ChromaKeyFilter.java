/*
 * Keys out a color with a jhlabs ChromaKeyFilter, given hue, saturation and brightness tolerances
 * and the key color in the constructor; filter runs it through AwtBridge.filter on both images
 * with the progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ChromaKeyFilter on the port's images.
 */
public class ChromaKeyFilter extends AbstractBufferedImageOp {
	/**
	 * One filter per instance, configured only by the constructor.
	 */
	private final com.jhlabs.image.ChromaKeyFilter jh = new com.jhlabs.image.ChromaKeyFilter();

	public ChromaKeyFilter(float hTolerance, float sTolerance, float bTolerance, int color, ProgressEvents event) {
		super(event);
		jh.setHTolerance(hTolerance);
		jh.setSTolerance(sTolerance);
		jh.setBTolerance(bTolerance);
		jh.setColor(color);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
