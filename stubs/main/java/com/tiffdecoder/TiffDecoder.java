// Stand-in (com.tiffdecoder, a native TIFF decoder that no registry serves): the static members that
// com.zalvotec.Common.Functions calls. Open decodes the file's first image with the JDK's TIFF reader
// (javax.imageio) and keeps it until close, as the native decoder keeps one open image.
package com.tiffdecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TiffDecoder {
	private static int width, height;
	private static int[] pixels;

	public static synchronized void nativeTiffOpen(String path) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null)
			throw new IOException("Not a readable TIFF file: " + path);
		width = image.getWidth();
		height = image.getHeight();
		pixels = image.getRGB(0, 0, width, height, null, 0, width);
	}

	public static synchronized int nativeTiffGetWidth() {
		return width;
	}

	public static synchronized int nativeTiffGetHeight() {
		return height;
	}

	/** The open image's pixels as ARGB, row by row. */
	public static synchronized int[] nativeTiffGetBytes() {
		return pixels;
	}

	public static synchronized void nativeTiffClose() {
		pixels = null;
		width = height = 0;
	}
}
