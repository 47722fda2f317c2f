/*
 * Finds edges by chaining library filters on an AWT copy of the source: LaplaceFilter, then
 * RescaleFilter by contrast, then InvertFilter when invert is set; AwtBridge.fromAwt writes the
 * result into dst.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Edges by com.jhlabs.image.LaplaceFilter, scaled by contrast and optionally inverted.
 */
public class LaplaceFilter extends AbstractBufferedImageOp {
	private final float contrast;
	private final boolean invert;

	public LaplaceFilter(float contrast, boolean invert, ProgressEvents event) {
		super(event);
		this.contrast = contrast;
		this.invert = invert;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		// Passing null as the destination lets each library filter create its own output image.
		java.awt.image.BufferedImage img = new com.jhlabs.image.LaplaceFilter().filter(AwtBridge.toAwt(src), null);
		img = new com.jhlabs.image.RescaleFilter(contrast).filter(img, null);
		// Inverting after the rescale means contrast acts on the edge response before it is
		// flipped.
		if (invert)
			img = new com.jhlabs.image.InvertFilter().filter(img, null);
		return AwtBridge.fromAwt(img, dst, event);
	}
}
