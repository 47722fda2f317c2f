/*
 * Builds its gradient from endpoints that depend on the source size, so it keeps its settings in
 * fields and creates a new com.jhlabs.image.GradientFilter inside every filter call rather than
 * once.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.awt.Point;
import java.io.IOException;

/**
 * Paints a gradient from color1 to color2 (com.jhlabs.image.GradientFilter) that starts at x1, y1
 * (fractions of the size) and runs at angle (radians) across the image.
 */
public class GradientFilter extends AbstractBufferedImageOp {
	private final int color1, color2, type, interpolation, paintMode;
	private final float angle, x1, y1;
	private final boolean repeat;

	public GradientFilter(int color1, int color2, int type, float angle, boolean repeat, int interpolation, float x1, float y1, int paintMode, ProgressEvents event) {
		super(event);
		this.color1 = color1;
		this.color2 = color2;
		this.type = type;
		this.angle = angle;
		this.repeat = repeat;
		this.interpolation = interpolation;
		this.x1 = x1;
		this.y1 = y1;
		this.paintMode = paintMode;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		// x1 and y1 are fractions of the size: with w=200 and h=100, x1=y1=0.5 gives p1 at
		// (100,50).
		Point p1 = new Point(Math.round(x1 * w), Math.round(y1 * h));
		// The second point lies one width and height away along angle: with the p1 above and angle
		// 0, p2 is (300,50); at angle π/2, p2 is (100,150).
		Point p2 = new Point(p1.x + (int) Math.round(Math.cos(angle) * w), p1.y + (int) Math.round(Math.sin(angle) * h));
		// Building a fresh filter per call keeps its points matched to this source's size, so one
		// instance works on images of different sizes.
		com.jhlabs.image.GradientFilter jh = new com.jhlabs.image.GradientFilter(p1, p2, color1, color2, repeat, type, interpolation);
		jh.setPaintMode(paintMode);
		return AwtBridge.filter(jh, src, dst, event);
	}
}
