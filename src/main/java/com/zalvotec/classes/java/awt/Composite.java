package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.image.ColorModel;

/**
 * A rule that blends source pixels into destination pixels.
 */
public interface Composite {
	CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints);
}
