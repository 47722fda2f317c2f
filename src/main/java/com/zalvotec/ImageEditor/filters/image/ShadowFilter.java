package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Drops a shadow (com.jhlabs.image.ShadowFilter) moved by xOffset, yOffset pixels.
 */
public class ShadowFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.ShadowFilter jh = new com.jhlabs.image.ShadowFilter();

	public ShadowFilter(float radius, float xOffset, float yOffset, float opacity, int shadowColor, boolean shadowOnly, boolean addMargins, ProgressEvents event) {
		super(event);
		jh.setRadius(radius);
		// JH places the shadow at distance * (cos angle, -sin angle)
		jh.setDistance((float) Math.hypot(xOffset, yOffset));
		jh.setAngle((float) Math.atan2(-yOffset, xOffset));
		jh.setOpacity(opacity);
		jh.setShadowColor(shadowColor);
		jh.setShadowOnly(shadowOnly);
		jh.setAddMargins(addMargins);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
