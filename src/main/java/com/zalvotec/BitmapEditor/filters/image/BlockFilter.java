/*
 * Pixelates an image by running a jhlabs BlockFilter, set up with the given block size, through
 * AwtBridge together with the progress listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.BlockFilter on the port's images.
 */
public class BlockFilter extends AbstractBufferedImageOp {
	/**
	 * Each instance owns its filter; its settings are set only in the constructor.
	 */
	private final com.jhlabs.image.BlockFilter jh = new com.jhlabs.image.BlockFilter();

	public BlockFilter(int blockSize, ProgressEvents event) {
		super(event);
		jh.setBlockSize(blockSize);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
