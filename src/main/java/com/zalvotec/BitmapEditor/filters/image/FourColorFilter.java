/*
 * Fills the image with colours blended from four corner colours by
 * com.jhlabs.image.FourColorFilter. The constructor sets the corners on the library object but
 * keeps the operation in its own field, because the operation is not a library setting but an
 * extra argument to AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.FourColorFilter on the port's images, its result combined over the source by the pixel operation.
 */
public class FourColorFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.FourColorFilter jh = new com.jhlabs.image.FourColorFilter();
	private final int operation;

	public FourColorFilter(int colorNW, int colorNE, int colorSW, int colorSE, int operation, ProgressEvents event) {
		super(event);
		jh.setColorNW(colorNW);
		jh.setColorNE(colorNE);
		jh.setColorSW(colorSW);
		jh.setColorSE(colorSE);
		this.operation = operation;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		// Uses the six-argument AwtBridge.filter, which also receives operation and 1.
		return AwtBridge.filter(jh, src, dst, event, operation, 1);
	}
}
