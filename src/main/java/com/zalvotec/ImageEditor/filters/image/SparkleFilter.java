/*
 * Sets up a JH Labs sparkle filter from five int values and runs it through AwtBridge.filter with
 * the images and progress events.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.SparkleFilter on the port's images.
 */
public class SparkleFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.SparkleFilter jh = new com.jhlabs.image.SparkleFilter();

	/**
	 * Colour, randomness, amount, rays and radius go to their setters once, unchecked, and keep
	 * those values for every later filter call.
	 */
	public SparkleFilter(int color, int randomness, int amount, int rays, int radius, ProgressEvents event) {
		super(event);
		jh.setColor(color);
		jh.setRandomness(randomness);
		jh.setAmount(amount);
		jh.setRays(rays);
		jh.setRadius(radius);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
