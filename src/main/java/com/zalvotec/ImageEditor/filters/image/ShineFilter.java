/*
 * Sets up a JH Labs shine filter from seven values and runs it through AwtBridge.filter with the
 * images and this instance's progress events each time filter is called.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.ShineFilter on the port's images.
 */
public class ShineFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ShineFilter jh = new com.jhlabs.image.ShineFilter();

	/**
	 * Each argument, the int angle and int colour included, goes unchanged to the setter of the
	 * same name. The settings then stay as they are for this object's lifetime.
	 */
	public ShineFilter(int angle, float distance, float radius, float bevel, int shineColor, boolean shadowOnly, float brightness, ProgressEvents event) {
		super(event);
		jh.setAngle(angle);
		jh.setDistance(distance);
		jh.setRadius(radius);
		jh.setBevel(bevel);
		jh.setShineColor(shineColor);
		jh.setShadowOnly(shadowOnly);
		jh.setBrightness(brightness);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
