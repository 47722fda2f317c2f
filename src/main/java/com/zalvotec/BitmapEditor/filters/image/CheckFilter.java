/*
 * Draws a checkerboard of the foreground and background colors with a jhlabs CheckFilter set up in
 * the constructor; filter hands it, both images and the progress listener to AwtBridge.filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.AwtBridge;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Runs com.jhlabs.image.CheckFilter on the port's images.
 */
public class CheckFilter extends AbstractBufferedImageOp {
	private final com.jhlabs.image.CheckFilter jh = new com.jhlabs.image.CheckFilter();

	public CheckFilter(int foreground, int background, int xScale, int yScale, int fuzziness, float angle, ProgressEvents event) {
		super(event);
		jh.setForeground(foreground);
		jh.setBackground(background);
		jh.setXScale(xScale);
		jh.setYScale(yScale);
		jh.setFuzziness(fuzziness);
		// The angle comes in degrees and is stored in radians: 90 becomes about 1.5708.
		jh.setAngle((float) Math.toRadians(angle));
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		return AwtBridge.filter(jh, src, dst, event);
	}
}
