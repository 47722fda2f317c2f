/*
 * Maps each channel value f through 1-exp(-f*exposure), a curve that starts at 0 and bends toward
 * 1. With f=1, exposure 1 gives about 0.63 and exposure 2 about 0.86. Setters clear initialized.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;

public class ExposureFilter extends TransferFilter {
	private float exposure = 1f;

	public ExposureFilter(ProgressEvents event) {
		super(event);
	}
	
	public ExposureFilter(float exposure, ProgressEvents event) {
		super(event);
		this.exposure = exposure;
		initialized = false;
	}

	@Override
	protected float transferFunction(float f) {
		return 1-(float)Math.exp(-f*exposure);
	}

	public void setExposure(float exposure) {
		this.exposure = exposure;
		initialized = false;
	}
	
	public float getExposure() {
		return exposure;
	}

	@Override
	public String toString() {
		return "Colors/Exposure...";
	}

}
