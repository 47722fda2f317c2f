package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.image.BufferedImage;

/**
 * Draws into one BufferedImage (BufferedImage.createGraphics).
 */
public class Graphics2D {
	protected final BufferedImage image;

	public Graphics2D(BufferedImage image) {
		this.image = image;
	}
}
