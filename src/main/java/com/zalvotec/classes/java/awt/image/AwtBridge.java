package com.zalvotec.classes.java.awt.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.io.IOException;

/**
 * Hands the port's images to java.awt filters of the JVM (the JH Labs filters): copies the pixels
 * into a java.awt.image.BufferedImage, runs the filter, and copies the result back.
 */
public final class AwtBridge {
	private AwtBridge() {
	}

	public static java.awt.image.BufferedImage toAwt(BufferedImage src) {
		int w = src.getWidth(), h = src.getHeight();
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		out.setRGB(0, 0, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
		return out;
	}

	/** Writes img into dst when it has img's size, else into a new image. */
	public static BufferedImage fromAwt(java.awt.image.BufferedImage img, BufferedImage dst, ProgressEvents event) throws IOException {
		int w = img.getWidth(), h = img.getHeight();
		int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
		if (dst == null || dst.getWidth() != w || dst.getHeight() != h)
			return new BufferedImage(w, h, pixels, event);
		dst.setRGB(0, 0, w, h, pixels, 0, w);
		return dst;
	}

	public static BufferedImage filter(java.awt.image.BufferedImageOp op, BufferedImage src, BufferedImage dst, ProgressEvents event) throws IOException {
		return filter(op, src, dst, event, -1, 1);
	}

	/**
	 * Runs op; with a rule of com.jhlabs.image.PixelUtils (rule >= 0) its result is then combined
	 * over src by that rule, its alpha scaled by amount.
	 */
	public static BufferedImage filter(java.awt.image.BufferedImageOp op, BufferedImage src, BufferedImage dst, ProgressEvents event, int rule, float amount) throws IOException {
		String name = op.getClass().getSimpleName();
		event.onStartProgress(name, 1);
		java.awt.image.BufferedImage in = toAwt(src);
		java.awt.image.BufferedImage out = op.filter(in, null);
		if (rule >= 0 && out.getWidth() == in.getWidth() && out.getHeight() == in.getHeight()) {
			int w = in.getWidth(), h = in.getHeight();
			int[] under = in.getRGB(0, 0, w, h, null, 0, w), over = out.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < over.length; i++) {
				int a = Math.round((over[i] >>> 24) * amount);
				over[i] = com.jhlabs.image.PixelUtils.combinePixels((a << 24) | (over[i] & 0xffffff), under[i], rule);
			}
			out.setRGB(0, 0, w, h, over, 0, w);
		}
		BufferedImage result = fromAwt(out, dst, event);
		event.onEndProgress(name);
		return result;
	}
}
