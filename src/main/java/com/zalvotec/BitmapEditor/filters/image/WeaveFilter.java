/*
 * Wraps a JH Labs weave filter. The constructor applies gap, width and drawing options through
 * setters and writes the two thread colours by reflection, then filter passes the filter, images
 * and progress events to AwtBridge.filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.WeaveFilter on the port's images.
 */
public class WeaveFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.WeaveFilter jh = new com.jhlabs.image.WeaveFilter();

	public WeaveFilter(float xGap, float yGap, float xWidth, float yWidth, boolean useImageColors, boolean roundThreads, boolean shadeCrossings, int startColor, int endColor, ProgressEvents event) {
		super(event);
		jh.setXGap(xGap);
		jh.setYGap(yGap);
		jh.setXWidth(xWidth);
		jh.setYWidth(yWidth);
		jh.setUseImageColors(useImageColors);
		jh.setRoundThreads(roundThreads);
		jh.setShadeCrossings(shadeCrossings);
		// the JH Labs filter keeps its thread colours in private fields with no setters
		try {
			// Fields are looked up by name on the declared class, so a library without rgbX or
			// rgbY fails here with NoSuchFieldException.
			java.lang.reflect.Field rgbX = com.jhlabs.image.WeaveFilter.class.getDeclaredField("rgbX");
			java.lang.reflect.Field rgbY = com.jhlabs.image.WeaveFilter.class.getDeclaredField("rgbY");
			rgbX.setAccessible(true);
			rgbY.setAccessible(true);
			rgbX.setInt(jh, startColor);
			rgbY.setInt(jh, endColor);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure stops construction, so no wrapper exists with its thread
			// colours left at their defaults.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
