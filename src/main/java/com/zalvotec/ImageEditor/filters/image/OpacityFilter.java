/*
 * Runs a JH Labs opacity filter, given one int opacity at construction, through AwtBridge.filter
 * with the images and progress events.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.OpacityFilter on the port's images.
 */
public class OpacityFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.OpacityFilter jh = new com.jhlabs.image.OpacityFilter();

	/**
	 * The opacity is passed to the wrapped filter unchanged and unchecked.
	 */
	public OpacityFilter(int opacity, ProgressEvents event) {
		super(event);
		jh.setOpacity(opacity);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
