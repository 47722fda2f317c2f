package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.FBMFilter on the port's images.
 */
public class FBMFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.FBMFilter jh = new com.jhlabs.image.FBMFilter();

	public FBMFilter(int basisType, float amount, int operation, float scale, float stretch, float angle, float octaves, float lacunarity, float bias, ProgressEvents event) {
		super(event);
		jh.setBasisType(basisType);
		jh.setAmount(amount);
		jh.setOperation(operation);
		jh.setScale(scale);
		jh.setStretch(stretch);
		jh.setAngle(angle);
		jh.setOctaves(octaves);
		jh.setLacunarity(lacunarity);
		jh.setBias(bias);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
