package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.utils.CoreExecutor;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.Raster;

import java.io.IOException;

public abstract class AbstractPointFilter extends AbstractPartialBufferedImageOp {
	protected boolean canFilterIndexColorModel = false;

	AbstractPointFilter(ProgressEvents _event) {
		super(_event);
	}

	/**
	 * dst must be non-null and at least as large as src. Each row is read, passed through
	 * filterRGB and written back on its own, so rows may run on different threads in any order.
	 */
	public BufferedImage applyFilter(BufferedImage src, BufferedImage dst) throws IOException{
		final int width = src.getWidth();
		final int height = src.getHeight();
		final Raster srcRaster = src.getRaster();
		final Raster dstRaster = dst.getRaster();
		final int prOffsetX=getPartialRenderOffsetX();
		final int prOffsetY=getPartialRenderOffsetY();
		// Each worker thread gets its own row buffer, since rows can be processed at the same time
		// and a shared buffer would mix them.
		final ThreadLocal<int[]> inPixelsCache = new ThreadLocal<int[]>() {
			@Override protected int[] initialValue() {
				return new int[width];
			}
		}; 

		event.onStartProgress("Applying effect",height);
		// Images under 100000 pixels, e.g. 300x300, prefer a single thread.
		CoreExecutor executor=new CoreExecutor(event).setPreferSingleThreaded(width*height<100000);
		for ( int y = 0; y < height; y++) {
			final int yf=y;
			executor.submit(new Runnable() {
				public void run() {
					// When onProgress returns true the row is skipped, leaving that row of dst
					// unchanged.
					if(event.onProgress(executor.getProgress()))return;
					int[] inPixels = inPixelsCache.get();
					srcRaster.getDataElements( 0, yf, width, 1, inPixels );
					// filterRGB receives full-image coordinates, shifted by the partial render
					// offset.
					int ty2=prOffsetY+yf;
					int tx2;
					for ( int x = 0; x < width; x++) {
						tx2=prOffsetX+x;
						inPixels[x]=filterRGB(tx2, ty2, inPixels[x]);
					}
					dstRaster.setDataElements( 0, yf, width, 1, inPixels );
				}
			});
		}//for y
		executor.executeAllTasks();
		event.onEndProgress("Applying effect");
		return dst;
	}

	/**
	 * Filter an image. The source image remains unchanged, the result image
	 * is created
	 * @param src	The image to filter
	 * @return	The filtered image
	 * @throws IOException 
	 */
	public BufferedImage filter(BufferedImage src) throws IOException{
		return filter(src,null);
	}

	/**
	 * Filter an image. The source image remains unchanged, the result image
	 * is either created or the given one is used
	 * @param src	The image to filter
	 * @param dst	An image to store the result. If null, one will be created
	 * @return	The filtered image. Might be dst if provided
	 * @throws IOException 
	 */
	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException{
		if ( dst == null )
			dst = createCompatibleDestImage( src, null );
		setDimensions(src.getWidth(), src.getHeight());
		return applyFilter(src, dst);
	}
	public abstract int filterRGB(int x, int y, int rgb);

	/**
	 *	Method allowing the filter to check dimensions before processing the data
	 */
	public void setDimensions(int width, int height) {}
}
