/*
 * A subclass supplies transferFunction. filterRGB turns it into a 256-entry lookup table on its
 * first call, and filter feeds every pixel through filterRGB one row at a time, reporting each row
 * as progress.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Maps each colour channel through transferFunction (values 0..1), by a table built on first use.
 */
public abstract class TransferFilter extends AbstractBufferedImageOp {
	/**
	 * Protected, so a subclass can set it back to false; the next filterRGB call then rebuilds the
	 * table.
	 */
	protected boolean initialized;
	private int[] table;

	public TransferFilter(ProgressEvents event) {
		super(event);
	}

	protected abstract float transferFunction(float v);

	/**
	 * x and y are not used here; only the colour is mapped.
	 */
	public int filterRGB(int x, int y, int rgb) {
		if (!initialized) {
			table = new int[256];
			for (int i = 0; i < 256; i++)
				table[i] = Math.max(0, Math.min(255, Math.round(255 * transferFunction(i / 255f))));
			initialized = true;
		}
		// Alpha is kept, and red, green and blue each go through the same table: 0x80FF4000 keeps
		// alpha 0x80 and maps FF, 40 and 00.
		return (rgb & 0xff000000) | (table[(rgb >> 16) & 0xff] << 16) | (table[(rgb >> 8) & 0xff] << 8) | table[rgb & 0xff];
	}

	/** Filters row by row, so dst may be src. */
	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		// A missing destination is made at the source's size.
		if (dst == null)
			dst = new BufferedImage(w, h, event);
		int[] row = new int[w];
		// Progress is counted in rows: the total is h, and onProgress gets the row index before
		// each row, so the last value reported is h - 1.
		event.onStartProgress("Applying effect", h);
		for (int y = 0; y < h; y++) {
			event.onProgress(y);
			// A whole row is read into the buffer before any of it is written, so each row's
			// source pixels are intact when mapped.
			src.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++)
				row[x] = filterRGB(x, y, row[x]);
			dst.setRGB(0, y, w, 1, row, 0, w);
		}
		event.onEndProgress();
		return dst;
	}
}
