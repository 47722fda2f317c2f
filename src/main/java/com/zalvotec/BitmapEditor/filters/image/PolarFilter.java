/*
 * Passes the type code straight to one jhlabs PolarFilter at construction; every filter call
 * reuses that instance through AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.PolarFilter on the port's images.
 */
public class PolarFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.PolarFilter jh = new com.jhlabs.image.PolarFilter();

	public PolarFilter(int type, ProgressEvents event) {
		super(event);
		// No range check is made here, so only values the library accepts as a type are
		// meaningful.
		jh.setType(type);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
