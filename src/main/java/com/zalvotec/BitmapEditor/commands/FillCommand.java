/*
 * Flood-fills the connected area around a seed point of one layer with a colour. The fill spreads
 * to pixels whose red, green and blue each differ from the seed pixel's colour by no more than a
 * tolerance. execute turns the tolerance fraction into a per-channel limit, then either paints the
 * whole bitmap or hands the seed to a Filler. In preview it works on a new image built from the
 * fast rendering, and otherwise on the layer bitmap. Filler runs a queue of horizontal pixel runs:
 * each dequeued run is painted, then its row neighbours and the rows above and below are scanned
 * for new runs. A per-pixel state grid makes each pixel be analysed once and queued at most once,
 * and a small LRU cache keeps recently read rows.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Color;
import android.graphics.Point;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.BEWorker;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

// flood fill, not spread fill
public class FillCommand extends AbstractCommand {
    public static final String NAME = "fill";
    // args
    protected int pPointX, pPointY, pColor;
    protected float pToleration;
    protected boolean pPreserve;

    public FillCommand(BEDocument document, List<Integer> layersId, Object... args) { // args[0]==point[0], args[1]==point[1]
        super(document, NAME, layersId, args);

        // Exactly one target layer is required: null ids are rejected, as are targets that resolve
        // to more than one layer, before any argument is read.
        if (layersId == null) throw new IllegalArgumentException("Cannot apply fill to all canvas");
        else if (getTargetLayers().size() > 1) throw new IllegalArgumentException("Cannot apply fill to " + layersId.size() + " layers");

        // Positional arguments are seed x and y, fill colour, tolerance as a Float and the
        // alpha-preserving flag; a wrong type throws ClassCastException here, and the seed is used
        // directly as pixel coordinates of the layer bitmap.
        pPointX = (Integer) args[0];
        pPointY = (Integer) args[1];
        pColor = (Integer) args[2];
        pToleration = (Float) args[3];
        pPreserve = (Boolean) args[4];
    }

    /**
     * The colour currently at the seed becomes the target colour for a fresh Filler; a seed
     * outside the bitmap is only logged, and the bitmap is left unchanged.
     */
    protected void _fill(BufferedImage bmp, int x, int y, int realTolerance) {
        // bounds check
        if (x < 0 || x >= bmp.getWidth() || y < 0 || y >= bmp.getHeight()) {
            D.w("fill() called outside the bitmap region: point="+x+"x"+y+
                    ", bmp.size="+bmp.getWidth()+"x"+bmp.getHeight());
            return ;
        }
        Filler filler = new Filler();
        filler.fill(doc.worker, bmp, new Point(x, y), bmp.getPixel(x, y), pColor, realTolerance, pPreserve);
    }

    @Override
    public void execute(boolean preview, Object... args) throws IOException {
        // tolerance is cubed, so small values give small color deviations
        float sqrTol = (float) Math.pow(pToleration, 3);
        // Worked example: pToleration 0.5 cubes to 0.125, and 0.125 * 255 = 31.875 truncates to
        // 31, so each channel may differ from the seed colour by up to 31.
        int realTolerance = (int) (sqrTol * 0xFF);
        for (BELayer layer : getTargetLayers()) {
            if (preview) {
                BEPainter.FilterableRendering layerRendering =
                    doc.getLayerVisRendering(layer, BELayer.RenderType.FAST);
                if (layerRendering != null) {
                    // The fill goes into a new BufferedImage built from the unfiltered fast
                    // rendering, which is then set as the rendering's filtered image;
                    // layer.setBitmap is not called in preview.
                    BufferedImage renderedBMP = new BufferedImage(layerRendering.getUnfiltered());
                    // A cubed tolerance of exactly 1 gives a per-channel limit of 255, which every
                    // pixel meets, so the flood would reach the whole bitmap anyway and one
                    // fillRect does it directly; with pPreserve the per-pixel alpha blend is still
                    // needed, so the flood path is kept.
                    if (sqrTol == 1 && !pPreserve) {
                        renderedBMP.fillRect(pColor, 0, 0, renderedBMP.getWidth(), renderedBMP.getHeight());
                    } else {
                        // The seed is mapped into the rendering's pixel space by offsetting by the
                        // rendering rect and scaling by its zoom; e.g. pPointX 120 with rect.left
                        // 100 and zoom 0.5 gives px 10.
                        int px = (int) ((pPointX - layerRendering.rect.left) * layerRendering.zoom);
                        int py = (int) ((pPointY - layerRendering.rect.top) * layerRendering.zoom);
                        _fill(renderedBMP, px, py, realTolerance);
                    }
                    layerRendering.setFiltered(renderedBMP);
                }
            } else {
                // The bitmap is filled and then written back with setBitmap so the layer takes the
                // result.
                BufferedImage bmp = layer.getBitmap(true);
                if (sqrTol == 1 && !pPreserve) {
                    bmp.fillRect(pColor, 0, 0, bmp.getWidth(), bmp.getHeight());
                } else {
                    _fill(bmp, pPointX, pPointY, realTolerance);
                }
                layer.setBitmap(bmp);
            }
        }
    }

    /**
     * One Filler serves one fill call: fill() sets up its state, runs floodFill and then drops its
     * large arrays and cache.
     */
    static class Filler {
        /**
         * _check analyses only STATE_UNCHECKED pixels; QUEUED pixels are already taken and are
         * not queued again.
         */
        protected static final byte STATE_UNCHECKED = 0, STATE_QUEUED = 1, STATE_SIMILAR = 2, STATE_DIFFERENT = 3;
        /**
         * Static, so shared by all Fillers; when a row cache insert throws, the value is lowered
         * and stays lower for later fills.
         */
        protected static int bmpRowsCacheLimit = 50;
        protected BEWorker worker;
        protected BufferedImage bmp;
        protected int w, h;
        /**
         * targetColor is the seed pixel's colour and tol the per-channel difference limit used by
         * _analyse.
         */
        protected int targetColor, replacementColor, tol;
        protected boolean preserve;
        protected Queue<FillRegion> queue;
        /**
         * One STATE_ byte per pixel, indexed [y][x]; analysedRow is the row of it that _check is
         * working on, and _analyse writes into that row.
         */
        protected byte[][] analysed;
        protected byte[] analysedRow;

        /**
         * A horizontal run of pixels from xFirst to xLast inclusive on row y, waiting to be
         * painted.
         */
        class FillRegion {
            public int y, xFirst, xLast;
            public FillRegion(int _xFirst, int _xLast, int _y) {
                xFirst = _xFirst;
                xLast = _xLast;
                y = _y;
            }
            @Override
            public String toString() {
                return String.format(Locale.ENGLISH, "{FillRegion x:%d-%d y:%d}", xFirst, xLast, y);
            }
        }

        // optimization
        protected int[] bmpRow = null;
        /**
         * Row index currently held in bmpRow, or -1 before the first read, so repeated reads of
         * the same row skip the cache lookup.
         */
        protected int bmpRowY = -1;
        protected LinkedHashMap<Integer,int[]> bmpRowsCache;
        /**
         * Counts _analyse calls; this is the number the progress callback reports.
         */
        protected int lookedAtPixels;

        // check pixel color
        protected boolean _analyse(int x, int y) {
            boolean result;
            int c = bmpRow[x];
            // An exact ARGB match always counts; otherwise only red, green and blue are compared,
            // so alpha is ignored: with tol 0, target 0xFF102030 and pixel 0x80102030 still match.
            if (c == targetColor) result = true;
            else if ((Math.abs(Color.red(targetColor) - Color.red(c)) <= tol) &&
                    (Math.abs(Color.green(targetColor) - Color.green(c)) <= tol) &&
                    (Math.abs(Color.blue(targetColor) - Color.blue(c)) <= tol))
                result = true;
            else result = false;
            // Recording the verdict means this pixel is never analysed again; bmpRow must already
            // hold row y, which _check ensures by calling _readPixelsRow first.
            analysedRow[x] = result ? STATE_SIMILAR : STATE_DIFFERENT;
            ++lookedAtPixels;
            return result;
        }

        /**
         * Scans row y from minX, queues each run of similar unchecked pixels it meets and marks it
         * queued. A run starting at minX is first extended left as far as similar unchecked pixels
         * go, and the scan may continue right past maxX until a dissimilar or already examined
         * pixel. E.g. a call for the single pixel 5, in a row similar from 2 to 9 and dissimilar
         * at 10, queues the run 2..9.
         */
        protected void _check(int minX, int maxX, int y) {
            analysedRow = analysed[y];
            _readPixelsRow(y);
            // quickcheck: nothing to do if every pixel in [minX, maxX] was already checked
            for (int x = minX; analysedRow[x] != STATE_UNCHECKED; ++x)
                if (x >= maxX) return;
            int firstInRegion = -1;
            for (int x = minX; x < w; ++x) {
                boolean isRegion;
                if (analysedRow[x] == STATE_UNCHECKED) isRegion = _analyse(x, y);
                else isRegion = analysedRow[x] == STATE_SIMILAR;
                if (x == minX && isRegion) {
                    // Each pixel added on the left is analysed and marked similar here, then
                    // marked queued with the rest of the run below.
                    for (firstInRegion=minX; firstInRegion-1 >= 0 && analysedRow[firstInRegion-1] == STATE_UNCHECKED && _analyse(firstInRegion-1, y); --firstInRegion);
                }
                // A run also ends at the last column, or from maxX-1 on when the next pixel has
                // already been examined, so queued or rejected pixels are not scanned again.
                boolean isLongEnd = (x+1 >= w || (x+1 >= maxX && analysedRow[x+1] != STATE_UNCHECKED));
                if (firstInRegion == -1) { // ohne region
                    if (isRegion) firstInRegion = x;
                } else { // in region
                    if (isRegion && !isLongEnd) continue; // inregion pomiedzy regionami
                    // The run ends at x when x itself is similar (a long end), otherwise at the
                    // previous pixel.
                    FillRegion nfr = new FillRegion(firstInRegion, (isRegion ? x : x-1), y);
                    queue.add(nfr);
                    for (int xx = firstInRegion; xx <= (isRegion ? x : x-1); ++xx) analysedRow[xx] = STATE_QUEUED;
                    firstInRegion = -1;
                }
                // Up to maxX the scan carries on over dissimilar pixels so every pixel of the
                // requested span is examined; beyond it the first dissimilar pixel ends the scan.
                if ((!isRegion && x > maxX) || isLongEnd) break;
            } // for x
        }

        /**
         * Makes bmpRow the pixels of row y, from the LRU cache if present, otherwise read from the
         * bitmap and cached; the cached array is the one floodFill paints and writes back, so a
         * cached row keeps the painted pixels.
         */
        void _readPixelsRow(int y) {
            if (y != bmpRowY) {
                int[] fromCache = bmpRowsCache.get(Integer.valueOf(y)); // cache
                if (fromCache != null) bmpRow = fromCache;
                else {
                    bmpRow = bmp.getPixels(0, y, w, 1, null);
                    try {
                        bmpRowsCache.put(y, bmpRow);
                    } catch (Throwable ex) { // OOM
                        ex.printStackTrace();
                        bmpRowsCacheLimit = Math.min(bmpRowsCache.size(), bmpRowsCacheLimit-1);
                        for ( Integer i : bmpRowsCache.keySet().toArray(new Integer[0]) ) {
                            if (bmpRowsCache.size() > bmpRowsCacheLimit) bmpRowsCache.remove(i);
                            else break;
                        }
                    }
                }
                bmpRowY = y;
            }
        }

        /**
         * The caller must pass a point inside the bitmap. The point's pixel is marked queued
         * without being analysed.
         */
        public void fill(BEWorker worker, BufferedImage bmp, Point point, int targetColor, int replacementColor, int tol, boolean preserve) {
            this.worker = worker;
            this.bmp = bmp;
            w = bmp.getWidth();
            h = bmp.getHeight();
            this.targetColor = targetColor;
            this.replacementColor = replacementColor;
            this.tol = tol;
            this.preserve = preserve;

            // The queue starts with the one-pixel seed run; the seed is marked queued below so no
            // later scan queues it again.
            queue = new LinkedList<FillRegion>();
            queue.add(new FillRegion(point.x, point.x, point.y));
            // analysed array, one state per pixel:
            analysed = new byte [h] [w];
            for (int y=0; y<h; ++y) {
                byte[] row = analysed[y];
                for (int x=0; x<w; ++x) row[x] = STATE_UNCHECKED;
            }
            analysed[point.y][point.x] = STATE_QUEUED;

            // pixels row cache
            bmpRow = new int[w];
            // Access order (third argument true) makes removeEldestEntry drop the least recently
            // used row once the size exceeds bmpRowsCacheLimit.
            bmpRowsCache = new LinkedHashMap<Integer, int[]>(bmpRowsCacheLimit+1, .75F, true) {

                private static final long serialVersionUID = 8973525659995441301L;

                @Override
                public boolean removeEldestEntry(Map.Entry<Integer, int[]> eldest) { // remove eldest on LRU basis
                    return size() > bmpRowsCacheLimit;
                }
            };
            lookedAtPixels = 0;

            floodFill();

            // Releases the per-fill grid, row buffers, queue and cache so their memory can be
            // reclaimed; worker is kept.
            for (int y=0; y<analysed.length; ++y) analysed[y] = null;
            analysed = null;
            this.bmp = null;
            analysedRow = null;
            bmpRow = null;
            queue.clear();
            queue = null;
            bmpRowsCache.clear();
            bmpRowsCache = null;
        }

        /**
         * Processes the queue first-in first-out until it is empty. Each run is painted into its
         * row and written back, then _check looks at the pixel left of the run, the pixel right of
         * it, and the run's span in the rows above and below. Progress runs over w*h, and every
         * 100th run reports the analysed-pixel count.
         */
        void floodFill() {
            int reg = 0;
            worker.onStartProgress("Filling", w*h);
            for(FillRegion fr; (fr = queue.poll()) != null; ++reg) { // queue/dequeue
                if ((reg % 100) == 0) worker.onProgress(lookedAtPixels);
                // fill this region with mask
                int xFirst = fr.xFirst, xLast = fr.xLast, y = fr.y;
                _readPixelsRow(y);
                for (int x = xFirst; x <= xLast; x++) {
                    if (preserve) {
                        // preserve alpha
                        int oldC = bmp.getPixel(x, y);
                        int newC = replacementColor;
                        // Keeps the old pixel's alpha scaled by the fill colour's alpha, with RGB
                        // from the fill colour: old alpha 128 stays 128 with fill alpha 255, and
                        // becomes 128*128/255 = 64 with fill alpha 128.
                        int a = Color.alpha(oldC) * Color.alpha(newC) / 0xFF;
                        bmpRow[x] = Color.argb(a, Color.red(newC), Color.green(newC), Color.blue(newC));
                    } else {
                        bmpRow[x] = replacementColor;
                    }
                }
                // Writes the whole row back, since bmpRow holds all w pixels of row y.
                bmp.setRGB(0, y, w, 1, bmpRow, 0, w);

                // queue neighbours
                if (xFirst > 0) _check(xFirst-1, xFirst-1, y);
                if (xLast < w-1) _check(xLast+1, xLast+1, y);
                if (y > 0) _check(xFirst, xLast, y-1);
                if (y < h-1) _check(xFirst, xLast, y+1);
            }
            worker.onEndProgress("Filling");
        }
    }
}
