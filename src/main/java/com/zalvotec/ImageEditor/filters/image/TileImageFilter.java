package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.TileImageFilter on the port's images.
 */
public class TileImageFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.TileImageFilter jh = new com.jhlabs.image.TileImageFilter();

	public TileImageFilter(int width, int height, ProgressEvents event) {
		super(event);
		jh.setWidth(width);
		jh.setHeight(height);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
