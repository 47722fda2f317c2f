package com.zalvotec.classes.java.awt.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Arrays;

/**
 * Where pixel (x, y) lies in a DataBuffer: one packed int per pixel, rows scanlineStride ints
 * apart, starting at the first bank offset.
 */
public class SampleModel {
	protected int dataType, width, height, pixelStride, scanlineStride, offset;
	protected ProgressEvents event;

	public SampleModel(int dataType, int width, int height, int pixelStride, int scanlineStride,
			int[] bankOffsets, ProgressEvents event) {
		this.dataType = dataType;
		this.width = width;
		this.height = height;
		this.pixelStride = pixelStride;
		this.scanlineStride = scanlineStride;
		this.offset = bankOffsets[0];
		this.event = event;
	}

	private int index(int x, int y) {
		return offset + y * scanlineStride + x * pixelStride;
	}

	public int getDataElements(int x, int y, Object outData, DataBuffer data) {
		return data.getDataInto(index(x, y), 1, null, 0)[0];
	}

	/** Reads the w x h block at x, y into out (tightly packed, row after row). */
	public int[] getDataElements(int x, int y, int w, int h, int[] out, DataBuffer data) {
		if (out == null)
			out = new int[w * h];
		if (x == 0 && w == scanlineStride)
			return data.getDataInto(index(0, y), w * h, out, 0);
		for (int j = 0; j < h; j++)
			data.getDataInto(index(x, y + j), w, out, j * w);
		return out;
	}

	public int[] getPixels(int x, int y, int w, int h, int[] out, DataBuffer data) {
		return getDataElements(x, y, w, h, out, data);
	}

	/** Writes the tightly packed w x h block in pixels at x, y. */
	public void setDataElements(int x, int y, int w, int h, int[] pixels, DataBuffer data) {
		if (x == 0 && w == scanlineStride) {
			data.setData(pixels.length == w * h ? pixels : Arrays.copyOf(pixels, w * h), index(0, y));
			return;
		}
		for (int j = 0; j < h; j++)
			data.setData(Arrays.copyOfRange(pixels, j * w, j * w + w), index(x, y + j));
	}

	public void setPixels(int x, int y, int w, int h, int[] pixels, DataBuffer data) {
		setDataElements(x, y, w, h, pixels, data);
	}

	public void setSample(int x, int y, int band, int sample, DataBuffer data) {
		data.setData(new int[]{sample}, index(x, y));
	}
}
