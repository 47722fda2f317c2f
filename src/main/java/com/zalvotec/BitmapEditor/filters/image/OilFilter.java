/*
 * Sets the range and levels of one jhlabs OilFilter at construction and reuses it unchanged on
 * every filter call through AwtBridge.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.OilFilter on the port's images.
 */
public class OilFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.OilFilter jh = new com.jhlabs.image.OilFilter();

	public OilFilter(int range, int levels, ProgressEvents event) {
		super(event);
		jh.setRange(range);
		jh.setLevels(levels);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		// Any IOException comes from AwtBridge.filter and passes straight to the caller.
		return AwtBridge.filter(jh, src, dst, event);
	}
}
