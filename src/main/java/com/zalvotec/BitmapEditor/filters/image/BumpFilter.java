package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Embosses with the kernel of com.jhlabs.image.BumpFilter, its side weights scaled by amount.
 */
public class BumpFilter extends ConvolveFilter {
	public BumpFilter(float amount, ProgressEvents event) {
		super(new float[]{-amount, -amount, 0, -amount, 1, amount, 0, amount, amount}, event);
	}
}
