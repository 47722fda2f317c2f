/*
 * Adjusts brightness, contrast and saturation per pixel. Brightness and contrast form
 * transferFunction, which super.filterRGB applies first; saturation is then applied in filterRGB
 * to that result. Every setter clears initialized.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.debug.D;

public class BriConSatFilter extends TransferFilter {
	private float brightness = 1f;
	private float contrast = 1f;
	private String TAG = "BriConSatFilter";
	private float saturation = 1f;
	
	public BriConSatFilter(float brightness, float contrast, float saturation, ProgressEvents event) {
		super(event);
		D.i("(brightness="+brightness+", contrast="+contrast+")");
		this.brightness = brightness;
		this.contrast = contrast;
		this.saturation = saturation;
		initialized = false;
	}

	/**
	 * Keeps all three settings at 1, so transferFunction returns v unchanged and the saturation
	 * step is skipped.
	 */
	public BriConSatFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int filtered = super.filterRGB(x, y, rgb);
		if (saturation != 1) {
			int a = filtered & 0xff000000;
			int r = filtered >> 16 & 0xff;
			int g = filtered >> 8 & 0xff;
			int b = filtered & 0xff;
			// Moves each channel away from the grey mean v by the factor saturation: r=200, g=100,
			// b=0 gives v=100; saturation 0 yields 100,100,100, and saturation 2 yields
			// 300,100,-100 before clamping. Alpha is kept as is.
			int v = (r+g+b)/3;
			r = PixelUtils.clamp((int)(v + saturation * (r-v)));
			g = PixelUtils.clamp((int)(v + saturation * (g-v)));
			b = PixelUtils.clamp((int)(v + saturation * (b-v)));
			filtered = a | (r << 16) | (g << 8) | b;
		}
		return filtered;
	}

	@Override
	protected float transferFunction(float v) {
		if (brightness != 1) {
			v *= brightness;
		}
		if (contrast != 1) {
			// Contrast pivots on 0.5 after brightness scaling: v=0.8 with contrast 2 gives 1.1,
			// which is not clamped here.
			v = (v-0.5f)*contrast+0.5f;
		}
		return v;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
		initialized = false;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
		initialized = false;
	}
	
	public float getBrightness() {
		return brightness;
	}

	public float getSaturation() {
		return saturation;
	}

	
	public void setContrast(float contrast) {
		this.contrast = contrast;
		initialized = false;
	}

	public float getContrast() {
		return contrast;
	}

	@Override
	public String toString() {
		return "Colors/BriConSat...";
	}

}
