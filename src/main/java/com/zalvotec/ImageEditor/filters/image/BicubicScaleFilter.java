/*
 * Resizes an image to newWidth by newHeight with 4x4 bicubic interpolation. filter maps each
 * destination pixel back to a fractional source position. bicubic then reads the 16 surrounding
 * pixels, interpolating four rows horizontally and then those four results vertically, per
 * channel. bicubic_value performs each one-dimensional step and clamps to 0..255. Built without a
 * size, the target is 32x32.
 */
package com.zalvotec.ImageEditor.filters.image;

import android.graphics.Color;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class BicubicScaleFilter 
	extends AbstractBufferedImageOp 
{
    private int newWidth, newHeight;

    public BicubicScaleFilter(ProgressEvents event) {
    	this(32, 32, event);
    }
    
    public BicubicScaleFilter(int w, int h, ProgressEvents event) {
    	super(event);
		newWidth = w;
		newHeight = h;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		// A supplied dst is written row by row from index 0, so its pixel array must hold at least
		// newWidth*newHeight entries.
		if (dst == null)
			dst = new BufferedImage(newWidth, newHeight, event);
		int width = src.getWidth();
		int height = src.getHeight();
		D.w("width="+width);
		D.w("height="+height);
		D.w("newWidth="+newWidth);
		D.w("newHeight="+newHeight);
		int[] inPixels = src.getPixels();
		int[] outPixels = dst.getPixels();

		int outIndex = 0;
		event.onStartProgress("Resizing", newHeight);
		for(int dsty = 0; dsty < newHeight; dsty++) {
			for(int dstx = 0; dstx < newWidth; dstx++) {
				// Plain proportional mapping with no half-pixel shift: width 100 scaled to
				// newWidth 50 maps dstx 3 to srcx 6.0, and dstx 0 always samples source column 0.
				double srcx = ((float)dstx / (float)newWidth) * width;
				double srcy = ((float)dsty / (float)newHeight) * height;
				int pixel = bicubic(inPixels, srcx, srcy, 0, width, height);
				outPixels[outIndex] = pixel;
				outIndex++;
			}
		}
		event.onEndProgress();
		dst.setPixels(outPixels, newWidth, newHeight);
		return dst;
	}
	
	
    double clamp(double base, double val, double max)  {
    	return val < base ? base : (val > max ? max : val);
    }

    /**
     * At p=0 the formula returns b and at p=1 it returns c, so the curve passes through both
     * samples while a and d shape its slope. Because each stage is clamped, the row values fed to
     * the vertical pass are already in 0..255.
     */
    double bicubic_value(double p, double a, double b, double c, double d) {
        /* Cubic interpolation between the samples b and c, using the
         * neighbouring samples a and d; p is the fractional position
         * between b and c. The result is clamped to 0..255.
         * */
        return clamp(0, b + 0.5 * p*(c - a + p
                *(2.0*a - 5.0*b + 4.0*c - d + p
                    *(3.0*(b - c) + d - a))), 255);
    }
    
    /**
     * offset is added to every computed index; filter passes 0.
     */
    int bicubic(int[] pixels, double x, double y, double offset, int width, int height) {
        // 4x4 Bicubic filter
        int[] va=new int[4];
        int[] vr=new int[4];
        int[] vg=new int[4];
        int[] vb=new int[4];

        int fx = (int)Math.floor(x);
        int fy = (int)Math.floor(y);
        
        double percentX = x - fx;
        double percentY = y - fy;

        // Indices of the four neighbouring pixels in a row
        int ia; 
        int ib; 
        int ic; 
        int id;

        // Rows fy-1..fy+2 and columns fx-1..fx+2 are clamped to the image, so edge pixels repeat:
        // at fx=0, column fx-1 also becomes 0.
        for (int n = -1; n < 3; n++) {
        	// Clamp the sample coordinates to the image bounds
            ia = (int)(Math.max(0, Math.min(fy+n,            height - 1)) * width 
            								+ Math.max(0,  Math.min(fx - 1,  width - 1)) 
            								+ offset);
            ib = (int)(Math.max(0,  Math.min(fy+n,   height - 1)) * width 
  					+ Math.max(0,  Math.min(fx,           width - 1)) 
  					+ offset);
            ic = (int)(Math.max(0,  Math.min(fy+n,   height - 1)) * width 
  					+ Math.max(0,  Math.min(fx + 1,       width - 1)) 
  					+ offset);
            id = (int)(Math.max(0,  Math.min(fy+n,   height - 1)) * width 
  					+ Math.max(0,  Math.min(fx + 2,       width - 1)) 
  					+ offset);
            
            va[n+1] = (int)bicubic_value(percentX, Color.alpha(pixels[ia]), Color.alpha(pixels[ib]), Color.alpha(pixels[ic]), Color.alpha(pixels[id]));
            vr[n+1] = (int)bicubic_value(percentX, Color.red(pixels[ia]),    Color.red(pixels[ib]),   Color.red(pixels[ic]),   Color.red(pixels[id]));
            vg[n+1] = (int)bicubic_value(percentX, Color.green(pixels[ia]),  Color.green(pixels[ib]), Color.green(pixels[ic]), Color.green(pixels[id]));
            vb[n+1] = (int)bicubic_value(percentX, Color.blue(pixels[ia]),   Color.blue(pixels[ib]),  Color.blue(pixels[ic]),  Color.blue(pixels[id]));
        }

        // Second pass: interpolates the four row results vertically with percentY, and the floor
        // drops the fraction.
        int a=(int)Math.floor(bicubic_value(percentY, va[0], va[1], va[2], va[3]));
        int r=(int)Math.floor(bicubic_value(percentY, vr[0], vr[1], vr[2], vr[3]));
        int g=(int)Math.floor(bicubic_value(percentY, vg[0], vg[1], vg[2], vg[3]));
        int b=(int)Math.floor(bicubic_value(percentY, vb[0], vb[1], vb[2], vb[3]));

    	return Color.argb(a,r,g,b);
    }

    
	@Override
	public String toString() {
		return "Distort/Bicubic Scale";
	}
}
