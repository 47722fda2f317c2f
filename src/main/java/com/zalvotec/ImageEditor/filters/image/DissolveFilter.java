package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.DissolveFilter on the port's images.
 */
public class DissolveFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.DissolveFilter jh = new com.jhlabs.image.DissolveFilter();

	public DissolveFilter(float density, float softness, ProgressEvents event) {
		super(event);
		jh.setDensity(density);
		jh.setSoftness(softness);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
