/*
 * Converts each pixel to a sepia-style tone while keeping its alpha, with the toning mode chosen
 * once in the constructor. filterRGB works only from the pixel's own value and ignores x and y.
 * The three tinted modes take a weighted grey and add a fixed per-channel offset. The soft mode
 * mixes the original channels through a 3x3 matrix. Results are capped at 255.
 */
package com.zalvotec.BitmapEditor.filters.image;

import android.graphics.Color;

import com.zalvotec.BitmapEditor.ProgressEvents;

public class SepiaFilter extends AbstractPointFilter
{
	public static final int TONING_TOP_SEPIA		= 0;
	public static final int TONING_GREEN_MAJORED	= 1;
	public static final int TONING_BLUE_MAJORED		= 2;
	public static final int TONING_SOFT				= 3;

	/**
	 * Expected to be one of the TONING_ constants. Any other value matches no case, so every pixel
	 * comes out black with its original alpha.
	 */
	private int toning;

	/**
	 * Base tint strength. Each channel adds depth times its k factor to the grey value.
	 */
	int		depth		= 30;
	final double	GS_RED		= 0.3;
	final double	GS_GREEN	= 0.59;
	final double	GS_BLUE		= 0.11;

	public SepiaFilter(int toning, ProgressEvents progressEvents)
	{
		super(progressEvents);
		canFilterIndexColorModel = true;
		this.toning = toning;
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		int a = Color.alpha(rgb);
		int r = Color.red(rgb);
		int g = Color.green(rgb);
		int b = Color.blue(rgb);

		int sepiaR = 0, sepiaG = 0, sepiaB = 0;

		switch (toning)
		{
		case TONING_TOP_SEPIA:
		case TONING_GREEN_MAJORED:
		case TONING_BLUE_MAJORED:
			// Weighted luminance. The weights add up to 1, so grey stays within 0..255.
			int grey = (int) (GS_RED * r + GS_GREEN * g + GS_BLUE * b);
			int sepiaDepth = grey, sepiaIntensity = depth;

			// Default factors give the warm brown tint. Example: r=g=b=100 gives grey 100, then
			// R=100+30*1.5=145, G=100+30*0.6=118, B=(int)(100+3.6)=103.
			double k1 = 1.5, k2 = 0.6, k3 = 0.12;

			if (toning == TONING_GREEN_MAJORED)
			{
				k1 = 0.88;
				k2 = 2.45;
				k3 = 1.43;
			}
			else if (toning == TONING_BLUE_MAJORED)
			{
				k1 = 1.2;
				k2 = 0.87;
				k3 = 2.1;
			}

			sepiaR = (int) (sepiaDepth + sepiaIntensity * k1);
			sepiaG = (int) (sepiaDepth + sepiaIntensity * k2);
			sepiaB = (int) (sepiaDepth + sepiaIntensity * k3);
			break;
		case TONING_SOFT:
			// The weights in each row add up to more than 1, so bright input goes past 255 and is
			// capped below. The inputs are never negative, so no lower cap is needed.
			sepiaR = (int) (r * 0.393 + g * 0.769 + b * 0.189);
			sepiaG = (int) (r * 0.349 + g * 0.686 + b * 0.168);
			sepiaB = (int) (r * 0.272 + g * 0.534 + b * 0.131);
			break;
		}
		// clamp channels to 255
		if (sepiaR > 255)
			sepiaR = 255;
		if (sepiaG > 255)
			sepiaG = 255;
		if (sepiaB > 255)
			sepiaB = 255;

		return Color.argb(a, sepiaR, sepiaG, sepiaB);
	}

	@Override
	public String toString()
	{
		return "Colors/Sepia";
	}

}
