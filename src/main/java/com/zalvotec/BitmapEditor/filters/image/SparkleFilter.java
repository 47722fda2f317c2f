package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * A sparkle of rays (com.jhlabs.image.SparkleFilter) centred at centreX, centreY (fractions of the
 * size), its radius a fraction of the smaller side.
 */
public class SparkleFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.SparkleFilter jh = new com.jhlabs.image.SparkleFilter();
	private final float centreX, centreY, radius;

	public SparkleFilter(int color, int randomness, int amount, int rays, float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		jh.setColor(color);
		jh.setRandomness(randomness);
		jh.setAmount(amount);
		jh.setRays(rays);
		this.centreX = centreX;
		this.centreY = centreY;
		this.radius = radius;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		jh.setRadius(Math.max(1, Math.round(radius * Math.min(w, h))));
		// JH centres the sparkle: filter a canvas twice the size shifted so that its middle lies
		// at the asked centre, then take back the image's part.
		int cx = Math.round(centreX * w), cy = Math.round(centreY * h);
		int ox = w - cx, oy = h - cy;
		java.awt.image.BufferedImage big = new java.awt.image.BufferedImage(2 * w, 2 * h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = big.createGraphics();
		try {
			g.drawImage(AwtBridge.toAwt(src), ox, oy, null);
		} finally {
			g.dispose();
		}
		java.awt.image.BufferedImage out = jh.filter(big, null).getSubimage(ox, oy, w, h);
		return AwtBridge.fromAwt(out, dst, event);
	}
}
