package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.MapColorsFilter on the port's images.
 */
public class MapColorsFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.MapColorsFilter jh;

	public MapColorsFilter(int oldColor, int newColor, ProgressEvents event) {
		super(event);
		jh = new com.jhlabs.image.MapColorsFilter(oldColor, newColor);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
