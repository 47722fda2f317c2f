/*
 * Implements a Porter-Duff style Composite that blends a source raster onto a destination raster
 * with one of the OVERLAY_* rules and an extra opacity factor. Overlay holds the rule, the alpha
 * and a ProgressEvents listener; createContext copies the rule and alpha into an OverlayContext.
 * compose walks dstOut row by row and reports progress through the enclosing Overlay's listener.
 * For each row, composeRGB blends pixels in premultiplied float form and writes the results back
 * into the destination row array.
 */
package com.zalvotec.BitmapEditor;

import android.graphics.Color;

import com.zalvotec.BitmapEditor.filters.image.ImageMath;
import com.zalvotec.classes.java.awt.Composite;
import com.zalvotec.classes.java.awt.CompositeContext;
import com.zalvotec.classes.java.awt.RenderingHints;
import com.zalvotec.classes.java.awt.image.ColorModel;
import com.zalvotec.classes.java.awt.image.Raster;

public class Overlay implements Composite {

    /**
     * Zero and any value not listed reach the final else branch of composeRGB, which blends
     * exactly like OVERLAY_SRC_OVER.
     */
    public static final int OVERLAY_DEFAULT = 0;    // SrcOver
    public static final int OVERLAY_SUBTRACT = 0x01;
    public static final int OVERLAY_DARKEN   = 0x02;
    public static final int OVERLAY_DST      = 0x03;
    public static final int OVERLAY_DST_ATOP = 0x04;
    public static final int OVERLAY_DST_IN   = 0x05;
    public static final int OVERLAY_DST_OUT  = 0x06;
    public static final int OVERLAY_DST_OVER = 0x07;
    public static final int OVERLAY_LIGHTEN  = 0x08;
    public static final int OVERLAY_MULTIPLY = 0x09;
    public static final int OVERLAY_SCREEN   = 0x0A;
    public static final int OVERLAY_SRC      = 0x0B;
    public static final int OVERLAY_SRC_ATOP = 0x0C;
    public static final int OVERLAY_SRC_IN   = 0x0D;
    public static final int OVERLAY_SRC_OUT  = 0x0E;
    public static final int OVERLAY_SRC_OVER = 0x0F;
    public static final int OVERLAY_XOR      = 0x10;
	public static final int OVERLAY_ADD      = 0x11;
    
    protected ProgressEvents event;
    
    protected float extraAlpha;
    protected int extraType;

    /**
     * Alpha must lie in 0..1 inclusive, otherwise IllegalArgumentException; the rule is not
     * checked here, and unknown rules fall back to source-over.
     */
    public Overlay(float alpha, int rule, ProgressEvents e) {
        if (alpha < 0.0f || alpha > 1.0f) {
            throw new IllegalArgumentException("RGBComposite: alpha must be" +
                                               " between 0 and 1");
        }
        this.extraAlpha = alpha;
        this.extraType = rule;
        this.event = e;
    }

    /**
     * The color models and hints are not used; only the stored alpha and rule reach the context.
     */
    public CompositeContext createContext(ColorModel srcColorModel,
                                          ColorModel dstColorModel,
                                          RenderingHints hints) {
    	return new OverlayContext(extraAlpha, extraType, srcColorModel, dstColorModel);
    }

    /**
     * Equality uses extraAlpha and extraType, and hashCode uses the same fields, so the two stay
     * consistent.
     */
    public boolean equals(Object other) {
    	if (other instanceof Overlay){
    		Overlay rhs = (Overlay) other;
    		return (this.extraAlpha == rhs.extraAlpha && this.extraType == rhs.extraType);
    	}else{
    		return false;
    	}
    }

    public float getAlpha(){
    	return (this.extraAlpha);
    }

    /**
     * Combines the float's bit pattern with the rule, e.g. alpha 0 (bits 0) with rule 9 hashes to
     * 9.
     */
    public int hashCode() {
      return (31 * Float.floatToIntBits(this.extraAlpha) + this.extraType);
    }
    
    /**
     * A non-static inner class, so compose reaches the enclosing Overlay's event field, which is
     * not copied in.
     */
    public class OverlayContext implements CompositeContext{
    	public OverlayContext(float alpha, int rule, ColorModel srcColorModel,
                ColorModel dstColorModel) {
			this.alpha = alpha;
			this.type = rule;
			
		}
		private float alpha;	
		/**
		 * Held as float; the int rule converts exactly, so the equality tests against the int
		 * constants match.
		 */
		private float type;
		
		/**
		 * Integer approximation of p1*p2/255 with rounding, e.g. 255*255: t=65153, (254+65153)>>8
		 * = 255; 128*255 gives 128.
		 */
		int multiply255(int p1, int p2) {
		    int t = p1 * p2 + 0x80;
		               
		    return ((t >> 8) + t) >> 8;
		}
		
		int clamp(int c) {
		    if (c < 0) return 0;
		    if (c > 255) return 255;
		    return c;
		}
		
		/**
		 * Processes one row per iteration, reporting the row index relative to the raster's top so
		 * progress runs 0..height-1 against the total sent to onStartProgress.
		 */
		public void compose(Raster srcIn, Raster dstIn, Raster dstOut) {
			float extraAlpha = alpha;
			
			int x = dstOut.getMinX();
			int width = dstOut.getWidth();
			
			int y = dstOut.getMinY();
			int maxY = y + dstOut.getHeight();
			event.onStartProgress("Overlaying", maxY-y);
			for (; y < maxY; y++) {
				event.onProgress(y - dstOut.getMinY());
				int[] src = srcIn.getPixels(x, y, width, 1, (int[])null);
				int[] dst = dstIn.getPixels(x, y, width, 1, (int[])null);
				
				// composeRGB treats each int as a packed ARGB color and overwrites dst in place,
				// which is then stored into dstOut.
				composeRGB(src, dst, extraAlpha);
				
				dstOut.setPixels(x, y, width, 1, dst);
			}
			event.onEndProgress("Overlaying");
			
		}

	// blends src over dst according to type; the result is written to dst
	public void composeRGB(int[] src, int[] dst, float extraAlpha) {

		int srcColor;
		int dstColor;
		float sA, sR, sG, sB;
		float dA, dR, dG, dB;
		float rA;

		int compL = src.length;
		// With extraAlpha 0 the loop is skipped and dst keeps the destination pixels unchanged.
		if(extraAlpha != 0) {
			for (int i=0; i<compL; i+=1)
			{
				// source alpha scaled by extraAlpha, source colors premultiplied
				srcColor = src[i];
				// Source colors are premultiplied by the scaled alpha. Destination colors are
				// premultiplied by dA.
				sA = extraAlpha * (Color.alpha(srcColor)/255.0f);
				// All channels are floats in 0..1; e.g. opaque red with extraAlpha 0.5 gives
				// sA=0.5, sR=0.5, sG=sB=0.
				sR = Color.red(srcColor) * sA / 255.0f;
				sG = Color.green(srcColor) * sA / 255.0f;
				sB = Color.blue(srcColor) * sA / 255.0f;
				
				dstColor = dst[i];
				dA = Color.alpha(dstColor)/255.0f;
				dR = Color.red(dstColor) * dA / 255.0f;
				dG = Color.green(dstColor) * dA / 255.0f;
				dB = Color.blue(dstColor) * dA / 255.0f;
				
				// rA is the resulting alpha, dR/dG/dB receive the resulting colors
				if (type == Overlay.OVERLAY_ADD)  {
					rA = sA + (1f-sA)*dA;
					dR = sR + dR;
					dG = sG + dG;
					dB = sB + dB;
				}else if (type == Overlay.OVERLAY_SUBTRACT)  {
					// Source is taken from destination; negative results become 0 through clamp.
					rA = sA + (1f-sA)*dA;
					dR -= sR;
					dG -= sG;
					dB -= sB;
				}else if (type == Overlay.OVERLAY_DARKEN)        {
					// Where both overlap the smaller channel wins; uncovered parts of either side
					// pass through weighted by the other's missing coverage.
					rA = sA + dA - sA*dA;
					dR = (1f-dA)*sR + (1f-sA)*dR + Math.min(sR, dR);
					dG = (1f-dA)*sG + (1f-sA)*dG + Math.min(sG, dG);
					dB = (1f-dA)*sB + (1f-sA)*dB + Math.min(sB, dB);
				}else if (type == Overlay.OVERLAY_LIGHTEN)        {
					rA = sA + dA - sA*dA;
					dR = (1f-dA)*sR + (1f-sA)*dR + Math.max(sR, dR);
					dG = (1f-dA)*sG + (1f-sA)*dG + Math.max(sG, dG);
					dB = (1f-dA)*sB + (1f-sA)*dB + Math.max(sB, dB);
				}else if (type == Overlay.OVERLAY_MULTIPLY)        {
					// Alpha and colors are products, so a fully transparent source or destination
					// yields a transparent pixel.
					rA = sA * dA;
					dR = sR * dR;
					dG = sG * dG;
					dB = sB * dB;
				}else if (type == Overlay.OVERLAY_SCREEN)        {
					rA = sA + dA - sA*dA;
					dR = sR + dR - sR*dR;
					dG = sG + dG - sG*dG;
					dB = sB + dB - sB*dB;
				} else if(type == Overlay.OVERLAY_SRC_OVER) {
					// Example: source red at sA=0.5 over opaque blue gives rA=1, dR=0.5, dB=0.5,
					// stored as argb(255,128,0,128).
					rA = sA + (1f-sA)*dA;
					dR = sR + (1f-sA)*dR;
					dG = sG + (1f-sA)*dG;
					dB = sB + (1f-sA)*dB;
				} else if(type == Overlay.OVERLAY_SRC_ATOP){
					rA = dA;
					dR = sR*dA + (1f-sA)*dR;
					dG = sG*dA + (1f-sA)*dG;
					dB = sB*dA + (1f-sA)*dB;
				} else if(type == Overlay.OVERLAY_SRC_IN){
					rA = sA * dA;
					dR = sR * dA;
					dG = sG * dA;
					dB = sB * dA;
				} else if(type == Overlay.OVERLAY_SRC_OUT){
					rA = sA * (1f - dA);
					dR = sR * (1f - dA);
					dG = sG * (1f - dA);
					dB = sB * (1f - dA);
				} else if(type == Overlay.OVERLAY_DST_OVER){
					rA = sA + (1f-sA)*dA;
					dR += (1f-dA)*sR;
					dG += (1f-dA)*sG;
					dB += (1f-dA)*sB;
				} else if(type == Overlay.OVERLAY_DST_IN){
					rA = sA * dA;
					dR = sA * dR;
					dG = sA * dG;
					dB = sA * dB;
				} else if(type == Overlay.OVERLAY_DST_OUT){
					rA = dA * (1f - sA);
					dR *= 1f - sA;
					dG *= 1f - sA;
					dB *= 1f - sA;
				} else if(type == Overlay.OVERLAY_DST_ATOP){
					rA = sA;
					dR = sA*dR + (1f-dA)*sR;
					dG = sA*dG + (1f-dA)*sG;
					dB = sA*dB + (1f-dA)*sB;
				} else if(type == Overlay.OVERLAY_DST){
					// The colors keep the premultiplied destination values read above.
					rA = dA;
				} else if(type == Overlay.OVERLAY_SRC){
					rA = sA;
					dR = sR;
					dG = sG;
					dB = sB;
				} else if(type == Overlay.OVERLAY_XOR)  {
					// The overlap is removed from alpha and color alike, so two opaque pixels give
					// rA=0 and black.
					rA = sA + dA - 2f*sA*dA;
					dR = (1f-dA)*sR + (1f-sA)*dR;
					dG = (1f-dA)*sG + (1f-sA)*dG;
					dB = (1f-dA)*sB + (1f-sA)*dB;
				}else{
					//DEFAULT: same as SRC OVER
					rA = sA + (1f-sA)*dA;
					// Reached for OVERLAY_DEFAULT and any unlisted rule.
					dR = sR + (1f-sA)*dR;
					dG = sG + (1f-sA)*dG;
					dB = sB + (1f-sA)*dB;
				}

				// Channels are already premultiplied; each is clamped to 0..255.
				dst[i] = Color.argb(clamp(Math.round(255 * rA)), clamp(Math.round(255 * dR)), clamp(Math.round(255 * dG)), clamp(Math.round(255 * dB)));
			}
			// The loop stores premultiplied channels, so the row is converted back to straight
			// color in one pass afterwards.
			ImageMath.unpremultiply(dst, 0, src.length);
		}
	}

		/**
		 * The context holds no resources, so there is nothing to release.
		 */
		public void dispose() {
			
		}
	}
}
