package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;
import java.util.Arrays;

/**
 * Maps brightness onto a gradient of the first count colours (com.jhlabs.image.LookupFilter); type
 * picks the knots' curve of com.jhlabs.image.Gradient: 0 linear, 1 spline, 2 circle up, 3 circle
 * down, 4 constant.
 */
public class LookupFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.LookupFilter jh;

	public LookupFilter(int count, int type, int[] colors, ProgressEvents event) {
		super(event);
		int[] used = Arrays.copyOf(colors, Math.max(2, Math.min(count, colors.length)));
		int[] x = new int[used.length];
		byte[] types = new byte[used.length];
		for (int i = 0; i < used.length; i++) {
			x[i] = 255 * i / (used.length - 1);
			types[i] = (byte) ((Math.floorMod(type, 5) + 1) << 4);
		}
		jh = new com.jhlabs.image.LookupFilter(new com.jhlabs.image.Gradient(x, used, types));
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
