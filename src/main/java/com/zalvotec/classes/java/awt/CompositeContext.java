package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.image.Raster;

/**
 * Does the blending of a Composite: writes src composed over dstIn into dstOut.
 */
public interface CompositeContext {
	void compose(Raster src, Raster dstIn, Raster dstOut);

	void dispose();
}
