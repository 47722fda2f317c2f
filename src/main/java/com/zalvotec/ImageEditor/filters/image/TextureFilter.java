package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.TextureFilter on the port's images.
 */
public class TextureFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.TextureFilter jh = new com.jhlabs.image.TextureFilter();

	public TextureFilter(float amount, int operation, float scale, float stretch, float angle, float turbulence, int startColor, int endColor, ProgressEvents event) {
		super(event);
		jh.setAmount(amount);
		jh.setOperation(operation);
		jh.setScale(scale);
		jh.setStretch(stretch);
		jh.setAngle(angle);
		jh.setTurbulence(turbulence);
		jh.setColormap(new com.jhlabs.image.LinearColormap(startColor, endColor));
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
