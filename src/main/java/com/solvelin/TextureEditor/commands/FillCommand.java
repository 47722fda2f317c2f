package com.solvelin.TextureEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.zalvotec.debug.D;
import com.zalvotec.utils.MemoryTrimmer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Flood-fills a region of similar color from a document point on each target layer and writes the
 * result into a new bitmap that replaces the layer's pixels.
 */
public class FillCommand extends Command {

	private static final long serialVersionUID = 8321462020083434380L;

	private int fillColor, x, y,
			// 0 -> 255
			tolerance;
	private boolean preserveTransparency;

	public FillCommand(int fillColor, int x, int y, int tolerance, boolean preserveTransparency) {
		this.fillColor = fillColor;
		this.x = x;
		this.y = y;
		this.tolerance = tolerance;
		this.preserveTransparency = preserveTransparency;
	}

	/** Attempt to fill the entire bitmap with a color at the specified (X, Y) point.
	 * @param tolerance 0 -> 255
	 * @return false when the point lies outside the bitmap and nothing was filled
	 */
	public static boolean fillBitmap(Bitmap srcBitmap, Bitmap dstBitmap, int fillColor, int x, int y, int tolerance, boolean preserveTransparency) {
		// A point outside the bitmap only logs a warning and returns false, so dstBitmap is left
		// unwritten.
		if (x < 0 || x >= srcBitmap.getWidth() || y < 0 || y >= srcBitmap.getHeight()) {
			D.w("fill() called outside the bitmap region: " +
					"point=" + x + "x" + y + ", " +
					"srcBmp.size=" + srcBitmap.getWidth() + "x" + srcBitmap.getHeight());
			return false;
		}

		// The color being replaced is sampled from the source at the seed point.
		new Filler().fill(srcBitmap, dstBitmap, new Point(x, y),
				srcBitmap.getPixel(x, y), fillColor, tolerance, preserveTransparency
		);
		return true;
	}

	@Override
	public void applyLog(Document document, Log log) {
		for (Layer layer : log.getTargets(document, false)) {
			ImageLayer il = _makeWritableRasterizedLayer(document, layer);
			Bitmap srcBmp = il.getTexture().readPixels(false),
					dstBmp = MemoryTrimmer.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
			// Example: a fill at 100,40 on a layer placed at 30,10 starts at local 70,30.
			int cx = x - layer.getX(), // This fill command operates on local texture coordinates
					cy = y - layer.getY();
			// A point outside this layer fills nothing, and the layer keeps its pixels.
			if (fillBitmap(srcBmp, dstBmp, fillColor, cx, cy, tolerance, preserveTransparency))
				il.getTexture().setPixels(dstBmp, true);
		}
	}

	@Override
	public String getDescription() {
		return getString(R.string.t_command_fill);
	}

	@Override
	public int getIcon() {
		return R.drawable.baseline_format_color_fill_nobar_24;
	}

	@Override
	public boolean requiresGLContext() {
		return true;
	}


	private static class Filler {

		/*
		States of each pixel:
		0: unchecked
		1: queued
		2: similar
		3: different
		 */
		final static byte STATE_UNCHECKED = 0,
				STATE_QUEUED = 1;
		final static byte STATE_SIMILAR = 2,
				STATE_DIFFERENT = 3;

		protected int width, height;
		protected int pixels[]; // ARGB where channels go 0 - 255

		int bmpRowY = -1;   // The row input y from which we currently have bmpRow values
		int[] bmpRow;
		byte analysed[][]; // = null for other than fill time

		int lookedAtPixels;

		int targetColor, replacementColor, tol; // target color is the color we are replacing on image.
        boolean preserve;

		Queue<FillRegion> queue;

		static int bmpRowsCacheLimit = 50;
		LinkedHashMap<Integer, int[]> bmpRowsCache;

		public void fill(Bitmap srcBmp, Bitmap dstBmp, Point pt, int targetColor, int replacementColor, int tolerance, boolean preserveTransparency) {
			// Tolerance 255 or more accepts every pixel, so without preserved transparency the
			// whole destination is painted without scanning.
			if (tolerance >= 255 && !preserveTransparency) {
				dstBmp.eraseColor(replacementColor);
				return;
			}
			width = srcBmp.getWidth();
			height = srcBmp.getHeight();

			pixels = new int[width * height];
			srcBmp.getPixels(pixels, 0, width, 0, 0, width, height); // Extract pixels from origBitmap

			this.targetColor = targetColor; // remember the target color for comparing all pixels
			this.replacementColor = replacementColor;
			tol = tolerance; // 0 -> 255
            preserve = preserveTransparency;

			queue = new LinkedList<FillRegion>();
			queue.add(new FillRegion(pt.x, pt.x, pt.y)); // add current row segment

			analysed = new byte[height][width];
			for (int y = 0; y < height; y++) {
				byte an[] = analysed[y];
				for (int x = 0; x < width; x++)
					an[x] = STATE_UNCHECKED;
			}
			// The seed is marked queued up front so _check never queues it again.
			analysed[pt.y][pt.x] = STATE_QUEUED; // mark source pixel as analysed, skip it in the algorithm

			bmpRow = new int[width];
			// Access order (true) makes the eldest entry the least recently read row, so eviction
			// past bmpRowsCacheLimit drops the row unused longest.
			bmpRowsCache = new LinkedHashMap<Integer, int[]>(bmpRowsCacheLimit + 1, .75F, true) {
				private static final long serialVersionUID = 8973525659995441301L;

				// This LinkedHashMap will evict the oldest entry when
				// maximum cache size is exceeded
				@Override
				public boolean removeEldestEntry(Map.Entry<Integer, int[]> eldest) {
					return size() > bmpRowsCacheLimit;
				}
			};
			lookedAtPixels = 0;

			floodFill();

			// Pixels that were not filled keep their source values in the destination.
			dstBmp.setPixels(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < analysed.length; i++)
				analysed[i] = null;
			analysed = null;
			pixels = null;
			analysedRow = null;
			bmpRow = null;
			queue.clear();
			queue = null;
			bmpRowsCache.clear();
			bmpRowsCache = null;
		}

		void floodFill() {
			while (true) {

				// Row segments are processed in FIFO order, and the fill ends when none are left.
				FillRegion fillRegion = queue.poll(); // get next row segment
				if (fillRegion == null)
					return;

				int y = fillRegion.y,
						xFirst = fillRegion.xFirst,
						xLast = fillRegion.xLast;
				int y_offset = y * width;

				// bmpRow is a copy of the row, so painting pixels below does not change the values
				// that _analyse compares against.
				_readPixelsRow(y);

				// First fill current row segment
				for (int x = xFirst; x <= xLast; x++)
					if (preserve)
						pixels[x + y_offset] = Color.argb(Color.alpha(pixels[x + y_offset]) * Color.alpha(replacementColor) / 255,
								Color.red(replacementColor), Color.green(replacementColor), Color.blue(replacementColor));
					else
						pixels[x + y_offset] = replacementColor;

				// Only the single neighbor on each side is passed in; _check itself scans further
				// along the row.
				if (xFirst > 0)
					_check(xFirst - 1, xFirst - 1, y);
				if (xLast < width - 1)
					_check(xLast + 1, xLast + 1, y);

				if (y > 0)
					_check(xFirst, xLast, y - 1);

				if (y < height - 1)
					_check(xFirst, xLast, y + 1);
			}
		}

		/* Overview of this algorithm:
		 * Go right until different color
		 * for each new pixel segment, analyse:
		 *      turning left -> scan left & right, add new segments
		 *      turning right -> use left & right, scan beyond right
		 */
		void _check(int xFirst, int xLast, int row) {
			// Scans a row from xFirst, queues each run of similar pixels as a FillRegion and marks
			// the run queued.
			analysedRow = analysed[row];
			_readPixelsRow(row);

			int i;
			// If every pixel in xFirst..xLast has already been visited, nothing is left to queue.
			for (i = xFirst; analysedRow[i] != STATE_UNCHECKED; i++)
				if (i >= xLast)
					return;

			int x, segmentBegin = -1;
			for (x = xFirst; x < width; x++) {
				boolean similar = false;
				if (analysedRow[x] == STATE_UNCHECKED) { // didn't analyse yet
					similar = _analyse(x, row);
				}
				else if (analysedRow[x] == STATE_SIMILAR)
					similar = true;

				// A similar first pixel may continue leftward, so the run is extended back over
				// unchecked similar pixels.
				if (x == xFirst && similar) {
					segmentBegin = xFirst;
					for (int xx = xFirst - 1; xx >= 0 && analysedRow[xx] == STATE_UNCHECKED
							&& _analyse(xx, row); xx--)
						segmentBegin--;
				}

				// The scan can go past xLast while the next pixel is still unchecked, following a
				// run to its end.
				boolean more = x + 1 < width && (x + 1 < xLast || analysedRow[x+1] == STATE_UNCHECKED);

				if (segmentBegin == -1) // not in line, looking for begin
					segmentBegin = similar ? x : -1;
				else // in line, looking 4 end
					if (!similar || !more) {
						// in line, but have ended
						int segmentEnd = similar ? x : x - 1;

						queue.add(new FillRegion(segmentBegin, segmentEnd, row));
						for (i = segmentBegin; i <= segmentEnd; i++)
							analysedRow[i] = STATE_QUEUED;

						segmentBegin = -1;
					}

				// Past xLast, the first different pixel ends the scan.
				if (!similar && x > xLast)
					break;
				if (more)
					continue;
				else
					break;
			}
		}

		byte[] analysedRow;

		boolean _analyse(int x, int row) {
			// A pixel is similar on an exact match or when each RGB channel is within tol; alpha
			// is not compared. Example: with tol 10, (100,100,100) matches (108,95,110).
			boolean similar = bmpRow[x] == targetColor;
			if (!similar) {
				similar = Math.abs(Color.red(targetColor) - Color.red(bmpRow[x])) <= tol &&
						Math.abs(Color.green(targetColor) - Color.green(bmpRow[x])) <= tol &&
						Math.abs(Color.blue(targetColor) - Color.blue(bmpRow[x])) <= tol;
			}
			analysedRow[x] = similar ? STATE_SIMILAR : STATE_DIFFERENT;
			lookedAtPixels++;
			return similar;
		}

		void _readPixelsRow(int y) {
			if (y != bmpRowY) {
				int[] cachedPix = bmpRowsCache.get(y);
				if (cachedPix != null)
					bmpRow = cachedPix;
				else {
					int offsetY = y * width;
					bmpRow = Arrays.copyOfRange(pixels, offsetY, offsetY + width);

					// If caching fails, the static limit shrinks for all later fills, and entries
					// are dropped eldest first until the cache fits.
					try {
						bmpRowsCache.put(y, bmpRow);
					} catch (Throwable e) {
						e.printStackTrace();
						// Let's ask to keep less cache
						bmpRowsCacheLimit = Math.min(bmpRowsCache.size(), bmpRowsCacheLimit - 1);
						Set<Integer> keys = bmpRowsCache.keySet();
						for (Integer key : keys.toArray(new Integer[0])) {
							if (bmpRowsCache.size() <= bmpRowsCacheLimit)
								break;
							bmpRowsCache.remove(key);
						}
					}
				}
				bmpRowY = y;
			}
		}

		/**
		 * A horizontal span on row y, with both ends included.
		 */
		static class FillRegion {
			int xFirst, xLast;

			public int y;

			FillRegion(int xFirst, int xLast, int y) {
				this.xFirst = xFirst;
				this.xLast = xLast;
				this.y = y;
			}

			@Override
			public String toString() {
				return String.format(Locale.ENGLISH, "{FillRegion x:%d-%d y:%d}", xFirst, xLast, y);
			}
		}

	}
}
