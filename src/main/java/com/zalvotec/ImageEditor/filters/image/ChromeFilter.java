/*
 * Lights the image through LightFilter with setColorSource(1), then remaps each channel with a
 * transfer curve. The curve adds a sine ripple of strength amount before an exponential exposure
 * curve, and this second pass works in place on the lit image.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

public class ChromeFilter 
	extends LightFilter
{
	private float amount = 0.5f;
	private float exposure = 1;

	public ChromeFilter(float amount, float exposure, ProgressEvents event) {
		super(event);
		this.amount = amount;
		this.exposure = exposure;
	}
	
	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public void setExposure(float exposure) {
		this.exposure = exposure;
	}

	public float getExposure() {
		return exposure;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		setColorSource(1);
		BufferedImage image = super.filter(src, dst);
		TransferFilter tf = new TransferFilter(event) {
			@Override
			protected float transferFunction(float v) {
				// Example: v=0.25, amount 0.5 and exposure 1 give 0.25 + 0.5*sin(pi/2) = 0.75,
				// then 1 - e^-0.75, about 0.53; v=0 always maps to 0.
				return 1-(float)Math.exp(-(v+amount*(float)Math.sin(2*v*Math.PI))*exposure);
			}
		};
		return tf.filter(image, image);
	}

	@Override
	public String toString() {
		return "Effects/Chrome...";
	}
}
