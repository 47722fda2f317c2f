/*
 * True only for fully opaque pure black. Any other alpha or colour counts as not black.
 */
package com.zalvotec.BitmapEditor.filters.math;

public class BlackFunction implements BinaryFunction
{

	@Override
	public boolean isBlack(int rgb)
	{
		return (rgb == 0xff000000);
	}

}
