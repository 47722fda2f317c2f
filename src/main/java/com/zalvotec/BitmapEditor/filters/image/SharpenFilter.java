/*
 * Sharpens with a 3x3 kernel: the centre weight is 1+4*amount and the four edge neighbours are
 * -amount. The weights add up to 1, so flat areas keep their brightness, and an amount of 0 leaves
 * the image unchanged.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

public class SharpenFilter extends ConvolveFilter
{

	public SharpenFilter(float amount, ProgressEvents progressEvents)
	{
		super(new float[] { 0, -amount, 0, -amount, 1 + 4 * amount, -amount, 0, -amount, 0 }, progressEvents);
	}

	@Override
	public String toString()
	{
		return "Blur/Sharpen";
	}
}
