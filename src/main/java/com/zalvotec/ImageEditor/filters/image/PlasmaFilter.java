package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.PlasmaFilter on the port's images, its result combined over the source by the pixel operation.
 */
public class PlasmaFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.PlasmaFilter jh = new com.jhlabs.image.PlasmaFilter();
	private final int operation;

	public PlasmaFilter(float turbulence, float scaling, boolean useColormap, boolean useImageColors, int seed, int operation, ProgressEvents event) {
		super(event);
		jh.setTurbulence(turbulence);
		jh.setScaling(scaling);
		jh.setUseColormap(useColormap);
		jh.setUseImageColors(useImageColors);
		jh.setSeed(seed);
		this.operation = operation;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event, operation, 1);
	}
}
