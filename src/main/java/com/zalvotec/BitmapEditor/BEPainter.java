/*
 * Keeps the view geometry of a bitmap editor's drawing surface and composes document layers into
 * bitmaps shown on it. State holds the canvas size, surface size, view center and zoom, and every
 * conversion between canvas and surface coordinates is derived from it. drawSurface paints the
 * background and checkers into the shared surface bitmap, renders the layers through renderLayers
 * and renderLayer into the surfaceCanvas bitmap, and copies that over. It then records the state
 * and per-layer snapshots, so an unchanged view can skip re-rendering; updateSurface later posts
 * the surface bitmap to the SurfaceHolder. FilterableRendering converts lazily between bitmaps and
 * BufferedImages, so a layer's rendering can carry a filtered preview.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.SurfaceHolder;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.graphics.SolidPaint;
import com.solvelin.appsupport.graphics.StrokePaint;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Event4;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.filters.image.AbstractPartialBufferedImageOp;
import com.zalvotec.BitmapEditor.filters.image.AbstractTransformFilter;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;
import com.zalvotec.helpers.Num;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * "Canvas" is the current working picture which may not be fully shown on the surface
 *  Thus "canvas" coordinates differ from "surface" coordinates and should never be intermixed
 */
public class BEPainter {
	/**
	 * Static counter; each constructed painter takes the next value as its canvasId.
	 */
	protected static int nextCanvasId = 0;
	/**
	 * Paints shared by every painter: the canvas outline, the selected-layer outline, and the
	 * translucent fill and stroke of the overview map drawn by _drawMap.
	 */
	protected static StrokePaint CANVAS_BORDER = new StrokePaint(Color.argb(100, 50, 50, 50), 1);
	protected static StrokePaint LAYER_BORDER = new StrokePaint(Color.argb(255, 100, 150, 200), 2);

	protected static SolidPaint MAP_SURFACE_FILL = new SolidPaint(Color.argb(90, 127, 127, 127));
	protected static StrokePaint MAP_SURFACE_STROKE = new StrokePaint(Color.argb(90, 50, 50, 50), 1).withStyle(Paint.Style.STROKE);
	protected static SolidPaint MAP_CANVAS_FILL = new SolidPaint(Color.argb(50, 255, 255, 255));
	protected static StrokePaint MAP_CANVAS_STROKE = new StrokePaint(Color.argb(90, 255, 255, 255), 1).withStyle(Paint.Style.STROKE);

	protected int canvasId = BEPainter.nextCanvasId++;

	/**
	 * Both stay null until rebuild() creates the view; methods that read surface sizes or lock the
	 * canvas need rebuild() to have run first.
	 */
	protected BESurfaceView surfaceView = null;
	protected SurfaceHolder surfaceHolder = null;


	/**
	 * A named bitmap together with a canvas drawing onto it
	 */
	public class Drawable {
		/**
		 * Set only through setBitmap or ensureBitmapSize, so graphics always draws onto bmp;
		 * clear() drops both.
		 */
		public LogBitmap bmp;
		public Canvas graphics;
		public Paint paint = new Paint();
		public String bitmapName;
		
		public Drawable(String bitmapName) {
			this.bitmapName = bitmapName;
		}
		
		public void clear() {
			if(this.bmp != null) {
				this.bmp.recycle();
				this.bmp = null;
			}
			this.graphics = null;
		}
		/**
		 * Draws the source's whole bitmap with its top-left at sRect's top-left, using the
		 * source's paint. Only sRect.left and sRect.top are read, so the bitmap is neither scaled
		 * nor clipped to sRect.
		 */
		public void draw(Drawable sourceDrawable, Rect sRect) {
			Bitmap bmp = LogBitmap.getBitmap(sourceDrawable.bmp);
			graphics.drawBitmap(bmp, sRect.left, sRect.top, sourceDrawable.paint);
		}
		/**
		 * Draws four lines with sPaint, or with this drawable's paint when sPaint is null. The
		 * right and bottom lines sit one pixel past sRect.right and sRect.bottom; e.g. a rect
		 * (10,10,50,30) gets lines at x=51 and y=31.
		 */
		public void drawRectStroke(Rect sRect, Paint sPaint) {
			if(sPaint == null)
				sPaint = paint;
			int L = sRect.left;
			int T = sRect.top;
			int R = sRect.right + 1;
			int B = sRect.bottom + 1;
			graphics.drawLine(L, T, R, T, sPaint);
			graphics.drawLine(R, T, R, B, sPaint);
			graphics.drawLine(L, B, R, B, sPaint);
			graphics.drawLine(L, T, L, B, sPaint);
		}
		/**
		 * Make sure the bitmap has the specified size
		 * Will recreate bmp and graphics if not of the specified size
		 * @param width
		 * @param height
		 */
		public void ensureBitmapSize(int width, int height) {
			if(bmp == null || bmp.getWidth() != width || bmp.getHeight() != height)
				setBitmap(LogBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
		/**
		 * Returns def instead of throwing when the bitmap is missing or the point lies outside it,
		 * so callers can probe any surface position.
		 */
		public int getPixelAt(int sX, int sY, int def) {
			if(bmp == null || sX < 0 || sX >= bmp.getWidth() || sY < 0 || sY >= bmp.getHeight())
				return def;
			return bmp.getPixel(sX, sY);
		}
		public void recycle() {
			clear();
		}
		/**
		 * Passing the bitmap already held returns at once. drawSurface relies on this: it hands
		 * the current bitmap to renderLayers for reuse, then sets the identical object that comes
		 * back. A different bitmap, or null, recycles the old one first, and a recycled bitmap
		 * leaves the drawable empty. The stored bitmap is the result of LogBitmap.named under
		 * bitmapName.
		 */
		public void setBitmap(LogBitmap bmp) {
			if(bmp != null && bmp == this.bmp)
				return; // already set
			if(this.bmp != null && this.bmp != bmp) {
				this.bmp.recycle();
				this.bmp = null;
				this.graphics = null;
			}
			if(bmp != null && !bmp.isRecycled()) {
				this.bmp = LogBitmap.named(bmp, bitmapName);
				this.graphics = LogBitmap.createCanvas(bmp);
			}
		}
	};
	
	/**
	 * Snapshot of one render of a layer: the bitmap, the layer-relative canvas rect it covers and
	 * the zoom it was drawn at. The draft path of renderLayer reads rect and zoom to rescale the
	 * bitmap later, and the layer is held weakly so a rendering does not keep it alive.
	 */
	public static class Rendering {
		/**
		 * Ids come from the painter-wide static counter nextRenderingId.
		 */
		int renderingId = nextRenderingId++;
		protected LogBitmap bmp;
		public RectF rect;
		public float zoom;
		public State painterState;
		public WeakReference<BELayer> layer;
		public int layerWidth;
		public int layerHeight;
		
		/**
		 * Recycles whatever bitmap was held before storing the new one, so the rendering owns its
		 * bitmap; clear() and setBitmap both go through here.
		 */
		void _replaceBmp(LogBitmap newBmp) {
			if(this.bmp != null)
				this.bmp.recycle();
			this.bmp = newBmp;
		}

		public void clear() throws IOException {
			_replaceBmp(null);
			this.painterState = null;
			this.rect = null;
			this.zoom = 0;
		}
		public LogBitmap getBitmap() {
			return this.bmp;
		}
		public boolean isAvailable() {
			return bmp != null && !bmp.isRecycled();
		}
		public void setBitmap(LogBitmap bmp) throws IOException {
			_replaceBmp(bmp);
		}
	}
	/**
	 * A rendering that may hold its image in up to four forms: bmp (unfiltered bitmap), unfiltered
	 * (BufferedImage), filtered (BufferedImage) and fbmp (filtered bitmap). Missing forms are
	 * rebuilt on demand from the others, and setting a filter or filtered data drops the forms
	 * that become stale.
	 */
	public static class FilterableRendering extends Rendering {
		/** The recycleable bitmap of the filtered image */
		protected LogBitmap fbmp;
		/** Current filter to be applied. Set in setFilter() */
		protected BufferedImageOp filter;
		/** BufferedImage of filtered data. Can be null if filter==null or fbmp!=null */
		protected BufferedImage filtered;
		/**
		 * Previous filtered image, kept softly by setFilter; getBitmap reuses it as the filter's
		 * destination when its size matches, instead of allocating a new one.
		 */
		protected SoftReference<BufferedImage> filteredCache;
		/** Unfiltered image, can be null as long as bmp is available; created by getUnfiltered() */
		protected BufferedImage unfiltered;
		protected BEDocument doc;
		public FilterableRendering(BEDocument doc) {
			this.doc = doc;
		}

		/**
		 * Empty hook, called with the method name at the start of getBitmap, getUnfiltered,
		 * setFilter, setFiltered and setRender.
		 */
		protected void __debugState(String debug) {}

		/**
		 * @return Unfiltered data, created from "bmp" if necessary.
		 * @throws IllegalStateException If "unfiltered" is null and "bmp" is recycled or null too
		 */
		BufferedImage _getUnfiltered() {
			// Builds the BufferedImage lazily from bmp and keeps it; an IOException from that
			// conversion is rethrown wrapped in a RuntimeException.
			if(unfiltered == null) {
				if(bmp == null)
					throw new IllegalStateException("Cannot get unfiltered when unfiltered and bmp are both null");
				if(bmp.isRecycled())
					throw new IllegalStateException("Cannot get unfiltered when unfiltered is null and bmp is recycled");
				D.w("bmp.data=" + bmp.data);
				try {
					unfiltered = new BufferedImage(bmp, doc.worker);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return unfiltered;
		}
		/**
		 * Recycles the previous filtered bitmap before storing the new one, the same way
		 * _replaceBmp handles bmp.
		 */
		void _replaceFbmp(LogBitmap newFbmp) {
			if(this.fbmp != null)
				this.fbmp.recycle();
			this.fbmp = newFbmp;
		}
		/**
		 * Only swaps the reference; unlike the bitmap setters, nothing is recycled here.
		 */
		void _replaceFiltered(BufferedImage newUnfiltered) {
			this.filtered = newUnfiltered;
		}
		void _replaceUnfiltered(BufferedImage newUnfiltered) {
			this.unfiltered = newUnfiltered;
		}

		@Override
		public void clear() throws IOException {
			// Drops every form in turn: the BufferedImages, then the filtered bitmap and filter,
			// then the base bitmap, rect and zoom through Rendering.clear.
			_replaceUnfiltered(null);
			clearFiltered();
			super.clear();
		}
		/**
		 * Leaves the unfiltered bitmap and image in place, so afterwards isFiltered() is false and
		 * getBitmap returns the plain image.
		 */
		public void clearFiltered() throws IOException {
			_replaceFiltered(null);
			_replaceFbmp(null);
			filter = null;
			filteredCache = null;
		}

		@Override
		public LogBitmap getBitmap() {
			// On the filtered path it returns fbmp, creating it from filtered, and creating
			// filtered by running filter over the unfiltered image when needed. On the unfiltered
			// path it returns bmp, restoring it from the unfiltered image when setFilter or
			// setFiltered dropped it.
			__debugState("getBitmap()");
			if(isFiltered()) {
				if(fbmp == null) {
					// no fbmp available - try to recreate from "filtered", where the filter was already applied
					if(filtered == null) {
						// filtered NOT available - reapply filter from unfiltered
						try {
							BufferedImage unfiltered = _getUnfiltered();	// created from bmp if necessary
							if(filtered == null || filtered.getWidth() != unfiltered.getWidth() || filtered.getHeight() != unfiltered.getHeight()) {
								// The softly kept earlier output is reused only if it still exists
								// and has exactly the unfiltered size. E.g. a cached 400x300 image
								// serves a 400x300 source, but a 401x300 source gets a new image.
								if(this.filteredCache != null && this.filteredCache.get() != null && this.filteredCache.get().getWidth() == unfiltered.getWidth() && this.filteredCache.get().getHeight() == unfiltered.getHeight()) {
									this.filtered = this.filteredCache.get();
									filteredCache = null;
								} else {
									this.filtered = new BufferedImage(unfiltered.getWidth(), unfiltered.getHeight(), unfiltered.event);
								}
							}
							try {
								// Partial filters receive the view zoom, the layer size and this
								// rendering's origin, all in zoomed pixels, plus the layer's tiny
								// preview. E.g. zoom 0.5, a 2000x1000 layer and rect.left 400 give
								// 1000x500 and an x of 200. The finally block removes the context
								// so it does not carry over into a later filter call.
								if(this.rect != null && this.filter instanceof AbstractPartialBufferedImageOp) {
									((AbstractPartialBufferedImageOp) this.filter).setPartialRenderContext(
											new AbstractTransformFilter.PartialRenderContext(
											this.zoom, this.layerWidth * this.zoom, this.layerHeight * this.zoom,
											this.rect.left * this.zoom, this.rect.top * this.zoom, (this.layer == null || this.layer.get() == null ? null : this.layer.get().getTinyPreviewBI(true))));
								}
								filtered = this.filter.filter(unfiltered, filtered);
							} finally {
								if(this.rect != null && this.filter instanceof AbstractPartialBufferedImageOp)
									((AbstractPartialBufferedImageOp) this.filter).setPartialRenderContext(null);
							}
						} catch (IOException e) {
							// could not load and filter the unfiltered image
							this.filtered = null;
							throw new RuntimeException(e);
						} catch(BEProgressInterruptedError e) {
							this.filtered = null;
							throw e;
						}
					}

					// Any previous fbmp is recycled by _replaceFbmp.
					_replaceFbmp(filtered.getBitmap());
				}

				return fbmp;
			} else {
				if(bmp == null) {
					// bmp not available - re-load from unfiltered
					_replaceBmp(unfiltered.getBitmap());
				}
				return bmp;
			}
		}
		public BufferedImage getFiltered() {
			return this.filtered;
		}
		/**
		 * Concatenates the memory info of each present form, prefixed U (bmp), F (fbmp), BU
		 * (unfiltered) and BF (filtered).
		 */
		public String getMemoryInfo() {
			StringBuffer sb = new StringBuffer();
			if(bmp != null)
				sb.append("U" + bmp.getMemoryInfo());
			if(fbmp != null)
				sb.append("F" + fbmp.getMemoryInfo());
			if(unfiltered != null)
				sb.append("BU" + unfiltered.getMemoryInfo());
			if(filtered != null)
				sb.append("BF" + filtered.getMemoryInfo());
			return sb.toString();
		}
		public BufferedImage getUnfiltered() {
			__debugState("getUnfiltered()");
			return _getUnfiltered();
		}
		/**
		 * Returns the plain bitmap regardless of any filter, restoring it from the unfiltered
		 * image when setFilter or setFiltered dropped it.
		 */
		public LogBitmap getUnfilteredBitmap() {
			if(bmp == null) // bmp not available - re-load from unfiltered
				_replaceBmp(unfiltered.getBitmap());
			return bmp;
		}
		@Override
		public boolean isAvailable() {
			// Available when any of the four forms is still live, since getBitmap can rebuild the
			// others from it.
			return bmp != null && !bmp.isRecycled() || fbmp != null && !fbmp.isRecycled() || unfiltered != null && !unfiltered.isRecycled() || filtered != null && !filtered.isRecycled();
		}
		public boolean isFiltered() {
			// True as soon as a filter is set, even before anything has been filtered.
			return fbmp != null || filtered != null || filter != null;
		}
		/**
		 * A new base bitmap invalidates every derived form, so the filtered bitmap and both
		 * BufferedImages are dropped. The filter itself is kept, so the next getBitmap filters the
		 * new image.
		 */
		@Override
		public void setBitmap(LogBitmap bmp) {
			_replaceBmp(bmp);
			_replaceFbmp(null); // drop the filtered bitmap
			_replaceUnfiltered(null);
			_replaceFiltered(null);
		}
		public void setFilter(BufferedImageOp filter) {
			__debugState("setFilter(" + filter + ")");

			// The current filtered image moves into filteredCache and fbmp is dropped, so the next
			// getBitmap runs the new filter. bmp is dropped only when unfiltered exists, because
			// bmp can then be restored from it; otherwise bmp is the only source and is kept.
			this.filter = filter;
			this.filteredCache = new SoftReference<BufferedImage>(this.filtered);
			this.filtered = null;
			_replaceFbmp(null); // reapplyFilter
			if(bmp != null && unfiltered != null)
				_replaceBmp(null);
		}
		public void setFiltered(BufferedImage filtered) {
			__debugState("setFiltered()");
			// Invalidates the same way as setFilter, but the given image becomes the filtered
			// result directly, so only fbmp is rebuilt from it and the filter does not run.
			_replaceFiltered(filtered);
			_replaceFbmp(null); // reapplyFilter
			if(bmp != null && unfiltered != null)
				_replaceBmp(null);
		}
		public FilterableRendering setRender(LogBitmap bmp, RectF rect, float zoom, BELayer layer) {
			__debugState("setRender()");
			// Empty bitmaps and null rects are reported as debug events but still stored. layer
			// must not be null, since its size is read after the weak reference is made.
			if(bmp == null || LogBitmap.getBitmap(bmp) == null)
				BEA.sendDebugEvent("FilterableRendering.setRender() called with empty bmp", "bmp=" + bmp + ", rect=" + rect + ", zoom=" + zoom + ", layer=" + layer + ", trace=" + ErrorDescriptor.getTrace());
			if(rect == null)
				BEA.sendDebugEvent("FilterableRendering.setRender() called with null rect", "bmp=" + bmp + ", zoom=" + zoom + ", layer=" + layer + ", trace=" + ErrorDescriptor.getTrace());
			this.setBitmap(bmp);
			this.rect = rect;
			this.zoom = zoom;
			this.layer = new WeakReference<BELayer>(layer);
			layerWidth = layer.getWidth();
			layerHeight = layer.getHeight();
			return this;
		}
	}

	public boolean recycled;
	protected SoftReference<LogBitmap> renderBmpCache;
	/** Values which are changed only by the painter itself */
	public class State {
		/**
		 * Surface size stays 0 until rebuild or onSizeChanged sets it; getSurfaceWidth and
		 * getSurfaceHeight prefer the live view size anyway.
		 */
		public int surfaceWidth = 0;
		public int surfaceHeight = 0;
		public int canvasWidth;
		public int canvasHeight;
		/** Canvas point shown at the center of the surface */
		public float viewX;
		public float viewY;
		public float viewZoom = 1;
		/**
		 * clone() copies this into a new list, but the weak references themselves are shared;
		 * equals and equalsVisibility ignore the list.
		 */
		public ArrayList<WeakReference<BELayer>> layers;

		@Override
		public State clone() {
			State result = new State();
			result.surfaceWidth = this.surfaceWidth;
			result.surfaceHeight = this.surfaceHeight;
			result.canvasWidth = this.canvasWidth;
			result.canvasHeight = this.canvasHeight;
			result.viewX = this.viewX;
			result.viewY = this.viewY;
			result.viewZoom = this.viewZoom;
			result.layers = (this.layers != null ? new ArrayList<WeakReference<BELayer>>(this.layers) : null);
			return result;
		}
		/**
		 * Compares the geometry fields exactly, view floats included. It overloads rather than
		 * overrides Object.equals, so it runs only when the argument's static type is State.
		 */
		public boolean equals(State that) {
			return  that.surfaceWidth == this.surfaceWidth && that.surfaceHeight == this.surfaceHeight &&
					that.canvasWidth == this.canvasWidth && that.canvasHeight == this.canvasHeight &&
					that.viewX == this.viewX && that.viewY == this.viewY && that.viewZoom == this.viewZoom;
		}
		/**
		 * Check if states have the same visibilities but not necessary the same number of pixels involved
		 * @param that
		 * @return
		 */
		public boolean equalsVisibility(State that) {
			// States with different surface sizes count as equal when the zoom matches and every
			// edge of the visible canvas part differs by at most 0.001. E.g. widening a surface
			// that already shows the whole canvas changes nothing visible.
			return this.viewZoom == that.viewZoom && rectsEqual(this.getCanvasVisRectF(), (that).getCanvasVisRectF(), 0.001f);
		}
		public RectF getCanvasRectF() { // 0,0,w,h
			return new RectF(0, 0, canvasWidth, canvasHeight);
		}
		/**
		 * Surface bounds in canvas coords; edges can be negative or exceed the canvas size when
		 * the surface shows space around the canvas.
		 */
		public RectF getCanvasSurfaceRectF() {
			return new RectF(getCanvasX(0), getCanvasY(0), getCanvasX(surfaceWidth), getCanvasY(surfaceHeight));
		}
		public RectF getCanvasVisRectF() { // part of the canvas which is actually (partially) fit into the surface view
			RectF canvasRectF = getCanvasRectF();
			RectF canvasSurfaceRectF = getCanvasSurfaceRectF();
			return Geom.intersect(canvasRectF, canvasSurfaceRectF);
		}
		/**
		 * Inverts the canvas-to-surface mapping. With surfaceWidth 800, viewX 500 and viewZoom 2,
		 * the canvas origin sits at surface x -600, so surface x 400 maps to (400 + 600) / 2 =
		 * 500, the view center.
		 */
		public float getCanvasX(float sX) {
			return (sX - getSurfaceCanvasX()) / viewZoom;
		}
		public float getCanvasY(float sY) {
			return (sY - getSurfaceCanvasY()) / viewZoom;
		}
		/**
		 * Surface x of the canvas origin, rounded to a whole pixel; the painter's
		 * getSurfaceCanvasX computes the same value from the live view width.
		 */
		public int getSurfaceCanvasX() {
			return Math.round(surfaceWidth / 2f - viewX * viewZoom);
		}
		public int getSurfaceCanvasY() {
			return Math.round(surfaceHeight / 2f - viewY * viewZoom);
		}
		protected boolean rectsEqual(RectF r1, RectF r2, float EPSILON) {
			return Num.isWithin(r1.left, r2.left, EPSILON) && Num.isWithin(r1.right, r2.right, EPSILON) && Num.isWithin(r1.top, r2.top, EPSILON) && Num.isWithin(r1.bottom, r2.bottom, EPSILON);
		}
		@Override
		@SuppressLint("DefaultLocale")
		public String toString() {
			// String.format here uses the default locale, so decimal separators follow it.
			return String.format("{State [%dx%d] [%.2f,%.2f:%.2f] [%dx%d]}", canvasWidth, canvasHeight, viewX, viewY, viewZoom, surfaceWidth, surfaceHeight);
		}
	}
	protected BEDocument doc;
	private final int editorBackgroundColorRes = R.attr.editorBackgroundColor;

	public State state;
	public SharedRenderingStore shared;
	/**
	 * Runs once after the next drawSurface that actually draws, then is set to null. It starts as
	 * a no-op, and clones share the same Runnable.
	 */
	public Runnable onceRendering = new Runnable() { @Override public void run() {} }; // run after drawing has been updated
	/**
	 * Fired from the surface view's onSizeChanged with the new and old width and height, after the
	 * stored surface size has been updated.
	 */
	public Event4<Integer, Integer, Integer, Integer> onSizeChanged = new Event4<Integer, Integer, Integer, Integer>(); // called when the size of the drawing area has been changed
	public Event onDrawingAvailable = new Event();
	/**
	 * Created on first use by runOnceDrawingAvailable and drained by the view's
	 * onDrawingAvailable.
	 */
	protected ArrayList<Runnable> runOnceDrawingAvailable;

	/**
	 * Buffers shared between a painter and its clones. The field initializers read doc.id, so the
	 * painter's doc must be set before this store is created, as the constructor does.
	 */
	public class SharedRenderingStore {
		/** The rendered layers, buffered before being drawn onto the surface */
		public Drawable surfaceCanvas = new Drawable(doc.id + ".Pc");
		public int surfaceCanvasX = 0;
		public int surfaceCanvasY = 0;

		/** The bitmap that the whole canvas is drawn to before being posted to the surface view */
		public Drawable surface = new Drawable(doc.id + ".Ps");

		/**
		 * Resolved lazily from the theme by drawBackground, then kept.
		 */
		public Integer surfaceBkgColor = null;
		/**
		 * updateSurface sets and clears this around drawing to the locked canvas; while it is
		 * true, drawSurface, updateSurface and canDraw all refuse to draw.
		 */
		public volatile boolean surfaceIsLocked = false; // true while the surface is locked, prevents drawing to surface
		/**
		 * Becomes true on the first successful post in updateSurface and false on a size change;
		 * while it is false, the view's onDraw paints the theme background.
		 */
		protected volatile boolean surfaceDrawn = false;
		// cached rendering info allows to identify if the current rendering should be updated basing on states that caused the rendering
		public State lastRenderState;
		public ArrayList<IELayerRenderState> lastRenderLayerStates;
		/**
		 * Drops both drawables without recycling their bitmaps; the painter's recycle calls
		 * clean() first, and clean() recycles them.
		 */
		public void recycle() {
			this.surfaceCanvas = null;
			this.surface = null;
			if(lastRenderLayerStates != null) {
				for(IELayerRenderState irls: lastRenderLayerStates)
					irls.recycle();
				lastRenderLayerStates = null;
			}
		}

	};
	/**
	 * Snapshot of one layer's position, size, alpha, overlay, visibility and filter status at
	 * render time, with the layer held weakly.
	 */
	public class IELayerRenderState {
		public WeakReference<BELayer> layerRef;
		public BELayer.State state;
		public boolean withFilterPreview; // true if the layer rendering state is taken with filtered data => when filter is applied the rendering should be refreshed
		public IELayerRenderState(BELayer layer) {
			this.layerRef = new WeakReference<BELayer>(layer);
			this.state = layer.getState().clone();
			this.withFilterPreview = layer.lastRendering.isFiltered();
		}
		/**
		 * Matches only the same layer object with unchanged x, y, size, alpha, overlay and
		 * visibility. When either this snapshot or the layer now carries a filter preview, the
		 * answer is always false, so filtered layers are re-rendered on every drawSurface.
		 */
		public boolean hasSameRender(BELayer layer) {
			BELayer.State thatState = layer.getState();
			boolean thatWithFilterPreview = layer.lastRendering.isFiltered();
			return layer == this.layerRef.get() &&
					thatState.x == this.state.x && thatState.y == this.state.y &&
					thatState.width == this.state.width && thatState.height == this.state.height &&
					thatState.alpha == this.state.alpha &&
					thatState.overlay == this.state.overlay &&
					thatState.visible == this.state.visible &&
					!thatWithFilterPreview && !this.withFilterPreview; // neither is filtered
		}
		public void recycle() {
			this.layerRef = null;
			this.state = null;
		}
	};

	public BEPainter(BEDocument doc) {
		// doc is set before the SharedRenderingStore is constructed, because the store's
		// initializers use doc.id.
		this.doc = doc;
		this.state = new State();
		this.shared = new SharedRenderingStore();
	}

	/**
	 * Union of all layer rects in canvas coords, e.g. layers at (0,0,100,50) and (40,20,200,80)
	 * give (0,0,200,80). The rect starts inverted at the integer limits, so an empty iterable
	 * returns that inverted rect.
	 */
	public static Rect getLayerBounds(Iterable<BELayer> layers) {
		Rect sRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		for(BELayer l: layers) {
			if(l.getX() < sRect.left)
				sRect.left = l.getX();
			if(l.getY() < sRect.top)
				sRect.top = l.getY();
			if(l.getRight() > sRect.right)
				sRect.right = l.getRight();
			if(l.getBottom() > sRect.bottom)
				sRect.bottom = l.getBottom();
		}
		return sRect;
	}
	/**
	 * Writes one bitmap straight to the holder's canvas at (sX, sY) with the given alpha,
	 * bypassing the shared surface bitmap and the surfaceIsLocked flag.
	 */
	public void __draw(LogBitmap mbmp, int sX, int sY, int blendAlpha) {
		Canvas co = this.surfaceHolder.lockCanvas();
		Paint p = new Paint();
		p.setAlpha(blendAlpha);
		co.drawBitmap(LogBitmap.getBitmap(mbmp), sX, sY, p);
		this.surfaceHolder.unlockCanvasAndPost(co);
		this.surfaceView.postInvalidate();
	}
	/**
	 * Logs the rect and color, then fills an sSize square inside each of the rect's four corners.
	 */
	public void __drawCorners(Canvas sCanvas, Rect sRect, int sSize, int color, String message) {
		D.e("  [" + Integer.toHexString(color) + "] " + message + " @ " + sRect);
		Paint p = new SolidPaint(color);
		sCanvas.drawRect(new Rect(
				sRect.left, sRect.top, sRect.left + sSize, sRect.top + sSize), p);
		sCanvas.drawRect(new Rect(
				sRect.right - sSize, sRect.top, sRect.right, sRect.top + sSize), p);
		sCanvas.drawRect(new Rect(
				sRect.left, sRect.bottom - sSize, sRect.left + sSize, sRect.bottom), p);
		sCanvas.drawRect(new Rect(
				sRect.right - sSize, sRect.bottom - sSize, sRect.right, sRect.bottom), p);
	}
	/**
	 * Takes the larger of the two axis ratios, so the canvas covers the surface; e.g. a 2000x1000
	 * canvas on 800x600 gives max(0.4, 0.6) = 0.6.
	 */
	public static float getZoomFill(int canvasWidth, int canvasHeight, int sW, int sH) {
		float zX = (float) sW / canvasWidth;
		float zY = (float) sH / canvasHeight;
		return Math.max(zX, zY);
	}
	/**
	 * Takes the smaller of the two axis ratios, so the whole canvas fits; the same 2000x1000
	 * canvas on 800x600 gives 0.4.
	 */
	public static float getZoomFit(int canvasWidth, int canvasHeight, int sW, int sH) {
		float zX = (float) sW / canvasWidth;
		float zY = (float) sH / canvasHeight;
		return Math.min(zX, zY);
	}
	/**
	 * Draws an overview map in the bottom-right corner of the surface: the canvas is fitted into a
	 * 70dp square and centered inside it, and the visible area is shown as a rectangle scaled by
	 * the same map zoom. E.g. a 2000x1000 canvas in a 140px square gives mapZoom 0.07 and a 140x70
	 * map, moved down 35px to center it.
	 */
	protected void _drawMap() {
		int maxSize = doc.frag.pxFromDp(70);
		int marginR = doc.frag.pxFromDp(10);
		int marginB = doc.frag.pxFromDp(20);
		float mapZoom = getZoomFit(getCanvasWidth(), getCanvasHeight(), maxSize, maxSize);
		int mapW = (int) (getCanvasWidth() * mapZoom);
		int mapH = (int) (getCanvasHeight() * mapZoom);
		int sXMap = getSurfaceWidth() - marginR - maxSize + (maxSize - mapW) / 2;
		int sYMap = getSurfaceHeight() - marginB - maxSize + (maxSize - mapH) / 2;
		Rect sRectMap = new Rect(sXMap, sYMap, sXMap + mapW, sYMap + mapH);
		
		// mapZoom / viewZoom turns surface pixels into map pixels, and the rectangle is centered
		// on the view point and at least 1px on each side. E.g. with viewZoom 0.5 an 800px surface
		// becomes 800 * 0.14 = 112px wide.
		float view_relZoom = mapZoom / getViewZoom();
		int visRectMapW = (int) Math.max(getSurfaceWidth() * view_relZoom, 1);
		int visRectMapH = (int) Math.max(getSurfaceHeight() * view_relZoom, 1);
		int oX = (int) (sXMap - visRectMapW / 2 + getViewX() * mapZoom);
		int oY = (int) (sYMap - visRectMapH / 2 + getViewY() * mapZoom);
		Rect sViewRectMap = new Rect(oX, oY, oX + visRectMapW, oY + visRectMapH);
		
		Canvas sCanvas = shared.surface.graphics;
		sCanvas.drawRect(sRectMap, MAP_SURFACE_STROKE);
		sCanvas.drawRect(sRectMap, MAP_SURFACE_FILL);
		sCanvas.drawRect(sViewRectMap, MAP_CANVAS_STROKE);
		sCanvas.drawRect(sViewRectMap, MAP_CANVAS_FILL);
	}
	/**
	 * Fills the part of sVisRenderRect not covered by sVisLayer with the layer's tiny preview, or with a pattern if none is available
	 * It is important not to mix canvas (c) with surface (s) coords
	 * @param sCanvas
	 * @param sVisRenderRect surface coords of the area to fill
	 * @param sVisLayer surface coords of the available layer bitmap
	 * @param layer
	 * @param cVisLayer_rel_cDraftForRect canvas coords relative to the layer
	 */
	protected void _fillMissing(Canvas sCanvas, Rect sVisRenderRect, Rect sVisLayer, BELayer layer, RectF cVisLayer_rel_cDraftForRect) {
		// Clips to sVisRenderRect minus sVisLayer, so only the part the rendering does not cover
		// gets painted; restore() removes the clip afterwards.
		sCanvas.save();
			Region excl = new Region(sVisRenderRect);
			excl.op(sVisLayer, Region.Op.DIFFERENCE); // the part of sVisRenderRect outside sVisLayer
			sCanvas.clipRegion(excl);

			Paint p = new Paint();
			LogBitmap bmp = layer.getTinyPreviewBufferBmp(true);
			if(bmp != null) {
				// Scales the layer-relative rect into tiny-preview pixels. E.g. a 1000px-wide
				// layer with a 100px preview gives factor 0.1, so (200,0,600,300) becomes
				// (20,0,60,30).
				Rect cVisLayer_rel = Geom.scaleRounded(cVisLayer_rel_cDraftForRect, bmp.getWidth() / (float) layer.getWidth());
				p.setFilterBitmap(true);
				sCanvas.drawBitmap(LogBitmap.getBitmap(layer.tinyPreviewBmp), cVisLayer_rel, sVisRenderRect, p);
			} else {
				// Without a preview, the gap is filled with a mirrored linear gradient of two
				// greys that repeats every 6px from sVisLayer's corner.
				p.setShader(new LinearGradient(sVisLayer.left, sVisLayer.top, sVisLayer.left + 3 * 2, sVisLayer.top + 3 * 2, new int[]{0xFF333333, 0xFF333333, 0xFF333333, 0xFF222222, 0xFF222222, 0xFF222222}, null, Shader.TileMode.MIRROR));
				sCanvas.drawRect(sVisRenderRect, p);
			}
		sCanvas.restore();
	}


	protected boolean _isRenderStateUnchanged(List<BELayer> layers) {
		// Checks run from cheap to expensive: visible canvas area and zoom, then layer count, then
		// each layer against the snapshot at the same index. Reordering layers therefore also
		// counts as a change.
		if(shared.lastRenderState == null || !shared.lastRenderState.equalsVisibility(state))
			return false; // canvas or surface size,coords has been changed - need to recalc the rect
		int nLlayers = layers != null ? layers.size() : 0;
		int nLastRenderLayers = shared.lastRenderLayerStates != null ? shared.lastRenderLayerStates.size() : 0;
		if(nLlayers != nLastRenderLayers)
			return false; // the number of layers has been changed

		if(nLlayers > 0) {
			for(int i = 0, _n = nLlayers; i < _n; ++i)
				if(!shared.lastRenderLayerStates.get(i).hasSameRender(layers.get(i)))
					return false; // one of the layers has been changed => previously rendered layers are not valid anymore
		}
		return true;
	}


	/**
	 * Only records the size; nothing is re-rendered here.
	 */
	protected void _updateSurfaceSize(int w, int h) {
		state.surfaceWidth = w;
		state.surfaceHeight = h;
	}
	/**
	 * Prepends to the given matrix, so a canvas point is scaled by viewZoom and then offset by the
	 * canvas origin on the surface: surface = canvas * zoom + origin.
	 */
	public Matrix applyCanvasToSurfaceMatrix(Matrix matrix) {
		matrix.preTranslate(getSurfaceCanvasX(), getSurfaceCanvasY());
		matrix.preScale(state.viewZoom, state.viewZoom);
		return matrix;
	}

	/**
	 * Drawing needs a laid-out view, a surface that is not being created, no post in progress in
	 * updateSurface, and the fragment attached.
	 */
	public boolean canDraw() {
		return surfaceView.getWidth() != 0 && surfaceView.getHeight() != 0 && !surfaceHolder.isCreating() && !shared.surfaceIsLocked && doc.frag.isAdded();
	}
	public boolean canvasIsAvailable() {
		return getCanvasWidth() > 0 && getCanvasHeight() > 0;
	}
	/**
	 * Puts the canvas center at the surface center with the fit zoom; getFitCanvasZoom caps that
	 * zoom at 1, so small canvases are not enlarged.
	 */
	public void centerAndFit() {
		state.viewX = (float) state.canvasWidth / 2;
		state.viewY = (float) state.canvasHeight / 2;
		state.viewZoom = getFitCanvasZoom();
	}
	/**
	 * Recycles both shared bitmaps, which clones see as well, since they share the store.
	 */
	public void clean() {
		shared.surfaceCanvas.clear();
		shared.surface.clear();
	}
	/**
	 * The clone gets its own copy of State but shares the surface view, holder,
	 * SharedRenderingStore and onceRendering. Drawing through either painter writes the same
	 * bitmaps, and recycling either one empties the shared store for both.
	 */
	@Override
	public BEPainter clone() {
		BEPainter result = new BEPainter(doc);
		result.surfaceView = this.surfaceView;
		result.surfaceHolder = this.surfaceHolder;
		result.state = this.state.clone();
		result.shared = this.shared;
		result.onceRendering = this.onceRendering;
		return result;
	}
	public void drawBackground() {
		try {
			// The first call resolves the theme color. The surface bitmap is then flooded with it,
			// and the checker pattern is drawn under the visible canvas area, where transparent
			// layer pixels will show it.
			if(shared.surfaceBkgColor == null)
				shared.surfaceBkgColor = AH.getColorFromThemeAttr(doc.frag.activity, editorBackgroundColorRes);
			if(shared.surface != null && shared.surface.graphics != null) {
				shared.surface.graphics.drawColor(shared.surfaceBkgColor); // canvas and checkers will be drawn on it
				drawCanvasCheckers(shared.surface.graphics, getSurfaceVisRect());
			}
		} catch(NullPointerException npe) {
			BEA.sendDebugEvent("BEPainter.drawBackground() NullPointerException", "npe=" + ErrorDescriptor.getExceptionInfo(npe) + ", shared=" + shared + ", shared.surface=" + (shared != null ? shared.surface : "?") + ", shared.surface.graphics=" + (shared != null && shared.surface != null ? shared.surface.graphics : "?") + ", recycled=" + this.recycled);
			throw npe;
		}
	}
	/**
	 * Shared by every painter and created once from a drawable resource; the shader's local matrix
	 * is reset on each draw.
	 */
	static Paint checkersBkg = null;
	public static int nextRenderingId = 0;
	/**
	 * Translating the shader to sRect's top-left anchors the tile pattern to the canvas corner, so
	 * the checkers move with the canvas when it scrolls. Nothing happens when c is null.
	 */
	protected void drawCanvasCheckers(Canvas c, Rect sRect) {
		if(c != null) {
			if(checkersBkg == null) {
				LogBitmap bmp = LogBitmapFactory.decodeResource(surfaceView.getResources(), R.drawable.transparent);
				BitmapShader myShader = new BitmapShader(LogBitmap.getBitmap(bmp, "Pb"), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				checkersBkg = new Paint();
				checkersBkg.setShader(myShader);
			}
			Matrix m = new Matrix();
			m.postTranslate(sRect.left, sRect.top);
			checkersBkg.getShader().setLocalMatrix(m);
			c.drawRect(sRect, checkersBkg);
		}
	}

	/**
	 * Draws the surface using the fast render type
	 * @param layers
	 */
	public void drawSurface(List<BELayer> layers) {
		drawSurface(layers, BELayer.RenderType.FAST);
	}
	public void drawSurface(List<BELayer> layers, BELayer.RenderType rt) {
		// A render is needed for FULL requests, when no rendered bitmap exists yet, or when the
		// view or any layer changed since the last recorded render. Otherwise FAST and DRAFT reuse
		// the surfaceCanvas bitmap as it is.
		boolean shouldRender = (rt == BELayer.RenderType.FULL) || (shared.surfaceCanvas.bmp == null) || !_isRenderStateUnchanged(layers);
		if(canvasIsAvailable() && !shared.surfaceIsLocked) {
			drawBackground();

			if(shouldRender) {
				try {
					// The existing surfaceCanvas bitmap is offered for reuse; when renderLayers
					// returns that same object, setBitmap sees it is already set and keeps it.
					RenderOpts ro = new RenderOpts(rt).setReusableBitmap(shared.surfaceCanvas.bmp);
					LogBitmap render = renderLayers(layers, getCanvasRectF(), new Size(getSurfaceRect()), ro);
					shared.surfaceCanvas.setBitmap(render);
				} catch(BEProgressInterruptedError e) {
					// On interruption the partial bitmap is dropped so the next call renders
					// again, and the error propagates.
					shared.surfaceCanvas.setBitmap(null);
					throw e;
				}
			}
			// Makes the surface bitmap match the current surface size before the rendered canvas
			// is drawn into it.
			initDrawables();

			if(BEPainter.this.shared.surfaceCanvas.bmp != null)
				shared.surface.draw(BEPainter.this.shared.surfaceCanvas, getSurfaceVisRect());
			if(onceRendering != null) {
				onceRendering.run();
				onceRendering = null;
			}
				
			// draw borders before the map
			// draw canvas border over the surfaceCanvas bitmap or the background
			shared.surface.drawRectStroke(getSurfaceVisRect(), CANVAS_BORDER);
			BELayer selectedLayer = doc.getSelectedLayer();
			if(selectedLayer != null)
				shared.surface.drawRectStroke(getSurfaceRect(selectedLayer.getCanvasRectF()), LAYER_BORDER);

			Rect cRect = getCanvasRect();
			Rect sCanvasVisRect = Geom.round(getCanvasSurfaceRectF());
			// The map appears only when the surface bounds, in canvas units, are both narrower and
			// shorter than the canvas.
			if(sCanvasVisRect.width() < cRect.width() && sCanvasVisRect.height() < cRect.height())
				_drawMap();

			// Snapshots the state and each layer after drawing, so the next call can tell whether
			// re-rendering is needed. With null layers the snapshot list stays null, and a later
			// call with no layers still counts as unchanged.
			this.shared.lastRenderState = this.state.clone();
			this.shared.lastRenderLayerStates = null;
			if(layers != null) {
				this.shared.lastRenderLayerStates = new ArrayList<IELayerRenderState>();
				for(BELayer layer: layers)
					this.shared.lastRenderLayerStates.add(new IELayerRenderState(layer));
			}
		}
	}

	/**
	 * Options for renderLayer and renderLayers: the render type, and whether the requested canvas
	 * rect is cropped to the canvas and to the part inside the surface.
	 */
	public static class RenderOpts {
		public BELayer.RenderType type;
		public boolean cropToCanvas = true;
		public boolean cropToSurface = true;
		/** If available and equal in size, will be reused instead of creating new one */
		public LogBitmap reusableBitmap;
		public RenderOpts(BELayer.RenderType type) {
			this.type = type;
		}
		public RenderOpts(BELayer.RenderType type, boolean cropToCanvas, boolean cropToSurface) {
			this.type = type;
			this.cropToCanvas = cropToCanvas;
			this.cropToSurface = cropToSurface;
		}
		/**
		 * Applies the enabled crops in turn; with both on, a rect that lies partly off the canvas
		 * and partly off screen is cut down to the part that is on both the canvas and the
		 * surface.
		 */
		public RectF getFilteredRect(BEPainter painter, RectF cOrigRect) {
			RectF cCropRect = new RectF(cOrigRect);
			if(this.cropToCanvas)
				cCropRect = Geom.intersect(cCropRect, painter.getCanvasRectF());
			if(this.cropToSurface)
				cCropRect = Geom.intersect(cCropRect, painter.getCanvasSurfaceRectF());
			return cCropRect;
		}
		public RenderOpts setReusableBitmap(LogBitmap bmp) {
			this.reusableBitmap = bmp;
			return this;
		}
		@Override
		public String toString() {
			String vis = this.cropToCanvas && this.cropToSurface ? " vis:CS" : (this.cropToCanvas ? " vis:C" : " vis:S");
			return String.format("{RenderOpts %s%s}", this.type, vis);
		}
	}

	public int getCanvasHeight() {
		return state.canvasHeight;
	}
	/**
	 * Converts a surface length into canvas units: at zoom 2, 100 surface pixels are 50 canvas
	 * pixels.
	 */
	public float getCanvasLength(float sL) {
		return sL / state.viewZoom;
	}
	/**
	 * Returns the canvas point that corresponds to surfaceView coordinates
	 * Result could be negative!
	 * @param sPos
	 * @return
	 */
	public PointF getCanvasPosition(PointF sPos) {
		return new PointF(getCanvasX(sPos.x), getCanvasY(sPos.y));
	}
	public Rect getCanvasRect() {// 0,0,w,h
		return new Rect(0, 0, getCanvasWidth(), getCanvasHeight());
	}
	public RectF getCanvasRectF() {
		return state.getCanvasRectF();
	}
	/**
	 * Takes a rect in surface coords and converts each edge to canvas coords.
	 */
	public RectF getCanvasRectF(RectF sRect) {
		return new RectF(getCanvasX(sRect.left), getCanvasY(sRect.top), getCanvasX(sRect.right), getCanvasY(sRect.bottom));
	}
	public RectF getCanvasSurfaceRectF() { // the surface bounds in canvas coords
		return state.getCanvasSurfaceRectF();
	}
	/**
	 * Return Matrix that maps canvas coords to surface coords
	 * Can be also used as surfaceToCanvasMatrix.invert()
	 * @return surface = canvas * scale + translate
	 */
	public Matrix getCanvasToSurfaceMatrix() {
		return applyCanvasToSurfaceMatrix(new Matrix());
	}
	public RectF getCanvasVisRectF() { // part of the canvas which is actually (partially) fit into the surface view
		return state.getCanvasVisRectF();
	}
	/**
	 * Clips a canvas rect to the visible canvas area.
	 */
	public RectF getCanvasVisRectF(RectF sRect) {
		return Geom.intersect(sRect, getCanvasVisRectF());
	}
	public int getCanvasWidth() {
		return state.canvasWidth;
	}
	public float getCanvasX(float sX) {
		return state.getCanvasX(sX);
	}
	public float getCanvasY(float sY) {
		return state.getCanvasY(sY);
	}
	/** Uses the stored surface size if the view has no size yet */
	public String getDebugInfo() {
		int w = surfaceView.getWidth();
		if(w == 0)
			w = state.surfaceWidth;
		int h = surfaceView.getHeight();
		if(h == 0)
			h = state.surfaceHeight;
		return String.format(Locale.ENGLISH, "(C=%dx%d S=%dx%d V=%.2f,%.2f@%.3f)", state.canvasWidth, state.canvasHeight, w, h, state.viewX, state.viewY, state.viewZoom);
	}
	/** Zoom fitting the canvas into the surface, at most 1 */
	public float getFitCanvasZoom() {
		// Throws through getSurfaceWidth or getSurfaceHeight while no surface size is known. E.g.
		// a 400x300 canvas on 800x600 would fit at 2 but is capped at 1.
		return Math.min(1, getZoomFit(getCanvasWidth(), getCanvasHeight(), getSurfaceWidth(), getSurfaceHeight()));
	}
	
	/** Per surface coords, NOT the canvas */
	public int getScreenPixelAt(int sX, int sY) {
		// The surfaceCanvas bitmap starts at the top-left of the visible canvas area on the
		// surface, so that offset is removed before lookup; positions outside the bitmap give 0.
		Rect sRect = getSurfaceVisRect();
		return shared.surfaceCanvas.getPixelAt(sX - sRect.left, sY - sRect.top, 0);
	}
	public Rect getSurfaceCanvasRect() {
		return Geom.round(getSurfaceCanvasRectF());
	}
	public RectF getSurfaceCanvasRectF() {
		return getSurfaceRectF(getCanvasRectF());
	}
	/**
	 * Same formula as State.getSurfaceCanvasX, but using the live surface width when the view has
	 * one.
	 */
	public int getSurfaceCanvasX() {
		return Math.round(getSurfaceWidth() / 2f - getViewX() * getViewZoom());
	}
	public int getSurfaceCanvasY() {
		return Math.round(getSurfaceHeight() / 2f - getViewY() * getViewZoom());
	}
	/** Will use state.surfaceHeight if surfaceView.getHeight() is not yet avail */
	public int getSurfaceHeight() {
		int h = surfaceView.getHeight();
		if(h == 0)
			h = state.surfaceHeight;
		// Before layout both the view height and the stored height are 0; callers then get an
		// exception instead of a zero-sized surface.
		if(h == 0)
			throw new IllegalArgumentException("Error: h=" + h);
		return h;
	}
	public float getSurfaceLength(float cL) {
		return state.viewZoom * cL;
	}
	public PointF getSurfacePointF(PointF sPos) {
		return new PointF(getSurfaceX(sPos.x), getSurfaceY(sPos.y));
	}
	public Rect getSurfaceRect() {
		return new Rect(0, 0, getSurfaceWidth(), getSurfaceHeight());
	}
	public Rect getSurfaceRect(Rect cRect) {
		return Geom.round(getSurfaceRectF(cRect));
	}
	public Rect getSurfaceRect(RectF cRect) {
		return Geom.round(getSurfaceRectF(cRect));
	}
	public RectF getSurfaceRectF(Rect cRect) {
		return new RectF(getSurfaceX(cRect.left), getSurfaceY(cRect.top), getSurfaceX(cRect.right), getSurfaceY(cRect.bottom));
	}
	public RectF getSurfaceRectF(RectF cRect) {
		return new RectF(getSurfaceX(cRect.left), getSurfaceY(cRect.top), getSurfaceX(cRect.right), getSurfaceY(cRect.bottom));
	}
	/**
	 * Rounded surface rect of the part of cRect that lies inside the visible canvas area.
	 */
	public Rect getSurfaceRenderRect(RectF cRect) {
		return Geom.round(getSurfaceRectF(getCanvasVisRectF(cRect)));
	}
	/**
	 * Return Matrix that maps surface coords to canvas coords
	 * Can be also used as canvasToSurfaceMatrix.invert()
	 * @return canvas = (surface - translate) / scale
	 * <br/>M = T(-surfaceCanvasX, -surfaceCanvasY) + S(1 / viewZoom, 1 / viewZoom)
	 */
	public Matrix getSurfaceToCanvasMatrix() {
		// Undoes the canvas-to-surface mapping by first subtracting the canvas origin, then
		// dividing by zoom. With origin -600 and zoom 2, surface x 400 becomes 500.
		Matrix m = new Matrix();
		m.postTranslate(-getSurfaceCanvasX(), -getSurfaceCanvasY());
		m.postScale(1f / state.viewZoom, 1f / state.viewZoom);
		return m;
	}
	public BESurfaceView getSurfaceView() {
		return this.surfaceView;
	}
	public Rect getSurfaceVisRect() {
		return Geom.round(getSurfaceRectF(getCanvasVisRectF()));
	}
	/**
	 * Clips a surface rect to the surface bounds.
	 */
	public RectF getSurfaceVisRectF(RectF sRect) {
		return Geom.intersect(sRect, new RectF(getSurfaceRect()));
	}
	/** Will use state.surfaceWidth if surfaceView.getWidth() is not yet avail */
	public int getSurfaceWidth() {
		int w = surfaceView.getWidth();
		if(w == 0)
			w = state.surfaceWidth;
		if(w == 0)
			throw new IllegalArgumentException("Error: w=" + w);
		return w;
	}
	/** Return absolute on surface */
	public float getSurfaceX(float cX) {
		// Inverse of getCanvasX: canvas x 500 at zoom 2 with origin -600 gives 2 * 500 - 600 =
		// 400.
		return getViewZoom() * cX + getSurfaceCanvasX();
	}
	/** Return absolute on surface */
	public float getSurfaceY(float cY) {
		return getViewZoom() * cY + getSurfaceCanvasY();
	}
	/** Canvas x shown at the center of the surface */
	public float getViewX() {
		return state.viewX;
	}
	/** Canvas y shown at the center of the surface */
	public float getViewY() {
		return state.viewY;
	}
	public float getViewZoom() {
		return state.viewZoom;
	}
	public void initDrawables() {
		// Creates or resizes the surface bitmap to the current surface size; setBitmap recycles an
		// old bitmap of another size.
		shared.surface.ensureBitmapSize(getSurfaceWidth(), getSurfaceHeight());
	}
	public void postInvalidateSurface() {
		if(surfaceView != null)
			surfaceView.postInvalidate();
	}
	public void rebuild(Context context) {
		// The anonymous view forwards drawing and size events to this painter; its
		// drawing-available and size callbacks check recycled, so a recycled painter ignores late
		// events.
		surfaceView = new BESurfaceView(context, null, doc) {
			@Override protected void onDraw(Canvas canvas) {
				if(!BEPainter.this.shared.surfaceDrawn)
					canvas.drawColor(AH.getColorFromThemeAttr(doc.frag.activity, BEPainter.this.editorBackgroundColorRes));
				// Merges the queued requests into one refresh. A DRAFT type is used only when it
				// is the first seen, any other type replaces the current one, and the last
				// request's tool state wins. E.g. DRAFT, FULL, DRAFT gives FULL, while DRAFT,
				// DRAFT gives DRAFT.
				if(doc.redrawRequests != null && doc.redrawRequests.size() > 0) {
					// refresh with accumulated refresh requests
					BELayer.RenderType refreshRequestRT = null;
					Tool.State toolState = null;
					for(BEDocument.DrawArgs req: doc.redrawRequests) {
						toolState = req.toolState;
						if(refreshRequestRT == null || req.type != BELayer.RenderType.DRAFT)
							// a draft request does not replace an earlier request
							refreshRequestRT = req.type;
					}
					doc.redrawRequests.clear();
					doc._aggregateRefresh(refreshRequestRT, toolState);
				}
			};
			@Override public void onDrawingAvailable() {
				// Queued runnables run in insertion order and the queue is cleared afterwards, so
				// each runs once.
				if(!BEPainter.this.recycled) {
					if(BEPainter.this.onDrawingAvailable != null)
						BEPainter.this.onDrawingAvailable.call();
					if(BEPainter.this.runOnceDrawingAvailable != null) {
						for(Runnable r: BEPainter.this.runOnceDrawingAvailable)
							r.run();
						BEPainter.this.runOnceDrawingAvailable.clear();
					}
				}
			};
			@Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
				// Resetting surfaceDrawn makes onDraw paint the background again until
				// updateSurface posts a new frame.
				BEPainter.this.shared.surfaceDrawn = false;
				super.onSizeChanged(w, h, oldw, oldh);
				if(!BEPainter.this.recycled) {
					BEPainter.this._updateSurfaceSize(w, h);
					BEPainter.this.onSizeChanged.call(w, h, oldw, oldh);
				}
			}
		};
		
		// The fragment receives the view before its holder is read, and the stored surface size is
		// seeded from the view, which may still report 0 before layout.
		doc.frag.onBuildSurfaceView(surfaceView);
		
		// set uninitialized sizes
		_updateSurfaceSize(surfaceView.getWidth(), surfaceView.getHeight());
		
		surfaceHolder = surfaceView.getHolder();
	}
	public void recycle() {
		// The recycled flag is set first, so view callbacks that arrive later are ignored; clean()
		// runs before shared is nulled because it needs the shared drawables.
		this.recycled = true;
		this.clean();
		this.doc = null;
		this.surfaceView = null;
		this.surfaceHolder = null;
		this.state = null;
		this.onceRendering = null;
		this.onSizeChanged = null;
		this.onDrawingAvailable = null;
		if(this.runOnceDrawingAvailable != null) {
			this.runOnceDrawingAvailable.clear();
			this.runOnceDrawingAvailable = null;
		}
		if(this.shared != null) {
			this.shared.recycle();
			this.shared = null;
		}
	}
	/**
	 * Render of entire canvas from layers
	 * @return
	 * @throws IOException 
	 */
	public BufferedImage renderCanvasOptimized() throws IOException {
		// Composes all layers at full resolution. If layer 0 exactly covers the canvas it becomes
		// the base, and when it is the only layer, its getBitmap result is returned with no
		// composition.
		BufferedImage result;
		BELayer bgLayer = null;
		if(doc.getLayers().size() > 0) {
			BELayer l0 = doc.getLayers().get(0);
			if(l0.getX() == 0 && l0.getY() == 0 && l0.getWidth() == getCanvasWidth() && l0.getHeight() == getCanvasHeight())
				bgLayer = l0;
		}
		if(bgLayer != null && doc.getLayers().size() == 1)
			result = bgLayer.getBitmap();
		else {
			int i = 0;
			if(bgLayer != null) {
				result = new BufferedImage(bgLayer.getBitmap(), doc.worker);
				i = 1;
			} else {
				// Without a full-size base, the result starts as a new canvas-sized image filled
				// by fillRect, and every layer from index 0 is composed on top of it.
				result = new BufferedImage(getCanvasWidth(), getCanvasHeight(), doc.worker);
				result.fillRect(0, 0, 0, getCanvasWidth(), getCanvasHeight());
			}
			// Layers are drawn from index i upward, so later layers sit above earlier ones, each
			// at its own offset with its overlay mode and alpha. A layer whose rect intersection
			// with the canvas is null is skipped.
			for(; i < doc.getLayers().size(); ++i) {
				BELayer layer = doc.getLayers().get(i);
				Rectangle sCanvasRect = new Rectangle(0, 0, getCanvasWidth(), getCanvasHeight());
				Rectangle lCanvasRect = new Rectangle(layer.getX(), layer.getY(), layer.getWidth(), layer.getHeight());
				lCanvasRect = lCanvasRect.intersection(sCanvasRect);
				if(lCanvasRect != null)
					result.drawImage(layer.getBitmap(), layer.getX(), layer.getY(), BEDocument.getOverlayComposite(layer.getOverlay(), layer.getAlpha(), doc.worker));
			}
		}
		return result;
	}

	/**
	 * Renders the visible part of a layer; draft renders reuse the last rendering, zoomed, when available
	 * @param layer
	 * @param cVisOrigRectF canvas rect to render, cropped as set in opts
	 * @param opts
	 * @return null if nothing of the layer is visible
	 */
	public FilterableRendering renderLayer(BELayer layer, RectF cVisOrigRectF, RenderOpts opts) {
		// The requested rect is cropped per opts and intersected with the layer. A layer with no
		// area inside it, or one whose surface rect rounds to an empty rect, yields null; e.g. at
		// zoom 0.1 a 3-pixel-wide layer is only 0.3 surface pixels wide.
		RectF cCropVisOrigRectF = opts.getFilteredRect(this, cVisOrigRectF);
		RectF cVisLayerRectF = cCropVisOrigRectF != null ? Geom.intersect(layer.getCanvasRectF(), cCropVisOrigRectF) : layer.getCanvasRectF();
		if(Geom.area(cVisLayerRectF) == 0) // too small to show on surface
			return null;

		Rect sVisLayerRect = Geom.round(getSurfaceRectF(cVisLayerRectF));
		if(Geom.area(sVisLayerRect) == 0) // too small to show on surface
			return null;

		// On the draft path, the visible part of the last rendering is rescaled to the current
		// zoom instead of being rendered again. rendering.rect is layer-relative, so it is first
		// converted to canvas coords, and srcRect is in the old bitmap's pixels. E.g. a last
		// render at zoom 0.5 over layer rect (0,0,400,300), now visible from x 100, gives srcRect
		// (50,0,200,150).
		if(opts.type == BELayer.RenderType.DRAFT && layer.isLastRenderingAvailable()) {
			// zoom the part of the last rendering which is still visible
			Rendering lastRendering = layer.getLastRendering();
			RectF cLastRect = layer.getCanvasRectF(lastRendering.rect);
			RectF cVisLastRect = Geom.intersect(cLastRect, cVisLayerRectF);
			Rect sVisLastRect = getSurfaceRenderRect(cVisLastRect);
			Rect srcRect = Geom.scaleRounded(Geom.relative(cVisLastRect, cLastRect), lastRendering.zoom);
			if(Geom.area(srcRect) > 0 && Geom.area(sVisLastRect) > 0) {
				LogBitmap lastBmp = lastRendering.getBitmap();
				Size sSize = new Size(sVisLastRect);
				LogBitmap zoomBmp;
				try {
					// A zero or negative size throws here; the error is reported with all inputs
					// and rethrown.
					zoomBmp = LogBitmap.createBitmap(sSize.width, sSize.height, Bitmap.Config.ARGB_8888);
				} catch(IllegalArgumentException iae) {
					BEA.sendDebugEvent("BEPainter.renderLayer() LogBitmap.createBitmap() wrong size", "iae=" + ErrorDescriptor.getExceptionInfo(iae) + ", sSize=" + sSize + ", sVisLastRect=" + sVisLastRect + ", srcRect=" + srcRect + ", sVisLastRect=" + sVisLastRect + ", cVisLastRect=" + cVisLastRect + ", cLastRect=" + cLastRect + ", cVisLayer=" + cVisLayerRectF + ", lastRendering.zoom=" + (lastRendering != null ? (Object) lastRendering.zoom : "?") + ", lastRendering.rect=" + (lastRendering != null ? (Object) lastRendering.rect : "?") + ", getDebugInfo()=" + getDebugInfo());
					throw iae;
				}
				Canvas zoomCanvas = LogBitmap.createCanvas(zoomBmp, doc.id + ".Pz");
				if(!lastBmp.isRecycled()) {
					Rect dstRect = new Rect(0, 0, sSize.width, sSize.height);
					try {
						zoomCanvas.drawBitmap(LogBitmap.getBitmap(lastBmp), srcRect, dstRect, Tool.EMPTY_PAINT);
					} catch(NullPointerException npe) {
						Bitmap lastBitmap = LogBitmap.getBitmap(lastBmp);
						BEA.sendDebugEvent("BEPainter.renderLayer() zoomCanvas.drawBitmap() NullPointerException", "npe=" + ErrorDescriptor.getExceptionInfo(npe) + ", lastBmp=" + (lastBmp != null ? (Object) lastBmp : "?") + ", lastBmp.size=" + (lastBmp != null && lastBitmap != null ? lastBmp.getWidth() + "x" + lastBmp.getHeight() : "?") + ", lastBmp.__recycleTrace=" + (LogBitmap.recordRecycleTrace ? (Object) lastBmp.__recycleTrace : "-") + ", LogBitmap.getBitmap(lastBmp)=" + lastBitmap + ", srcRect=" + srcRect + ", dstRect=" + dstRect);
						LogBitmap.recordRecycleTrace = true;
					}
					// The returned rect is relative to the layer, the form renderings use for
					// rect, so a later draft can rescale this result again.
					RectF cRelLastRect = Geom.relative(cVisLastRect, layer.getCanvasRectF());
					return new FilterableRendering(doc).setRender(zoomBmp, cRelLastRect, getViewZoom(), layer);
				} else
					zoomBmp.recycle();
			}
		}

		// Full render: the visible rect is shifted into layer coords and rendered at the current
		// zoom into a bitmap the size of its surface rect. This path also runs when a draft has no
		// usable last rendering.
		return layer.render(Geom.offset(cVisLayerRectF, -layer.getX(), -layer.getY()), getViewZoom(), new Size(sVisLayerRect), opts.type, this.state);
	}

	/**
	 * Renders the visible layers within the specified canvas rect into a bitmap of the specified surface size
	 * @param layers
	 * @param cRF
	 * @param sRSize
	 * @param opts
	 * @return null if the size is empty
	 */
	public LogBitmap renderLayers(Iterable<BELayer> layers, RectF cRF, Size sRSize, RenderOpts opts) {
		LogBitmap result;

		// An empty target size returns null without touching opts.reusableBitmap.
		if(sRSize.isEmpty()) {
			result = null;
		} else {
			RectF cCropRF = opts.getFilteredRect(this, cRF);

			// The reusable bitmap is taken only when it is live and exactly the target size; it is
			// erased to transparent because layers are blended onto it.
			if(opts.reusableBitmap != null && !opts.reusableBitmap.isRecycled() && opts.reusableBitmap.getWidth() == sRSize.width && opts.reusableBitmap.getHeight() == sRSize.height) {
				opts.reusableBitmap.eraseColor(Color.TRANSPARENT);
				result = opts.reusableBitmap;
			} else
				result = LogBitmap.createBitmap(sRSize.width, sRSize.height, Bitmap.Config.ARGB_8888);
			Canvas selectedLayerCanvas = LogBitmap.createCanvas(result);
			if(layers != null) {
				// One Paint serves all layers, so the xfermode is set for every layer, to null for
				// overlay 0, which clears the previous layer's mode.
				Paint p = new Paint();
				p.setFilterBitmap(true);
				for(BELayer layer: layers) {
					if(layer.isVisible()) {
						FilterableRendering rendering = renderLayer(layer, cCropRF, opts);
						if(rendering != null) {
							PorterDuffXfermode mode = null;
							if(layer.getOverlay() != 0)
								mode = new PorterDuffXfermode(BEDocument.getOverlayMode(layer.getOverlay()));
							p.setXfermode(mode);
							// Layer alpha is a 0..1 fraction; 0.5 becomes 127 after truncation.
							p.setAlpha((int) (layer.getAlpha() * 255f));

							RectF cLayerCropRect = opts.getFilteredRect(this, layer.getCanvasRectF());

							// Both rects are taken relative to the cropped area, whose top-left is
							// the bitmap origin, then scaled by zoom into bitmap pixels.
							// sCanvasRect is where the layer may appear, and sLayerBmpRect is
							// where the rendered bitmap lies; e.g. at zoom 2 a layer starting 10
							// canvas units right of the crop origin lands at x 20.
							RectF cCropLRelativeRect = Geom.relative(cLayerCropRect, cCropRF);
							RectF cLayerBmpRelativeRect = Geom.relative(layer.getCanvasRectF(rendering.rect), cCropRF);

							Rect sCanvasRect = Geom.scaleRounded(cCropLRelativeRect, getViewZoom()); // the limits where drawing is done to the canvas
							Rect sLayerBmpRect = Geom.scaleRounded(cLayerBmpRelativeRect, getViewZoom()); // the actual bitmap position

							// The tiny preview is updated only from a live rendering whose rounded
							// rect contains layer.getRect().
							if(rendering.isAvailable() && Geom.round(rendering.rect).contains(layer.getRect())) {
								layer.tryUpdateTinyPreview(rendering.getBitmap());
							}
							// Draft renders may cover only part of the layer, so the rest of its
							// area is filled from the tiny preview before the rendering is drawn
							// on top.
							if(opts.type == BELayer.RenderType.DRAFT) {
								RectF temp = Geom.relative(cLayerCropRect, layer.getCanvasRectF());
								_fillMissing(selectedLayerCanvas, sCanvasRect, sLayerBmpRect, layer, temp);
							}
							if(rendering.isAvailable())
								selectedLayerCanvas.drawBitmap(LogBitmap.getBitmap(rendering.getBitmap()), sLayerBmpRect.left, sLayerBmpRect.top, p);
						}
					}
				}
			}
		}
		
		return result;
	}
	/**
	 * The bitmap size is the surface rect of cRF, and the default options crop to both canvas and
	 * surface.
	 */
	public LogBitmap renderVisLayers(Iterable<BELayer> layers, RectF cRF, BELayer.RenderType rt) {
		Size sRSize = new Size(this.getSurfaceRect(cRF));
		RenderOpts opts = new RenderOpts(rt);
		return renderLayers(layers, cRF, sRSize, opts);
	}
	public LogBitmap renderVisLayers(Iterable<BELayer> layers, BELayer.RenderType rt) {
		return renderVisLayers(layers, getCanvasVisRectF(), rt);
	}
	/**
	 * Run the specified Runnable now if drawing is available, otherwise once when it becomes available
	 */
	public void runOnceDrawingAvailable(Runnable r) {
		// When drawing is already available, the runnable runs synchronously on the calling
		// thread.
		if(surfaceView.drawingAvailable)
			r.run();
		else {
			if(runOnceDrawingAvailable == null)
				runOnceDrawingAvailable = new ArrayList<Runnable>();
			runOnceDrawingAvailable.add(r);
		}
	}
	public void scrollCanvasBy(float dx, float dy) {
		// Subtracts the delta, so dragging the content right moves the view point left, and clamps
		// so the view point stays on the canvas; e.g. viewX 10 dragged by 30 gives 0.
		state.viewX = Num.clamp(state.viewX - dx, 0, state.canvasWidth);
		state.viewY = Num.clamp(state.viewY - dy, 0, state.canvasHeight);
	}
	public void scrollSurfaceBy(float dx, float dy) {
		// Converts surface pixels into canvas units: at zoom 2, a 100px drag scrolls 50 canvas
		// units.
		scrollCanvasBy(dx / state.viewZoom, dy / state.viewZoom);
	}
	/**
	 * Changes only the size; the view point is kept as it was.
	 */
	public void setCanvasSize(int w, int h) {
		state.canvasWidth = w;
		state.canvasHeight = h;
	}
	public void setCanvasSize(int newW, int newH, boolean alignCenter) {
		// Shifts the view by half the size change on each axis, so the view keeps its offset from
		// the canvas center; e.g. widening 1000 to 1200 moves viewX from 500 to 600, the new
		// center.
		if(alignCenter) {
			state.viewX += (float) newW / 2 - (float) state.canvasWidth / 2;
			state.viewY += (float) newH / 2 - (float) state.canvasHeight / 2;
		}
		state.canvasWidth = newW;
		state.canvasHeight = newH;
	}
	public void setView(float viewX, float viewY) {
		state.viewX = viewX;
		state.viewY = viewY;
	}
	/**
	 * Stored as given, without clamping; getCanvasX and the surface-to-canvas matrix divide by it.
	 */
	public void setViewZoom(float newZoom) {
		state.viewZoom = newZoom;
	}
	protected void updateSurface() {
		// Posts the finished surface bitmap to the holder; this is skipped while another post
		// holds the canvas or before the surface bitmap exists.
		if(!shared.surfaceIsLocked && shared.surface.bmp != null) {
			Canvas surface = null;
			try {
				surface = surfaceHolder.lockCanvas();
				if(surface != null) {
					// Set while the surface canvas is locked so drawSurface skips drawing; cleared
					// once unlocking has been attempted.
					shared.surfaceIsLocked = true;
					shared.surfaceDrawn = true;
					surface.drawBitmap(LogBitmap.getBitmap(shared.surface.bmp), 0, 0, shared.surface.paint);
					surfaceView.postInvalidate();
				}
			} catch(Throwable t) {
				// Errors while drawing go to the document's error handler instead of propagating.
				doc.handleProcessError(t);
			} finally {
				if(surface != null)
					try {
						// Exceptions from unlocking are swallowed, and the lock flag is cleared in
						// every case, so later frames are not blocked.
						surfaceHolder.unlockCanvasAndPost(surface);
					} catch(Throwable t) {
					} finally {
						shared.surfaceIsLocked = false;
					}
			}
		}
	}
}
