/*
 * Wraps a Raster of packed colour ints and offers AWT-style drawing, copying, cropping and scaling
 * on it for Android bitmaps. Construction goes through init, which needs the progress listener set
 * first, releases any earlier buffer and builds a new Raster either in memory or over a file.
 * Several operations first ask DataBuffer.isSufficientRAM whether a whole-area int array fits, and
 * otherwise work one row at a time, reporting through the listener. Most pixel accessors call
 * checkRecycledAndThrow first, so after recycle they fail instead of reading released data, while
 * the size getters without an observer argument skip that check.
 */
package com.zalvotec.classes.java.awt.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.Overlay;
import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.filters.image.RotateFilter;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.Graphics2D;
import com.zalvotec.classes.java.awt.Image;
import com.zalvotec.classes.java.awt.Rectangle;

import java.io.File;
import java.io.IOException;

/**
 * Android counterpart of the AWT BufferedImage, backed by a Raster whose data
 * buffer is kept either in RAM or in a file.
 */
public class BufferedImage extends Image {

	/**
	 * These values are compared against dataBuffer.type as well as stored in imageType; the
	 * duplication constructor's comments and toString treat TYPE_INT_RGB as memory-held and
	 * TYPE_INT_ARGB as file-held.
	 */
	public static final int TYPE_INT_RGB = 1;
	public static final int TYPE_INT_ARGB = 2;

	/**
	 * Always set to ColorModel.getRGBdefault() by init, and passed to the overlay context for both
	 * the source and the destination image.
	 */
	private ColorModel cm;
	/**
	 * Holds all pixel data; each init recycles the old buffer and replaces this with a fresh
	 * Raster.
	 */
	private Raster raster;

	/**
	 * init sets TYPE_INT_ARGB whatever kind of buffer the raster got, so getType reports that
	 * value for every initialised image.
	 */
	private int imageType;

	/**
	 * Static counter: each new instance takes the current value as bufferedImageId and then
	 * increments it, so ids follow construction order and show up in toString.
	 */
	public static int nextBufferedImageId = 0;
	/**
	 * Chooses the strategy in scale: FIT keeps the aspect ratio inside the box, FILL_CROPPED
	 * covers the box and crops the centre, FORCED stretches to the exact size.
	 */
	public static enum ScaleMode {
		FORCED, FIT, FILL_CROPPED
	}

	public int bufferedImageId = nextBufferedImageId++;

	// Receives progress notifications for long running operations.
	public ProgressEvents event;

	public BufferedImage(int width, int height, int imageType)
			throws IOException {
		init(width, height);
	}

	public BufferedImage(int width, int height, ProgressEvents event)
			throws IOException {
		this.event = event;
		init(width, height);
	}

	/**
	 * init runs here and then again inside setPixels with the same size, so the first buffer is
	 * recycled and replaced before the pixels are stored.
	 */
	public BufferedImage(int width, int height, int[] pixels,
			ProgressEvents event) throws IOException {
		this.event = event;
		init(width, height);
		setPixels(pixels, width, height);
	}

	/**
	 * Rejects a null listener up front, before setBitmap reaches init, which would reject it too.
	 */
	public BufferedImage(LogBitmap colors, ProgressEvents event)
			throws IOException {
		if (event == null)
			throw new IllegalArgumentException("Event is null");
		this.event = event;
		this.setBitmap(colors);
	}

	public BufferedImage(BufferedImage bi) throws IOException {
		this(bi, false, bi.event);
	}
	
	public BufferedImage(BufferedImage bi, ProgressEvents event) throws IOException {
		this(bi, false, event);
	}	

	/**
	 * The copy lands in memory unless forceFileBacked is set or DataBuffer.isSufficientRAM refuses
	 * w * h pixels. A source whose buffer type matches neither constant runs no branch and leaves
	 * raster null, which the final check reports.
	 */
	public BufferedImage(BufferedImage bi, boolean forceFileBacked, ProgressEvents event) throws IOException {
		if (event == null) {
			throw new IllegalArgumentException("ERROR: event is null");
		}
		this.event = event;
		if (bi.raster.dataBuffer.type == 0)
			throw new IllegalArgumentException(
					"BufferedImage duplication failed! bi.raster.dataBuffer.type="
							+ bi.raster.dataBuffer.type);

		int w = bi.getWidth();
		int h = bi.getHeight();
		if (!forceFileBacked && DataBuffer.isSufficientRAM(w * h)) {
			if (bi.raster.dataBuffer.type == BufferedImage.TYPE_INT_RGB) {
				// Copy raster data: RAM => RAM
				this.init(w, h);
				this.raster.dataBuffer.setData(bi.getPixels());
			} else if (bi.raster.dataBuffer.type == BufferedImage.TYPE_INT_ARGB) {
				// Copy raster data: file => RAM
				init(w, h);
				this.raster.dataBuffer.setData(bi.getPixels());
			}
		} else {
			// In the file-to-file case no pixels are copied here; the new Raster is handed the
			// source buffer's file, and Raster decides what to do with it.
			if (bi.raster.dataBuffer.type == BufferedImage.TYPE_INT_RGB) {
				// Copy raster data: RAM => file
				this.init(w, h, null, forceFileBacked);
				this.raster.dataBuffer.setData(bi.getPixels());
			} else if (bi.raster.dataBuffer.type == BufferedImage.TYPE_INT_ARGB) {
				// Copy raster data: file => file
				init(w, h, bi.raster.dataBuffer.getFile(), forceFileBacked);
			}
		}
		if (raster == null)
			throw new IllegalArgumentException(
					"BufferedImage duplication failed, raster is null");
	}

	private void init(int width, int height) throws IOException {
		init(width, height, null);
	}

	private void init(int width, int height, File file) throws IOException {
		init(width, height, file, false);
	}

	/**
	 * Size and listener are validated before the current raster is touched, so a rejected call
	 * leaves the old data usable; only then is the old buffer recycled and a new Raster built from
	 * file and fileBackedDataBuffer.
	 */
	private void init(int width, int height, File file, boolean fileBackedDataBuffer)
			throws IOException {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Invalid size! w=" + width
					+ ", h=" + height);

		if (event == null) {
			throw new IllegalArgumentException("ERROR: event is null");
		}
		// Release the previous data before replacing the raster
		this.recycleData();

		cm = ColorModel.getRGBdefault();
		raster = new Raster(width, height, file, fileBackedDataBuffer, this.event);
		this.imageType = BufferedImage.TYPE_INT_ARGB;
	}

	/**
	 * Does nothing while raster is still null, as on the first init.
	 */
	private void recycleData() throws IOException {
		if (raster != null) {
			raster.dataBuffer.recycle();
		}
	}

	/**
	 * isRecycled reads the same data-buffer flag that this check tests.
	 */
	protected void checkRecycledAndThrow() {
		this.raster.dataBuffer.checkRecycledAndThrow();
	}

	public void clear(int color) {
		this.fillRect(color, 0, 0, this.getWidth(), this.getHeight());
	}

	public Graphics2D createGraphics() {
		this.checkRecycledAndThrow();
		return new Graphics2D(this);
	}	
	
	/**
	 * Draws a BufferedImage with specific bounding box size, rotation and
	 * overlay.
	 */
	public void drawImage(BufferedImage src, int x, int y, int w, int h,
			float rotation, Overlay overlay) throws IOException {
		this.checkRecycledAndThrow();
		// preTransformedImgDuplicated is true only for images made here by scaling or rotating, so
		// those are recycled after drawing while the caller's src is never recycled.
		BufferedImage preTransformedImg = null;
		boolean preTransformedImgDuplicated = false;
		// Scale the source to the requested size if needed
		if (w != src.getWidth() || h != src.getHeight()) {
			preTransformedImg = src.scaleForced(w, h);
			preTransformedImgDuplicated = true;
		} else {
			preTransformedImg = src;
		}
		// Rotation works on the already scaled image, and the scaled copy is recycled as soon as
		// the rotated one exists, so at most two intermediates are alive at once.
		if (rotation != 0) {
			BufferedImage tmp = new RotateFilter(rotation, true, this.event)
					.filter(preTransformedImg, null);
			if (preTransformedImgDuplicated)
				preTransformedImg.recycle();
			preTransformedImg = tmp;
			preTransformedImgDuplicated = true;
		}

		this.drawImage(preTransformedImg, x, y, overlay);

		if (preTransformedImgDuplicated)
			preTransformedImg.recycle();
	}

	public void drawImage(BufferedImage src, int x, int y, Overlay overlay)
			throws IOException {
		this.checkRecycledAndThrow();
		if(overlay == null)
			overlay = new Overlay(1.0F, 0, this.event);
			
		// Intersecting the source area with this image shifted by (-x, -y) gives the part of src,
		// in src coordinates, that lands inside this image. Example: a 100x100 src at x=-20, y=10
		// on a 50x50 image meets (20,-10,50,50), giving x=20, y=0, w=50, h=40, and those pixels go
		// to (0, 10).
		Rectangle clip = new Rectangle(0, 0, src.getWidth(), src.getHeight())
				.intersection(new Rectangle(-x, -y, this.getWidth(),
						this.getHeight()));

		if (clip != null) {
			// clipDstX and clipDstY index into src; the matching corner in this image is (max(x,
			// 0), max(y, 0)).
			int clipDstX = clip.x;
			int clipDstY = clip.y;
			int clipSrcWidth = clip.width;
			int clipSrcHeight = clip.height;
			int[] src_data = src.getRGB(clipDstX, clipDstY, clipSrcWidth,
					clipSrcHeight, null, 0, clipSrcWidth);
			// Current content of the destination area
			int[] dst_data = this.raster.getDataElements(
					Math.max(x, 0), Math.max(y, 0), clipSrcWidth, clipSrcHeight,
					null);

			// The source pixels, the current destination pixels and the output are each held in a
			// clip-sized Raster, so the compose step gets three inputs of equal size.
			Raster src_r = new Raster(clipSrcWidth, clipSrcHeight, this.event);
			src_r.dataBuffer.setData(src_data);

			Raster dst_r = new Raster(clipSrcWidth, clipSrcHeight, this.event);
			dst_r.dataBuffer.setData(dst_data);

			Raster dstOut = new Raster(clipSrcWidth, clipSrcHeight, this.event);

			// compose writes its result only into dstOut; this image is unchanged until the
			// write-back below.
			overlay.createContext(src.cm, this.cm, null).compose(src_r, dst_r, dstOut);

			// When RAM allows, one call writes the whole clip; otherwise row i of dstOut, starting
			// at offset i * clipSrcWidth, goes to destination row max(y, 0) + i, with progress
			// reported per row.
			if (DataBuffer.isSufficientRAM(clipSrcWidth * clipSrcHeight)) {
				this.raster.setDataElements(Math.max(x, 0), Math.max(y, 0),
						clipSrcWidth, clipSrcHeight, dstOut.dataBuffer.getData());
			} else {
				// Copy the composed result back row by row
				event.onStartProgress("Overlaying", clipSrcHeight);
				for (int i = 0; i < clipSrcHeight; i++) {
					event.onProgress(i);
					int[] dstPaintOverRow = dstOut.dataBuffer.getData(i
							* clipSrcWidth, clipSrcWidth);
					this.raster.setDataElements(Math.max(x, 0),
							Math.max(y, 0) + i, clipSrcWidth, 1,
							dstPaintOverRow);
				}
				event.onEndProgress("Overlaying");
			}
		}
	}

	// Copies the source pixels over this image without blending.
	public void drawImageReplace(BufferedImage src, int x, int y) {
		this.checkRecycledAndThrow();
		// Clips exactly as drawImage with an Overlay does, but writes the src pixels straight into
		// the raster with no temporary Rasters and no RAM check.
		Rectangle clip = new Rectangle(0, 0, src.getWidth(), src.getHeight()).intersection(new Rectangle(-x, -y, this.getWidth(), this.getHeight()));
		if (clip != null) {
			int clipDstX = clip.x;
			int clipDstY = clip.y;
			int clipSrcWidth = clip.width;
			int clipSrcHeight = clip.height;
			int[] src_data = src.getRGB(clipDstX, clipDstY, clipSrcWidth,
					clipSrcHeight, null, 0, clipSrcWidth);
			this.raster.setDataElements(Math.max(x, 0), Math.max(y, 0), clipSrcWidth, clipSrcHeight, src_data);
		}		
	}

	public void fillRect(int color, int x, int y, int w, int h) {
		this.checkRecycledAndThrow();
		// Clipping matches drawImage. Example: a 30x30 fill at (-10, 40) on a 50x50 image meets
		// (10,-40,50,50), giving a 20x10 area that covers x 0..19 and y 40..49.
		Rectangle clip = new Rectangle(0, 0, w, h).intersection(new Rectangle(
				-x, -y, this.getWidth(), this.getHeight()));
		if (clip != null) {
			int clipWidth = clip.width;
			int clipHeight = clip.height;
			if (DataBuffer.isSufficientRAM(clipWidth * clipHeight)) {
				int[] colors = new int[clipWidth * clipHeight];
				for (int i = 0; i < clipWidth * clipHeight; i++)
					colors[i] = color;
				this.raster.setDataElements(Math.max(x, 0), Math.max(y, 0),
						clipWidth, clipHeight, colors);
			}
			// Not enough memory for the whole area, fill row by row
			else {
				// Row path: a single colorRow is built once and written to each of the clipHeight
				// rows starting at max(0, y).
				int startY = Math.max(0, y);
				event.onStartProgress("Filling color", clipHeight);
				int[] colorRow = new int[clipWidth];
				for (int i = 0; i < clipWidth; i++)
					colorRow[i] = color;
				for (int i = startY; i < startY + clipHeight; i++) {
					this.raster.setDataElements(Math.max(x, 0), i, clipWidth,
							1, colorRow);
				}
				event.onEndProgress("Filling color");
			}
		}
	}

	public void fillRect(int color, Rect rect) {
		this.fillRect(color, rect.left, rect.top, rect.width(), rect.height());
	}

	// Bounds of the non-transparent pixels, or an empty rect if there are none.
	public Rect getAutocropBounds() {
		this.checkRecycledAndThrow();
		int imgW = this.getWidth();
		int[] pixel = null;
		int imgH = this.getHeight();
		// -1 marks a bound not found yet; x1 and x2 are widened over every opaque pixel the
		// top-down scan visits.
		int x1 = -1;
		int x2 = -1;
		int y1 = -1;
		int y2 = -1;
		boolean foundTop = false;
		boolean foundBottom = false;
		boolean foundLeft = false;
		boolean foundRight = false;

		this.event.onStartProgress("Calculating bounds", imgH);
		// Top-down scan: y1 is the first row with a nonzero alpha. The scan stops early once x1 is
		// 0 and x2 is imgW - 1, because the horizontal bounds cannot widen further; otherwise it
		// reads every row, so x1 and x2 cover the whole image.
		for (int y = 0; y < imgH; y++) {
			pixel = this.getPixels(0, y, imgW, 1, null);
			for (int x = 0; x < imgW; x++) {
				if (Color.alpha(pixel[x]) == 0)
					continue;

				if (y1 == -1)
					y1 = y;

				if (x1 == -1 || x1 > x)
					x1 = x;

				if (x2 == -1 || x2 < x)
					x2 = x;

				if (y1 != -1)
					foundTop = true;

				if (x1 == 0)
					foundLeft = true;

				if (x2 == imgW - 1)
					foundRight = true;

				// Top, left and right can no longer change
				if (foundTop && foundLeft && foundRight)
					break;
			}

			if (foundTop && foundLeft && foundRight)
				break;

			// Reaching the last row without any opaque pixel means the image is fully transparent,
			// and an empty Rect is returned.
			if (!foundTop && y == imgH - 1) {
				return new Rect(0, 0, 0, 0);
			}
		}

		// Bottom-up scan: y2 is the last row holding any opaque pixel. Such a row exists, because
		// the top-down scan already found one.
		for (int y = (imgH - 1); y >= 0; y--) {
			pixel = this.getPixels(0, y, imgW, 1, null);
			for (int x = 0; x < imgW; x++) {
				if (Color.alpha(pixel[x]) != 0) {
					y2 = y;
					foundBottom = true;
					break;
				}
			}
			if (foundBottom)
				break;
		}
		this.event.onEndProgress("Calculating bounds");

		// Right and bottom are exclusive. Example: opaque pixels only at (3, 5) and (7, 9) in a
		// 10x10 image give x1=3, y1=5, x2=7, y2=9 and Rect(3, 5, 8, 10).
		Rect newArea = new Rect(x1, y1, x2 + 1, y2 + 1);
		return newArea;
	}

	public LogBitmap getBitmap() {
		return this.getBitmap(null);
	}

	/**
	 * Fills reuse when it is given, otherwise a new ARGB_8888 bitmap of the image size. The whole
	 * image is read into one int array, with no row-by-row fallback.
	 */
	public LogBitmap getBitmap(LogBitmap reuse) {
		this.checkRecycledAndThrow();
		int imgW = this.getWidth(), imgH = this.getHeight();
		int[] colors = this.raster.dataBuffer.getData(true);
		if (colors == null)
			throw new IllegalArgumentException("getBitmap() colors is null");

		LogBitmap bmp = reuse;
		if (bmp == null)
			bmp = LogBitmap.createBitmap(imgW, imgH,
					Bitmap.Config.ARGB_8888);
		bmp.setPixels(colors, 0, imgW, 0, 0, imgW, imgH);

		return bmp;
	}

	public DataBuffer getBuffer() {
		this.checkRecycledAndThrow();
		return this.raster.dataBuffer;
	}

	public ColorModel getColorModel() {
		return this.cm;
	}

	public int getDataBufferType() {
		return this.raster.dataBuffer.type;
	}

	/**
	 * Unlike getHeight(ImageObserver), this does not check for recycling, so it still reports the
	 * size after recycle; getWidth() behaves the same.
	 */
	public int getHeight() {
		return this.raster.getHeight();
	}

	@Override
	public int getHeight(ImageObserver observer) {
		this.checkRecycledAndThrow();
		return this.raster.getHeight();
	}

	/**
	 * Gives width x height followed by '#' for a TYPE_INT_ARGB buffer, '*' for TYPE_INT_RGB and
	 * '?' otherwise, plus a marker when recycled, for example 640x480#. It skips the recycled
	 * check, so it also works on released images.
	 */
	public String getMemoryInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.raster.getWidth() + "x" + this.raster.getHeight());
		if (this.raster.dataBuffer.type == BufferedImage.TYPE_INT_ARGB)
			sb.append('#');
		else if (this.raster.dataBuffer.type == BufferedImage.TYPE_INT_RGB)
			sb.append('*');
		else
			sb.append('?');
		if (this.isRecycled())
			sb.append("!!RECYCLED!!");
		return sb.toString();
	}

	public int getPixel(int x, int y) {
		this.checkRecycledAndThrow();
		return this.raster.getDataElements(x, y, null);
	}

	public int[] getPixels() {
		this.checkRecycledAndThrow();
		return this.raster.dataBuffer.getData();
	}

	public int[] getPixels(int x, int y, int width, int height,
			int[] outColorPixelBufferArray) {
		this.checkRecycledAndThrow();
		return this.raster.getPixels(x, y, width, height, outColorPixelBufferArray);
	}

	public int[] getRGB(int x, int y, int w, int h, int[] dra, int off,
			int scansize) {

		this.checkRecycledAndThrow();
		// With dra null, h * scansize + off ints are allocated, which is w * h + off for the usual
		// scansize of w; the caller gets whatever raster.getPixels returns for that buffer.
		int[] retarr = dra != null ? dra : new int[h * scansize + off];
		int[] internalArr = this.raster.getPixels(x, y, w, h, retarr);
		return internalArr;
	}

	public Raster getRaster() {
		this.checkRecycledAndThrow();
		return this.raster;
	}

	public BufferedImage getRectangleImage(int x, int y, int w, int h)
			throws IOException {
		this.checkRecycledAndThrow();
		int thisW = this.getWidth();
		int thisH = this.getHeight();
		// A rectangle reaching past the image is rejected rather than clipped; the copied area
		// becomes a new image that shares this image's listener.
		if (x < 0 || y < 0 || (x + w > thisW) || y + h > thisH) {
			throw new IllegalArgumentException(
					"rectangle bounds exceed image size! x=" + x + ", y=" + y
							+ ", w=" + w + ", h=" + h + ", iw=" + thisW
							+ ", ih=" + thisH);
		}
		int[] colorPixels = this.getPixels(x, y, w, h, null);
		BufferedImage newImg = new BufferedImage(w, h, colorPixels, this.event);
		return newImg;
	}

	public BufferedImage getRectangleImage(Rect rect) throws IOException {
		return this.getRectangleImage(rect.left, rect.top, rect.width(),
				rect.height());
	}

	@Override
	public ImageProducer getSource() {
		this.checkRecycledAndThrow();
		return null;
	}

	public int getType() {
		return this.imageType;
	}

	public int getWidth() {
		return this.raster.getWidth();
	}

	@Override
	public int getWidth(ImageObserver observer) {
		this.checkRecycledAndThrow();
		return this.raster.getWidth();
	}

	public boolean isRecycled() {
		return this.raster.dataBuffer.recycled;
	}

	/**
	 * The listener is dropped before the buffer is released, so later calls that go through init,
	 * such as setPixels or setBitmap, then fail on the null listener.
	 */
	public void recycle() throws IOException {
		if (this.event != null) {
			event = null;
		}

		this.recycleData();
	}

	public BufferedImage scale(int width, int height, ScaleMode scalemode)
			throws IOException {
		// A null scalemode matches neither comparison and falls through to scaleForced.
		return scalemode == ScaleMode.FIT ? this.scaleToFit(
				width, height) : scalemode == ScaleMode.FILL_CROPPED ? this
				.scaleAndCropToFill(width, height) : this.scaleForced(width,
				height);
	}

	public BufferedImage scaleAndCropToFill(int width, int height)
			throws IOException {
		// Scaling by the larger ratio makes the result cover width x height, then a centred crop
		// is taken. Example: 200x100 to 50x50 gives ratio max(0.25, 0.5) = 0.5, a 100x100 crop at
		// (50, 0), scaled by 0.5 to 50x50.
		float ratio = Math.max((float) width / this.getWidth(), (float) height
				/ this.getHeight());
		int cropW = Math.round(width / ratio);
		int cropH = Math.round(height / ratio);

		return scaleForced((this.getWidth() - cropW) / 2,
				(this.getHeight() - cropH) / 2, cropW, cropH,
				width, height);
	}

	// Nearest neighbour scaling of the area starting at (srcX, srcY) into a
	// new image of dstW x dstH.
	public BufferedImage scaleForced(float srcX, float srcY, float srcW,
			float srcH, float scaleX, float scaleY, int dstW,
			int dstH) throws IOException {
		this.checkRecycledAndThrow();
		if (srcW == 0 || srcH == 0)
			throw new Error("Empty image scaling");

		// The result takes this image's listener, and building it goes through init, which needs
		// that listener to be non-null.
		BufferedImage scaled = new BufferedImage(dstW, dstH,
				this.event);
		int imgW = this.getWidth();
		int imgH = this.getHeight();

		// Nearest-neighbour sampling: destination pixel (x, j) reads source (srcX + x / scaleX,
		// srcY + j / scaleY), truncated and clamped to the last column or row. Example: srcX = 50
		// and scaleX = 0.5 sample columns 50, 52, 54.
		float stepX = 1 / scaleX;
		float stepY = 1 / scaleY;

		if (this.event != null) {
			this.event.onStartProgress("Scaling large image", dstH);
		}

		// Besides the result image, only one full source row and one destination row are held, so
		// working memory stays at imgW + dstW ints whatever the image size.
		int[] srcRow = new int[imgW];
		int[] dstRow = new int[dstW];

		for (int j = 0; j < dstH; j++) {
			int sampleY = (int) (j * stepY + srcY);
			if (sampleY > imgH - 1) {
				sampleY = imgH - 1;
			}
			if (-1 != sampleY) {
				this.raster.getPixels(0, sampleY, imgW, 1, srcRow);
			}

			for (int x = 0; x < dstW; x++) {
				int sampleX = (int) (x * stepX + srcX);

				if (sampleX > imgW - 1) {
					sampleX = imgW - 1;
				}

				dstRow[x] = srcRow[sampleX];
			}

			scaled.setRGB(0, j, dstW, 1, dstRow, 0, dstW);

			if (this.event != null)
				this.event.onProgress(j);
		}
		if (this.event != null)
			this.event.onEndProgress("Scaling large image");

		return scaled;
	}

	/**
	 * Derives the scale factors from the area size: dstW / srcW across and dstH / srcH down.
	 */
	public BufferedImage scaleForced(float srcX, float srcY, float srcW,
			float srcH, int dstW, int dstH) throws IOException {
		return this.scaleForced(srcX, srcY, srcW, srcH,
				dstW / srcW, dstH / srcH, dstW, dstH);
	}

	public BufferedImage scaleForced(int width, int height) throws IOException {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Invalid scale size: w=" + width
					+ ", h=" + height);
		int imgW = this.getWidth();
		int imgH = this.getHeight();
		return this.scaleForced(0, 0, imgW, imgH, (float) width / imgW,
				(float) height / imgH, width, height);
	}

	public BufferedImage scaleToFit(int width, int height) throws IOException {
		// The smaller ratio keeps the whole image inside the box, and each side is at least 1
		// pixel. Example: 400x200 into 100x100 gives min(0.25, 0.5) = 0.25 and a 100x50 result.
		float scalefactor = Math.min((float) width / this.getWidth(),
				(float) height / this.getHeight());
		int scaledw = Math.max(Math.round(this.getWidth() * scalefactor), 1);
		int scaledh = Math.max(Math.round(this.getHeight() * scalefactor), 1);
		return this.scaleForced(scaledw, scaledh);
	}

	/**
	 * event must be set before this call, because init rejects a null listener. With enough RAM
	 * the bitmap is read into one array and then stored; otherwise init runs first and each row is
	 * copied through setRGB using one imgW-wide buffer.
	 */
	public void setBitmap(LogBitmap colors) throws IOException {
		if (colors == null)
			throw new IllegalArgumentException(
					"ERROR: can not initialize null bitmap");

		int imgW = colors.getWidth();
		int imgH = colors.getHeight();

		int[] pixels_test = null;

		if (DataBuffer.isSufficientRAM(imgW * imgH)) {
			pixels_test = new int[imgW * imgH];
			colors.getPixels(pixels_test, 0, imgW, 0, 0, imgW, imgH);

			this.init(imgW, imgH);
			this.raster.dataBuffer.setData(pixels_test);
		} else {
			pixels_test = new int[imgW];

			// Copy the bitmap row by row
			this.init(imgW, imgH);

			if (event != null) {
				this.event.onStartProgress("Copy image to buffer", imgH);
			}

			for (int y = 0; y < imgH; y++) {
				colors.getPixels(pixels_test, 0, imgW, 0, y, imgW, 1);
				this.setRGB(0, y, imgW, 1, pixels_test, 0, imgW);
			}
			if (this.event != null) {
				this.event.onEndProgress("Copy image to buffer");
			}
		}

	}

	public void setData(Raster raster) {
		this.checkRecycledAndThrow();
		// Only the overlap of the given raster's bounds with this raster's bounds is copied, and
		// pixels keep their coordinates.
		Rectangle rect = raster.getBounds();
		Rectangle clipArea = this.raster.getBounds()
				.intersection(rect);
		int clipX = clipArea.x;
		int clipY = clipArea.y;
		int clipWidth = clipArea.width;
		int clipHeight = clipArea.height;
		int data_clipped[] = raster.getDataElements(clipX, clipY, clipWidth,
				clipHeight, null);
		this.raster.setDataElements(clipX, clipY, clipWidth, clipHeight,
				data_clipped);
	}

	public void setDataBufferType(int x) throws IOException {
		this.raster.dataBuffer.setType(x);
	}

	public void setPixel(int x, int y, int rgb) {
		this.checkRecycledAndThrow();
		this.raster.sampleModel.setSample(x, y, 0, rgb, this.raster.dataBuffer);
	}

	/**
	 * init runs first, so the current buffer is recycled and replaced by one of imgW x imgH before
	 * colors is stored.
	 */
	public void setPixels(int[] colors, int imgW, int imgH) throws IOException {
		this.init(imgW, imgH);
		this.raster.dataBuffer.setData(colors);
	}

	// Offset and scansize are not used; rgbArray is taken as tightly packed.
	public void setRGB(int x, int y, int w, int h, int[] rgbArray, int offset,
			int scansize) {
		this.checkRecycledAndThrow();
		raster.setPixels(x, y, w, h, rgbArray);
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// "VM" is shown for a TYPE_INT_ARGB buffer and "RAM" for any other type, next to the id
		// and size, for example {BufferedImage 3 [640x480] VM}.
		String sImageType = this.raster.dataBuffer.type == BufferedImage.TYPE_INT_ARGB ? "VM"
				: "RAM";
		return String.format("{BufferedImage %d [%dx%d] %s}",
				this.bufferedImageId, this.getWidth(), this.getHeight(),
				sImageType);
	}
}
