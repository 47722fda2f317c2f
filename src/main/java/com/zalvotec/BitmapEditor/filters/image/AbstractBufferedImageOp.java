/*
 * Base for image filters that supplies destination allocation, raw raster row access, identity
 * geometry and a row-by-row alpha compositing helper. Every instance reports progress to one
 * ProgressEvents listener held in a static field set by the constructor. Allocation and
 * compositing wrap their work in start and end events on that listener.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.RenderingHints;
import com.zalvotec.classes.java.awt.geom.Point2D;
import com.zalvotec.classes.java.awt.geom.Rectangle2D;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.classes.java.awt.image.ColorModel;
import com.zalvotec.classes.java.awt.image.Raster;

import java.io.IOException;
import java.security.InvalidParameterException;

public abstract class AbstractBufferedImageOp implements BufferedImageOp, Cloneable{
	/**
	 * Static, so assigning it in any constructor replaces the listener used by every op, including
	 * ones built earlier.
	 */
	static ProgressEvents event=null;
	AbstractBufferedImageOp(ProgressEvents _event) {
		event=_event;
	}
	/**
	 * Reuses dst only when it already measures w by h, optionally clearing it to 0. Otherwise,
	 * including when dst is null, it allocates a new image inside a three-step progress bracket.
	 * Callers must use the returned image, not their own reference.
	 */
	protected BufferedImage _initDst(BufferedImage dst, int w, int h, boolean emptyDst) throws IOException{
		if(dst==null||dst.getWidth()!=w||dst.getHeight()!=h){
			event.onStartProgress("Creating new image",3);
			dst=new BufferedImage(w,h,event);
			event.onEndProgress("Creating new image");
		}else{
			if(emptyDst)dst.clear(0);
		}
		return dst;
	}
	protected BufferedImage _initDst(BufferedImage dst, BufferedImage src, boolean emptyDst) throws IOException{
		return _initDst(dst, src.getWidth(), src.getHeight(), emptyDst);
	}
	/**
	 * Shallow field copy through Object.clone; returns null if cloning is refused.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		}
		catch (CloneNotSupportedException e) {
		}
		return o;
	}
	
	/**
	 * Creates a new BufferedImage with the size of the source image.
	 */
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel dstCM) throws IOException{
		if(dstCM==null)dstCM = src.getColorModel();
		return new BufferedImage(src.getWidth(), src.getHeight(), event);
	}
	public Rectangle2D getBounds2D(BufferedImage src){
		return new Rectangle(0, 0, src.getWidth(), src.getHeight());
	}
	/**
	 * Identity mapping: the destination point equals the source point, written into dstPt or into
	 * a new Point2D.Double when dstPt is null.
	 */
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt){
		if(dstPt == null)dstPt=new Point2D.Double();
		dstPt.setLocation(srcPt.getX(), srcPt.getY());
		return dstPt;
	}
	/**
	 * Reads a rectangle of raw raster data elements into pixels, in row order.
	 */
	public int[] getRGB( BufferedImage image, int x, int y, int width,
			     int height, int[] pixels ){
		return image.getRaster().getDataElements( x, y, width, height, pixels );
	}
	public RenderingHints getRenderingHints(){
		return null;
	}
	
	protected void overlay(BufferedImage dst, BufferedImage under, BufferedImage bove, int rule, float amount) throws IOException{
		if(under==null||bove==null)
			throw new InvalidParameterException("Both under and bove images must be non-null");
		
		int w=under.getWidth();
		int h=under.getHeight();
		// All images must share the under image's size; a null dst skips its check and is
		// allocated below.
		if(bove.getWidth()!=w || (dst!=null&&dst.getWidth()!=w) || bove.getHeight()!=h || (dst!=null&&dst.getHeight()!=h))
			throw new InvalidParameterException("dst, under and bove images must all have the same size");
		
		dst=_initDst(dst,w,h,false);
		
		Raster dstRaster = dst.getRaster();
		
		int[] inData = new int[w];
		int[] outData = new int[w];
		
		// The clamped amount scales only the alpha of the upper pixel; at 1 the second loop
		// combines pixels unchanged.
		amount=ImageMath.clamp(amount, 0, 1);
		
		event.onStartProgress("Overlaying", h);
		if(amount<1){
			for ( int y = 0; y < h; y++ ) {
				event.onProgress(y+1);
				under.getPixels( 0, y, w, 1, inData );
				int rgb, a;
				bove.getPixels( 0, y, w, 1, outData );
				for ( int x = 0; x < w; x++ ) {
					rgb = outData[x];
					// Example: an upper alpha of 200 with amount 0.5 gives 100, keeping the RGB
					// bits.
					a = (int)(((rgb>>24)&0xff) * amount);
					rgb = (a<<24) | (rgb&0xffffff);
					
					outData[x] = PixelUtils.combinePixels( rgb, inData[x], rule );
				}

				// Each row is written back whole, so inData and outData are reused for every row.
				dstRaster.setDataElements( 0, y, w, 1, outData );
			}
		}else{
			for ( int y = 0; y < h; y++ ) {
				event.onProgress(y+1);
				under.getPixels( 0, y, w, 1, inData );
				bove.getPixels( 0, y, w, 1, outData );
				for ( int x = 0; x < w; x++ )
					outData[x] = PixelUtils.combinePixels( outData[x], inData[x], rule );

				dstRaster.setDataElements( 0, y, w, 1, outData );
			}
		}
		event.onEndProgress("Overlaying");
	}
	
	public void setRGB( BufferedImage image, int x, int y, int width,
			     int height, int[] pixels ){
		image.getRaster().setDataElements( x, y, width, height, pixels );
	}
}
