/*
 * Holds four floats in a mutable array and converts between them and packed Android ARGB ints,
 * storing channels as red, green, blue, alpha scaled to the range 0..1.
 */
package com.solvelin.tengine.data;

import android.graphics.Color;

import com.zalvotec.helpers.Arr;

import java.io.Serializable;
import java.util.Arrays;

public class TVec4 implements Serializable {

	private static final long serialVersionUID = 3133194643857129289L;

	private float[] data;

	public TVec4() {
		data = new float[] {0, 0, 0, 0};
	}

	public TVec4(int color) {
		data = new float[] {0, 0, 0, 0};
		set(color);
	}

	/**
	 * Adopts the given array as storage without copying it; only duplicate calls this.
	 */
	private TVec4(float[] data) {
		this.data = data;
	}

	public TVec4(TVec4 obj) {
		data = new float[] {0, 0, 0, 0};
		set(obj.get());
	}

	public TVec4 duplicate() {
		return new TVec4(Arr.copy(data));
	}

	/**
	 * Returns the live storage array, so writes through it change this vector.
	 */
	public float[] get() {
		return data;
	}

	/**
	 * Each channel is multiplied by 255 and truncated, e.g. {1, 0.5, 0, 1} gives alpha 255, red
	 * 255, green 127, blue 0.
	 */
	public int getAsColor() {
		int[] cvt = {
			(int) (data[0] * 0xFF),
			(int) (data[1] * 0xFF),
			(int) (data[2] * 0xFF),
			(int) (data[3] * 0xFF),
		};

		return Color.argb(cvt[3], cvt[0], cvt[1], cvt[2]);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	public void set(float x, float y, float z, float w) {
		data[0] = x;
		data[1] = y;
		data[2] = z;
		data[3] = w;
	}
	public void set(int color) {
		data[0] = Color.red(color) / (float) 0xFF;
		data[1] = Color.green(color) / (float) 0xFF;
		data[2] = Color.blue(color) / (float) 0xFF;
		data[3] = Color.alpha(color) / (float) 0xFF;
	}
	public void set(TVec4 obj) {
		set(obj.get());
	}
	public void set(float[] data) {
		this.data[0] = data[0];
		this.data[1] = data[1];
		this.data[2] = data[2];
		this.data[3] = data[3];
	}
}
