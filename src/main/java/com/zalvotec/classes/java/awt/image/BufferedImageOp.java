package com.zalvotec.classes.java.awt.image;

import java.io.IOException;

/**
 * An operation from one image to another: dst, when given, receives the result.
 */
public interface BufferedImageOp {
	BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException;
}
