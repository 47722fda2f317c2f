/*
 * Geometric transform base: subclasses supply transformInverse, which maps each destination pixel
 * back to a source position, and may enlarge or move the output area in transformSpace. filter
 * sizes the destination from that area, then samples the source by nearest neighbour or
 * bilinearly, with edgeAction deciding what out-of-range samples return. During partial rendering
 * the context's offsets turn local pixels into whole-image coordinates. Samples outside the
 * rendered part but inside the whole image come from a small preview or a dark checker pattern.
 * The bilinear path also records the box of non-transparent output and can crop to it.
 */
package com.zalvotec.BitmapEditor.filters.image;

import android.graphics.Rect;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;
import java.util.Locale;

public abstract class AbstractTransformFilter extends AbstractPartialBufferedImageOp {
	/**
	 * Values for interpolation.
	 */
	public final static int NEAREST_NEIGHBOUR = 0, BILINEAR = 1;

	/**
	 * Values for edgeAction: transparent zero, wrap around, nearest edge pixel, or nearest edge
	 * pixel with alpha removed.
	 */
	public final static int ZERO = 0, CLAMP = 1, WRAP = 2, RGB_CLAMP = 3;

	protected int edgeAction = RGB_CLAMP;
	protected int interpolation = BILINEAR;
	protected Rectangle originalSpace;
	protected Rectangle transformedSpace;
	/**
	 * Set by each bilinear filter run; null until then.
	 */
	protected Rect autocropRect;
	protected Rect uncroppedRect;

	protected boolean autocrop = false;
	
	AbstractTransformFilter(ProgressEvents _event) {
		super(_event);
	}

	protected BufferedImage _initDst(BufferedImage dst, Rectangle newSize) throws IOException{
		return _initDst(dst, newSize.width, newSize.height, false);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException{
		int width = src.getWidth();
		int height = src.getHeight();

		originalSpace = new Rectangle(0, 0, width, height);
		// transformedSpace starts as the source bounds and transformSpace may resize or move it;
		// its size becomes the destination size.
		transformedSpace = new Rectangle(0, 0, width, height);
		transformSpace( transformedSpace );
		dst = _initDst(dst, transformedSpace );
		int[] inPixels = getRGB( src, 0, 0, width, height, null );

		//-- Check desired method
		if ( interpolation == NEAREST_NEIGHBOUR ) {
			dst=filterPixelsNN( dst, width, height, inPixels, transformedSpace );
		} else {
			int sw = width-1;
			int sh = height-1;
			int w = transformedSpace.width;
			int h = transformedSpace.height;
			int[] outPixels = new int[w];
			int prOffsetX=getPartialRenderOffsetX();
			int prOffsetY=getPartialRenderOffsetY();
			int x = transformedSpace.x;
			int y = transformedSpace.y;
			int ty2, tx2;
			float[] out = new float[2];
			event.onStartProgress("Transforming", h);
			// Starts inverted so the first opaque pixel sets all four sides through min and max.
			autocropRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
			uncroppedRect=new Rect(0,0,w,h);
			for ( int row = 0; row < h; row++ ) {
				event.onProgress(row+1);
				ty2=row+y+prOffsetY;
				for ( int col = 0; col < w; col++ ) {
					tx2=col+x+prOffsetX;

					//-- Calculates the sample-position in the original image (preview context)
					transformInverse( tx2, ty2, out );
					// transformInverse works in whole-image coordinates, so the offsets are added
					// before the call and removed after it to index the local inPixels.
					float srcX=out[0]-prOffsetX;
					float srcY=out[1]-prOffsetY;


					// Example: srcX 3.25 gives tx 3 and weight dx 0.25; floor keeps negatives
					// correct, so -0.5 gives -1.
					int tx = (int)(Math.floor( srcX ));
					int ty = (int)(Math.floor( srcY ));
					float dx = srcX-tx;
					float dy = srcY-ty;

					int q00, q10, q01, q11;
					// Testing tx < width-1 and ty < height-1 guarantees the right and lower
					// neighbours exist, so all four samples can be read directly; any other
					// position goes through getPixel.
					if ( (tx >= 0) && (tx < sw) && (ty >= 0) && (ty < sh) ) {
						int i = width*ty+tx;
						q00 = inPixels[i];
						q10 = inPixels[i+1];
						q01 = inPixels[i+width];
						q11 = inPixels[i+width+1];
					} else {
						q00 = getPixel( inPixels, tx, ty, width, height);
						q10 = getPixel( inPixels, tx+1, ty, width, height);
						q01 = getPixel( inPixels, tx, ty+1, width, height);
						q11 = getPixel( inPixels, tx+1, ty+1, width, height);
					}

					int rgb = ImageMath.bilinearInterpolate( dx, dy, q00, q10, q01, q11 );

					// Any pixel with non-zero alpha widens the crop box, whose left and top are
					// inclusive and whose right and bottom are exclusive.
					if ( (rgb&0xff000000) != 0 ) {
						autocropRect.left=Math.min(autocropRect.left, col);
						autocropRect.top=Math.min(autocropRect.top, row);
						autocropRect.right=Math.max(autocropRect.right, col+1);
						autocropRect.bottom=Math.max(autocropRect.bottom, row+1);
					}
					outPixels[col] = rgb;
				}
				setRGB( dst, 0, row, transformedSpace.width, 1, outPixels );
			}
			event.onEndProgress("Transforming");
			// The left check is needed because an untouched box gives width() of MIN_VALUE minus
			// MAX_VALUE, which wraps to 1. Cropping happens only when the box is smaller than the
			// full output.
			if(autocrop && autocropRect.width()>0 && autocropRect.height()>0 &&
					autocropRect.left!=Integer.MAX_VALUE &&
					(autocropRect.left>0||autocropRect.top>0||autocropRect.right<w||autocropRect.bottom<h)){
				event.onStartProgress("Cropping",1);
				dst = dst.getRectangleImage(autocropRect );
				event.onEndProgress("Cropping");
			}
		}

		return dst;
	}


	/**
	 * Nearest-neighbour path: truncates the inverse position and uses transformedSpace coordinates
	 * directly, without partial offsets or autocrop tracking.
	 */
	protected BufferedImage filterPixelsNN( BufferedImage dst, int width, int height, int[] inPixels, Rectangle transformedSpace ) {
		int w = transformedSpace.width;
		int h = transformedSpace.height;
		int[] outPixels = new int[w];
		int x = transformedSpace.x;
		int y = transformedSpace.y;
		int x1, y1;
		int[] rgba = new int[4];
		float[] out=new float[2];
		event.onStartProgress("Filtering pixels", h);
		for ( int row = 0; row < h; row++ ) { 
			event.onProgress(row+1);
			for ( int col = 0; col < w; col++ ) {
				transformInverse( x+col, y+row, out );
				x1 = (int)(out[0]);
				y1 = (int)(out[1]);

				// out[0] and out[1] are tested rather than x1 and y1 because casting truncates
				// toward zero, so -0.5 would become 0 and pass as inside.
				if((out[0]<0||x1>=width||out[1]<0||y1>=height)){
					switch ( edgeAction ) {
					case ZERO:
					default:
						outPixels[col]=0;
						break;
					case WRAP:
						outPixels[col] = inPixels[ImageMath.mod(y1, height)*width+ImageMath.mod(x1, width)];
						break;
					case CLAMP:
						outPixels[col] = inPixels[ImageMath.clamp(y1, 0, height-1)*width+ImageMath.clamp(x1, 0, width-1)];
						break;
					case RGB_CLAMP:
						outPixels[col] = inPixels[ImageMath.clamp(y1, 0, height-1)*width+ImageMath.clamp(x1, 0, width-1)]&0xffffff;
						break;
					}
				}else{
					int i=width*y1+x1;
					rgba[0]=inPixels[i];
					outPixels[col]=inPixels[i];
				}
			}
			setRGB( dst, 0, row, transformedSpace.width, 1, outPixels );
		}
		event.onEndProgress("Filtering pixels");
		return dst;
	}

	public Rect getAutocropRect() {
		return autocropRect;
	}

	public int getEdgeAction() {
		return edgeAction;
	}

	public int getInterpolation() {
		return interpolation;
	}


	protected final int getPixel( int[] pixels, int x, int y, int width, int height) {
		// Outside the local buffer, a point that still lies in the whole image takes the preview
		// or checker colour before edgeAction is consulted.
		if ( x < 0 || x >= width || y < 0 || y >= height ) {
			//-- show little squares as if transparent
			if(prc!=null && prc.offsetX+x>=0 && prc.offsetX+x<prc.origW && prc.offsetY+y>=0 && prc.offsetY+y<prc.origH){
				if(prc.origTinyPreviewPixels!=null){
					// Scales the whole-image position to preview pixels: with origW 1000 and a
					// preview 100 wide, position 450 gives column 45.
					int tx=(int)((prc.offsetX+x)/prc.origW*prc.origTinyPreviewWidth);
					int ty=(int)((prc.offsetY+y)/prc.origH*prc.origTinyPreviewHeight);
					return prc.origTinyPreviewPixels[tx+ty*prc.origTinyPreviewWidth];
				}else{
					// Diagonal bands 20 pixels wide alternate two opaque dark greys; for example,
					// an x+y of 35 gives band 1, the darker one.
					return ((Math.floor((prc.offsetX+x+(prc.offsetY+y))/20f))%2==0)?0xff333333:0xff222222;
				}
			}
			switch ( edgeAction ) {
			case ZERO:
			default:
				return 0;
			case WRAP:
				return pixels[ImageMath.mod(y, height)*width+ImageMath.mod(x, width)];
			case CLAMP:
				return pixels[ImageMath.clamp(y, 0, height-1)*width+ImageMath.clamp(x, 0, width-1)];
			case RGB_CLAMP:
				return pixels[ImageMath.clamp(y, 0, height-1)*width+ImageMath.clamp(x, 0, width-1)]&0xffffff;
			}
		}
		return pixels[y*width+x];
	}

	public Rect getUncroppedRect() {
		return uncroppedRect;
	}

	public void setEdgeAction( int edgeAction ) {
		this.edgeAction = edgeAction;
	}

	public void setInterpolation( int interpolation ) {
		this.interpolation = interpolation;
	}


	protected abstract void transformInverse( int x, int y, float[] out );

	protected void transformSpace( Rectangle transformedSpace ) {
	}

	/**
	 * Describes a rendered part of a larger image: zoom, whole-image size, the part's offset, and
	 * an optional preview's pixels read once at construction.
	 */
	public static class PartialRenderContext{
		float origZoom,origW,origH,offsetX,offsetY;
		int origTinyPreviewWidth,origTinyPreviewHeight;
		int[] origTinyPreviewPixels=null;
		
		public PartialRenderContext(float origZoom, float origW, float origH, float offsetX, float offsetY, BufferedImage origTinyPreview) {
			this.origZoom=origZoom;
			this.origW=origW;
			this.origH=origH;
			this.offsetX=offsetX;
			this.offsetY=offsetY;
			
			if(origTinyPreview!=null){
				//-- pixels of a small copy of the entire image, used to fill
				//   areas that lie outside of the rendered part
				
				origTinyPreviewWidth=origTinyPreview.getWidth();
				origTinyPreviewHeight=origTinyPreview.getHeight();
				origTinyPreviewPixels = origTinyPreview.getPixels(0, 0, origTinyPreviewWidth, origTinyPreviewHeight, null);
			}
		}

		/**
		 * Print relevant information about this partial preview
		 */
		@Override
		public String toString() {
			// Locale.ENGLISH keeps the decimal point independent of the device locale.
			return String.format(Locale.ENGLISH, "{PartialRenderContext size=%fx%f offset=%f,%f}",origW, origH, offsetX, offsetY);
		}
	}
}
