/*
 * Resizes an image to a fixed target size by bicubic interpolation. For each target pixel, filter
 * maps its position to source coordinates and bicubic samples a 4x4 neighbourhood. Each ARGB
 * channel is interpolated first along the rows and then down the column. bicubic_value computes
 * each cubic and clamps the result to 0-255.
 */
package com.zalvotec.BitmapEditor.filters.image;

import android.graphics.Color;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class BicubicScaleFilter extends AbstractBufferedImageOp {
	private int newWidth=32;
	private int newHeight=32;
	
	/**
	 * Function for bicubic interpolation
	 * @param pixels	The image
	 * @param x	The location
	 * @param y	The location
	 * @param offset	Index offset added to each pixel position
	 * @param width	Image width
	 * @param height	Image height
	 * @return	The interpolated ARGB color
	 */
	int bicubic(int[] pixels, double x, double y, double offset, int width, int height) {
		// Per-channel results of the four horizontal passes, one per neighbourhood row.
		int[] tp=new int[]{ 0, 0, 0, 0 };
		int[] tr=new int[]{ 0, 0, 0, 0 };
		int[] tg=new int[]{ 0, 0, 0, 0 };
		int[] tb=new int[]{ 0, 0, 0, 0 };

		int pos_x = (int)Math.floor(x);
		int pos_y = (int)Math.floor(y);
		double dx = x-pos_x;
		double dy = y-pos_y;

		for(int m=-1; m<3; m++){
			// Row and column indices are clamped into the image, so edge pixels are repeated for
			// neighbours outside it.
			int mx=Math.max(0, Math.min(pos_y+m, height-1));
			int ix1=(int) (mx * width + Math.max(0, Math.min(pos_x-1, width-1)) + offset);
			int ix2=(int) (mx * width + Math.max(0, Math.min(pos_x+0, width-1)) + offset);
			int ix3=(int) (mx * width + Math.max(0, Math.min(pos_x+1, width-1)) + offset);
			int ix4=(int) (mx * width + Math.max(0, Math.min(pos_x+2, width-1)) + offset);
			tp[m+1]=(int)bicubic_value(dx, Color.alpha(pixels[ix1]), Color.alpha(pixels[ix2]), Color.alpha(pixels[ix3]), Color.alpha(pixels[ix4]));
			tr[m+1]=(int)bicubic_value(dx, Color.red(pixels[ix1]), Color.red(pixels[ix2]), Color.red(pixels[ix3]), Color.red(pixels[ix4]));
			tg[m+1]=(int)bicubic_value(dx, Color.green(pixels[ix1]), Color.green(pixels[ix2]), Color.green(pixels[ix3]), Color.green(pixels[ix4]));
			tb[m+1]=(int)bicubic_value(dx, Color.blue(pixels[ix1]), Color.blue(pixels[ix2]), Color.blue(pixels[ix3]), Color.blue(pixels[ix4]));
		}

		//-- calculate new position
		return Color.argb(
			(int)Math.floor(bicubic_value(dy, tp[0], tp[1], tp[2], tp[3])),
			(int)Math.floor(bicubic_value(dy, tr[0], tr[1], tr[2], tr[3])),
			(int)Math.floor(bicubic_value(dy, tg[0], tg[1], tg[2], tg[3])),
			(int)Math.floor(bicubic_value(dy, tb[0], tb[1], tb[2], tb[3]))
		);
	}
	
	/**
	 * Cubic that passes through p2 at x=0 and p3 at x=1, with p1 and p4 setting the slopes; at x=1
	 * the added term reduces to p3-p2. Results are clamped to the channel range 0-255.
	 */
	double bicubic_value(double x, double p1, double p2, double p3, double p4)
	{
			return clamp(0.0,
				p2 + .5 * x*(p3 - p1 + x*(2.0 * p1 - 5.0 * p2 + 4.0 * p3 - p4 + x*(3.0 * (p2 - p3) + p4 - p1))),
				255.0);
	}

	double clamp(double min, double x, double max)
	{
		return (x < min) ? min : ((x > max) ? max : x);
	}

	public BicubicScaleFilter(ProgressEvents _event) {
		this(32,32,_event);
	}
	
	public BicubicScaleFilter(int _newWidth, int _newHeight, ProgressEvents _event) {
		super(_event);
		newWidth=_newWidth;
		newHeight=_newHeight;
	}
	
	@Override
	public BufferedImage filter(BufferedImage src,BufferedImage dst) throws IOException {
		// A new destination is made only when dst is null; a given dst is used as is.
		if(dst==null)dst=new BufferedImage(newWidth,newHeight, event);
		
		int width=src.getWidth();
		int height=src.getHeight();
		D.w("width="+width);
		D.w("height="+height);
		D.w("newWidth="+newWidth);
		D.w("newHeight="+newHeight);

		int[] src_pixels=src.getPixels();
		int[] dst_pixels=dst.getPixels();

		int j=0;
		
		int x, y;
		event.onStartProgress("Resizing",newHeight);
		for (y=0; y<newHeight; ++y) {
			for (x=0; x<newWidth; ++x, ++j) {
				// Maps target to source without a half-pixel offset: width 100 and newWidth 50
				// send x 10 to 20.0, so the first target pixel samples source 0,0.
				dst_pixels[j]=bicubic(src_pixels, 
						(float)x/newWidth*width, 
						(float)y/newHeight*height,
						0, width, height);
			}
			// Reports the zero-based row index after finishing that row.
			event.onProgress(y);
		}
		event.onEndProgress("Resizing");

		// Pixels are edited in an array and written back in one call at the end.
		dst.setPixels(dst_pixels,newWidth,newHeight);
		return dst;
	}

	@Override
	public String toString() {
		return "Distort/Bicubic Scale";
	}

}
