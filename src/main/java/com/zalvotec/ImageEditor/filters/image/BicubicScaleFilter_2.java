/*
 * Resizes an image to newWidth by newHeight by bicubic convolution. Each destination pixel maps to
 * a source position shifted by half a pixel. The 4x4 neighbours around that position are summed
 * with weights from BiCubicKernel, separately per channel, and then clamped to 0..255. Built
 * without a size, the target is 32x32, and a supplied dst must hold newWidth*newHeight pixels.
 */
package com.zalvotec.ImageEditor.filters.image;

import android.graphics.Color;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class BicubicScaleFilter_2 
	extends AbstractBufferedImageOp 
{
    private int newWidth, newHeight;

    public BicubicScaleFilter_2(ProgressEvents event) {
    	this(32, 32, event);
    }
    
    public BicubicScaleFilter_2(int w, int h, ProgressEvents event) {
    	super(event);
		newWidth = w;
		newHeight = h;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		if (dst == null)
			dst = new BufferedImage(newWidth, newHeight, event);
		int width = src.getWidth();
		int height = src.getHeight();
		D.w("width="+width);
		D.w("height="+height);
		D.w("newWidth="+newWidth);
		D.w("newHeight="+newHeight);
        int dst_i;
        int src_i, dst_offset = (newWidth - newWidth);
        double a, r, g, b;                      // Color accumulators
        // Source pixels per destination pixel: width 100 scaled to newWidth 50 gives xFactor 2.0.
        double xFactor = width / (double)newWidth;
        double yFactor = height / (double)newHeight;
        D.w("xFactor="+xFactor);
        D.w("yFactor="+yFactor);
        double     dx, dy, k1, k2;
        double     ox, oy;

        int     n, m, ox1, oy1, ox2, oy2;

        int[] inPixels = src.getPixels();
        int[] outPixels = dst.getPixels();

        dst_i = 0;

        int ymax = height - 1;
        int xmax = width - 1;
        int p;
        for (int y = 0; y < newHeight; y++) {
        	D.w("y="+y);
            // The 0.5 shift aligns pixel centres. At y = 0, oy = -0.5; flooring
            // gives oy1 = -1 and dy = 0.5.
            oy = y * yFactor - 0.5;
            oy1 = (int)Math.floor(oy);
            dy = oy - oy1;

            for (int x = 0; x < newWidth; x++) {
            	D.w("x="+x);
                ox = x * xFactor - 0.5;
                ox1 = (int)Math.floor(ox);
                dx = ox - ox1;

                a=r=g=b=0;

                for (n=-1; n<3; n++) {
                    // Row weight; the column weight is multiplied in below, so each sample gets
                    // k1*k2. For dy=0.5 the row weights for n=-1..2 are -0.0625, 0.5625, 0.5625
                    // and -0.0625, which sum to 1.
                    k1 = BiCubicKernel(dy - (double)n);

                    //Pick up y index
                    oy2 = oy1 + n;
                    if (oy2 < 0) oy2 = 0;
                    if (oy2 > ymax) oy2 = ymax;

                    for (m=-1; m<3; m++) {
                   	    k2=k1*BiCubicKernel((double)m - dx);

                        //Pick up x, x must be within 0 - xmax
                        ox2 = ox1 + m;
                        // Clamping repeats edge pixels: at x=0, ox1 is -1, so m = -1, 0 and 1 all
                        // read column 0.
                        if (ox2 < 0) ox2 = 0;
                        if (ox2 > xmax)  ox2 = xmax;

                        // Source pixel index
                        src_i = (oy2*width+ox2);
                        D.w("src_i="+src_i);
                        p = inPixels[src_i];

                        // Get color
                        a += Color.alpha(p) * k2;
                        r += Color.red(p)   * k2;
                        g += Color.green(p) * k2;
                        b += Color.blue(p)  * k2;
                    }
                } // for (n)

                // Truncate values
                a = (int)Math.max(0, Math.min(255, a));
                // The negative kernel lobes let these sums fall below 0 or exceed 255 near sharp
                // edges, so every channel is clamped.
                r = (int)Math.max(0, Math.min(255, r));
                g = (int)Math.max(0, Math.min(255, g));
                b = (int)Math.max(0, Math.min(255, b));

                D.w("dst_i="+dst_i);
                outPixels[dst_i] = Color.argb((int)a, (int)r, (int)g, (int)b);
                dst_i += 1;
            } // for (x..)

            // Apply output buffer stride
            dst_i += dst_offset;
        } // for (y..)

        dst.setPixels(outPixels, newWidth, newHeight);
        return dst;
	}
	

    /**
     * Cubic convolution kernel, symmetric in x: it is 1 at x=0, 0 at x=1 and for |x| >= 2, and
     * negative between 1 and 2, for example -0.0625 at 1.5.
     */
    private static double BiCubicKernel(double x) {
    	D.i("(x="+x+")");
        double     biCoef = 0;

        if (x < 0) x = -x;

        if (x <= 1)
            biCoef = (1.5 * x - 2.5) * x * x + 1;
        else if (x < 2)
            biCoef = ((-0.5 * x + 2.5) * x - 4) * x + 2;
        D.w("biCoef="+biCoef);
        return biCoef;
    }
    
	@Override
	public String toString() {
		return "Distort/Bicubic Scale";
	}
}
