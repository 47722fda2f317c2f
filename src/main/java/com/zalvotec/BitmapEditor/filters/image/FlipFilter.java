/*
 * Runs com.jhlabs.image.FlipFilter with the operation code chosen at construction; filter passes
 * it to AwtBridge together with the images and the listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.FlipFilter on the port's images.
 */
public class FlipFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.FlipFilter jh = new com.jhlabs.image.FlipFilter();

	public FlipFilter(int operation, ProgressEvents event) {
		super(event);
		// The code is forwarded unchecked, so its valid values are the library's.
		jh.setOperation(operation);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
