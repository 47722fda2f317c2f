/*
 * Holds one layer of a bitmap document: its image, position, size, visibility, alpha and overlay
 * live in a State snapshot that setState can replace as a whole. render() produces a zoomed view
 * of any canvas rectangle. It either rescales the source image (_renderFull) or reuses the
 * previous result and fills only the strips newly exposed around it (_renderFastPadding). Both
 * paths store their output through setLastRendering in the shared lastRendering object. Bitmap,
 * visibility and deletion changes go through _setBitmap and updateThumb, which drop cached
 * renderings and previews and post list-item updates to the main thread through doc. A small
 * preview is cached in two forms, tinyPreviewBmp and tinyPreviewBI, and clearTinyPreview clears
 * both together.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BELayer {

    public ListItem listItem;
    public BEDocument doc;
    protected boolean deleted = false;
    protected boolean selected = false;
    /**
     * Static counter shared by all layers; each construction takes its current value as layerId
     * and then increments it, so ids rise in creation order.
     */
    public static int nextLayerId = 0;
    public int layerId = nextLayerId++;
    public State state;
    /**
     * Set to SRC mode in init, so pasted pixels, including transparent ones, replace the buffer
     * contents instead of blending over them.
     */
    Paint drawMissingPaint = new Paint();
    /**
     * Given in dp; getTinyPreviewMaxAreaPx converts both to pixels and multiplies them into an
     * area limit.
     */
    public static final int TINY_PREVIEW_MAX_AREA_WIDTH = 100;
    public static final int TINY_PREVIEW_MAX_AREA_HEIGHT = 100;

    /** text layer marker
     * NULL is image layer
     */
    public TextProp textProp = null;

    public boolean is9patch = false;

    /**
     * Snapshot of everything BELayer reads through its state field; swapping the object via
     * setState switches image, placement and appearance at once.
     */
    public static class State {
        protected BufferedImage bmp;
        /**
         * Assigned from the shared counter on every construction, clones included, so a clone
         * never keeps its source's id.
         */
        public int stateId = nextStateId++;
        protected String name = "";
        public int x=0, y=0;
        protected int width = 0;
        protected int height = 0;
        protected boolean visible = true;
        public float alpha = 1;
        public int overlay = 0;

        @Override
        public State clone() {
            State ret = new State();
            ret.bmp = bmp;
            ret.name = name;
            ret.visible = visible;
            ret.x = x;
            ret.y = y;
            ret.width = width;
            ret.height = height;
            ret.alpha = alpha;
            ret.overlay = overlay;
            return ret;
        }

        /**
         * Releases the image and drops the reference; an IOException from recycle is ignored and
         * the reference is still cleared.
         */
        public void recycle() {
            if (bmp != null) {
                try {
                    bmp.recycle();
                } catch (IOException ignore) { }
                bmp = null;
            }
        }

        public static int nextStateId = 0;

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            // Lists only attributes that differ from defaults, e.g. "{LayerState id=3 10,20 100x50
            // invisible}" for a hidden, fully opaque layer.
            StringBuilder lb = new StringBuilder();
            if (! visible)
                lb.append(" invisible");
            if (alpha != 1)
                lb.append(" alpha=" + alpha);
            if (overlay != Color.TRANSPARENT)
                lb.append(" overlay=" + overlay);

            return String.format("{LayerState id=%d %d,%d %dx%d%s}", stateId, x, y, width, height, lb);
        }
    }

    public BELayer(BufferedImage bmp, BEDocument doc) {
        init(0, 0, 1, 0, null, bmp, doc);
    }

    public BELayer(int x, int y, BufferedImage bmp, BEDocument doc) {
        init(x, y, 1, 0, null, bmp, doc);
    }

    public BELayer(int x, int y, float alpha, int overlay, String name, BufferedImage bmp, BEDocument doc) {
        init(x, y, alpha, overlay, name, bmp, doc);
    }

    /**
     * Shared by all constructors; doc must be assigned before setState because setState calls
     * updateThumb, which reads doc.frag.
     */
    protected void init(int x, int y, float alpha, int overlay, String name, BufferedImage bmp, BEDocument doc) {
        if (bmp == null)
            throw new IllegalArgumentException("Layer can not be created from null bitmap");

        // SRC makes strips drawn by _fillMissingRect overwrite the black fill in
        // _renderFastPadding rather than composite over it.
        drawMissingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        lastRendering = new BEPainter.FilterableRendering(doc);

        this.doc = doc;
        State state = new State();
        state.x = x;
        state.y = y;
        state.alpha = alpha;
        state.overlay = overlay;
        state.name = name;
        state.bmp = bmp;
        state.width = bmp.getWidth();
        state.height = bmp.getHeight();

        // With no previous state, setState skips _setBitmap and only refreshes the thumb, which is
        // why width and height are filled in above.
        setState(state);

    }

    public void clearTinyPreview() {
        if (tinyPreviewBmp != null) {
            tinyPreviewBmp.recycle();
            tinyPreviewBmp = null;
        }
        if (tinyPreviewBI != null) {
            try {
                tinyPreviewBI.recycle();
            } catch (IOException ignore) { }
            tinyPreviewBI = null;
        }
    }

    /**
     * Layer-to-canvas mapping is a pure translation by the layer position; pre-translating shifts
     * points before any transform already held in m.
     */
    public Matrix applyLayerToCanvasMatrix(Matrix m) {
        m.preTranslate(state.x, state.y);
        return m;
    }

    public Matrix getLayerToCanvasMatrix() {
        return applyLayerToCanvasMatrix(new Matrix());
    }

    public RectF getBounds() {
        return new RectF(0, 0, state.width, state.height);
    }

    /**
     * Right and bottom are inclusive here (minus 1), unlike getCanvasRectF: a 100x50 layer at
     * 10,20 gives 10,20,109,69 here versus 10,20,110,70 there.
     */
    public RectF getCanvasBounds() {
        return new RectF(state.x, state.y, state.x + state.width - 1, state.y + state.height - 1);
    }

    public RectF getCanvasRectF() {
        return new RectF(state.x, state.y, getRight(), getBottom());
    }

    public Rect getCanvasRect() {
        return new Rect(state.x, state.y, getRight(), getBottom());
    }

    public Rect getRect() {
        return new Rect(0, 0, state.width, state.height);
    }

    public PointF getCenter() {
        return new PointF(state.x + state.width / 2f, state.y + state.height / 2f);
    }

    public RectF getScreenBounds() {
        // Passes the inclusive canvas bounds to the painter for conversion to surface coordinates.
        return doc.getPainter().getSurfaceRectF(getCanvasBounds());
    }

    public RectF getCanvasRectF(RectF rect) {
        return Geom.offset(rect, getX(), getY());
    }

    public Rect getCanvasRect(Rect rect) {
        return Geom.offset(rect, getX(), getY());
    }

    public ListItem getThumbItem() {
        // Item is created once, lazily, tagged with this layer; click and long click both toggle
        // selection through the fragment.
        if (listItem == null) {
            listItem = new ListItem(doc.frag.ct);
            listItem.setBackgroundResource(doc.frag.getThemeAttr(R.attr.selectableItemBackground));
            listItem.setText(getName());
            listItem.setTag(this);
            listItem.setSelected(false);
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doc.frag.toggleLayerSelect(BELayer.this);
                }
            });
            listItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    doc.frag.toggleLayerSelect(BELayer.this);
                    return true;
                }
            });
        }

        return listItem;
    }

    public int getBufferX() {
        // Canvas position of the last rendering, truncated to int; 0 when no rendering is
        // available, as is the zoom below.
        return lastRendering.isAvailable() ? (int) lastRendering.rect.left : 0;
    }

    public int getBufferY() {
        return lastRendering.isAvailable() ? (int) lastRendering.rect.top : 0;
    }

    public float getBufferZoom() {
        return lastRendering.isAvailable() ? lastRendering.zoom : 0;
    }

    public float getAlpha() {
        return state.alpha;
    }

    public void setAlpha(float alpha) {
        this.state.alpha = alpha;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean value) {
        // Deleting drops the cached rendering and calls tryUseVM on the image buffer; both
        // directions refresh the thumb, which for a deleted layer rebuilds the list.
        if (value != deleted) {
            deleted = value;

            if (deleted) {
                recycleBuffers();
                tryUseVM();
            }

            updateThumb();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean value) {
        if (value != selected) {
            selected = value;

            // Only the list-item update is posted to the main thread; the flag itself changes
            // immediately on the calling thread.
            doc.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listItem != null)
                        listItem.setSelected(value);
                }
            });
        }
    }

    public BufferedImage getBitmap() {
        return state.bmp;
    }

    public void setBitmap(BufferedImage bmp) {
        _setBitmap(bmp);
    }

    public BufferedImage getBitmap(boolean duplicate) throws IOException {
        BufferedImage bmp;
        if (duplicate) {
            // onEndProgress is in finally so the progress started here is always closed, even when
            // the copy throws.
            try {
                doc.worker.onStartProgress("Duplicating original layer", -1);
                bmp = new BufferedImage(state.bmp, doc.worker);
            } finally {
                doc.worker.onEndProgress("Duplicating original layer");
            }
        } else
            bmp = this.state.bmp;
        return bmp;
    }

    protected void _setBitmap(BufferedImage bmp) {
        if (bmp == null) {
            throw new IllegalArgumentException("can not set Null bitmap");
        }

        // Width and height are re-read from the new image, then cached rendering and previews are
        // dropped because they show the old pixels.
        this.state.bmp = bmp;
        state.width = state.bmp.getWidth();
        state.height = state.bmp.getHeight();
        recycleBuffers();
        clearTinyPreview();
        updateThumb();
        doc.frag.onTabOrDocumentLayerStateOrSelectionChanged(false);
    }

    public LogBitmap getPreviewBitmap() throws IOException {
        // With no cached rendering, the whole source image is stored as the rendering at zoom 1
        // and returned.
        if (lastRendering.getBitmap() == null) {
            setLastRendering(state.bmp.getBitmap(), new RectF(0, 0, state.bmp.getWidth(), state.bmp.getHeight()), 1);

        }
        return lastRendering.getBitmap();
    }

    public void setVisibility(boolean value) {
        if (value != state.visible) {
            state.visible = value;
            updateThumb();
        }
    }

    public boolean isVisible() {
        return state.visible;
    }

    public int getRight() {
        return state.x + state.width;
    }

    public int getBottom() {
        return state.y + state.height;
    }

    public int getOverlay() {
        return state.overlay;
    }

    public void setOverlay(int overlay) {
        this.state.overlay = overlay;
    }

    public String getName() {
        return state.name;
    }

    public void setName(String value) {
        this.state.name = value;
        // The name is set at once; the thumb text follows on the main thread, where getThumbItem
        // may create the item.
        doc.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                getThumbItem().setText(state.name);
            }
        });
    }

    public int getX() {
        return state.x;
    }

    public void setX(int x) {
        this.state.x = x;
    }

    public int getY() {
        return state.y;
    }

    public void setY(int y) {
        this.state.y = y;
    }

    public int getWidth() {
        return state.width;
    }

    public int getHeight() {
        return state.height;
    }

    protected void _fillMissingRect(Canvas c, RectF canvasRect, float zoom, int bufferX, int bufferY, int bufferWidth, int bufferHeight) throws IOException {
        // Scales the canvasRect region of the source by zoom into a bufferWidth x bufferHeight
        // image, draws it with SRC at bufferX,bufferY, then recycles the temporary image.
        BufferedImage scaledBmp = getBitmap().scaleForced(canvasRect.left, canvasRect.top, canvasRect.width(), canvasRect.height(), zoom, zoom, bufferWidth, bufferHeight);
        c.drawBitmap(LogBitmap.getBitmap(scaledBmp.getBitmap()), bufferX, bufferY, drawMissingPaint);
        scaledBmp.recycle();
    }

    protected void _renderFastPadding(RectF canvasRect, float zoom, Size bufferSize) throws IOException {
        // Builds a fresh buffer, pastes the previous unfiltered rendering where its rect falls
        // inside canvasRect, then renders only the uncovered strips; left and right strips span
        // full height, top and bottom only the old rendering's width.
        LogBitmap buffer = LogBitmap.createBitmap(bufferSize.width, bufferSize.height, Bitmap.Config.ARGB_8888);
        try {
            Canvas bufferC = LogBitmap.createCanvas(buffer);

            RectF renderedRect = lastRendering.rect;
            Rect r1 = Geom.floor(canvasRect);
            Rect r2 = Geom.floor(renderedRect);

            // Old rendering's offset in the new buffer: canvasRect.left 100, rendered.left 110,
            // zoom 2 pastes it at x 20.
            int left = Math.round((renderedRect.left - canvasRect.left) * zoom),
                    top = Math.round((renderedRect.top - canvasRect.top) * zoom);

            // paste original rectangle (could be transparent)
            bufferC.drawColor(Color.BLACK);
            bufferC.drawBitmap(LogBitmap.getBitmap(lastRendering.getUnfilteredBitmap()), left, top, drawMissingPaint);

            // Horizontal buffer offset of the old rendering's left edge; it serves as the x
            // position of the top and bottom strips.
            int buffer_y1 = (int) Math.floor((renderedRect.left - canvasRect.left) * zoom);

            // left strip
            if (zoom > 1 ? canvasRect.left < renderedRect.left : r1.left < r2.left) {
                // Reached when the view extends left of the old rendering; at zoom 1 or below,
                // floored integer edges are compared, so a shift under one pixel that crosses no
                // integer boundary adds no strip. The width is rounded up so it covers partial
                // pixels.
                int buffer_x1 = (int) Math.ceil((renderedRect.left - canvasRect.left) * zoom);

                _fillMissingRect(bufferC, new RectF(
                        canvasRect.left, canvasRect.top,
                        renderedRect.left, canvasRect.bottom
                ), zoom, 0, 0, buffer_x1, (int) Math.ceil(canvasRect.height() * zoom));
            }

            // right strip
            if (zoom > 1 ? canvasRect.right > renderedRect.right : r1.right > r2.right) {
                // Drawn flush with the buffer's right edge: buffer width 800, zoom 2,
                // canvasRect.right 410 and rendered.right 400 give a 20-pixel strip at x 780.
                int buffer_x1 = (int) Math.ceil((canvasRect.right - renderedRect.right) * zoom);

                _fillMissingRect(bufferC, new RectF(
                        renderedRect.right, canvasRect.top,
                        canvasRect.right, canvasRect.bottom
                ), zoom, bufferSize.width - buffer_x1, 0, buffer_x1, (int) Math.ceil(canvasRect.height() * zoom));
            }

            // top strip
            if (zoom > 1 ? canvasRect.top < renderedRect.top : r1.top < r2.top) {
                // Only spans the old rendering's width; the corner areas are already covered by
                // the full-height left and right strips.
                int buffer_width = (int) Math.ceil(renderedRect.width() * zoom);
                int buffer_height = (int) Math.ceil((renderedRect.top - canvasRect.top) * zoom);

                _fillMissingRect(bufferC, new RectF(
                        renderedRect.left, canvasRect.top,
                        renderedRect.right, renderedRect.top
                ), zoom, buffer_y1, 0, buffer_width, buffer_height);
            }

            // bottom strip
            if (zoom > 1 ? canvasRect.bottom > renderedRect.bottom : r1.bottom > r2.bottom) {
                int buffer_width = (int) Math.ceil(renderedRect.width() * zoom);
                // Placed at bufferSize.height minus its own height so it ends at the buffer's
                // bottom edge.
                int buffer_height = (int) Math.ceil((canvasRect.bottom - renderedRect.bottom) * zoom);

                _fillMissingRect(bufferC, new RectF(
                        renderedRect.left, renderedRect.bottom,
                        renderedRect.right, canvasRect.bottom
                ), zoom, buffer_y1, bufferSize.height - buffer_height, buffer_width, buffer_height);
            }


            // Stores a copy because the working buffer is recycled in the finally block below.
            setLastRendering(buffer.copy(Bitmap.Config.ARGB_8888, true), canvasRect, zoom);
        } finally {
            buffer.recycle();
        }
    }

    /**
     * Rescales the lRect region of the whole source image into bufferSize; an IOException is
     * rethrown unchecked.
     */
    protected void _renderFull(RectF lRect, float zoom, Size bufferSize) {
        try {
            BufferedImage scaledBmp = getBitmap().scaleForced(lRect.left, lRect.top, lRect.width(), lRect.height(), zoom, zoom, bufferSize.width, bufferSize.height);

            setLastRendering(scaledBmp.getBitmap(), lRect, zoom);
            scaledBmp.recycle();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passed to render: FULL enters the re-render branch even when rect and zoom are unchanged,
     * while DRAFT does nothing when only the rect changed.
     */
    public static enum RenderType {
        FULL,
        FAST,
        DRAFT
    }

    /**
     * Returns the shared lastRendering. With no rendering or a new zoom it rescales fully. When
     * only the rect changed or FULL was asked, non-DRAFT calls pad the old result and fall back to
     * a full rescale on any Throwable. A FULL call with unchanged rect and zoom also pads,
     * re-pasting the old pixels with no strips.
     */
    public BEPainter.FilterableRendering render(RectF lRect, float zoom, Size bufferSize, RenderType renderType, final BEPainter.State painterState) {
        if (bufferSize.isEmpty())
            throw new IllegalArgumentException("Invalid sSize");
        if (lRect.width() <= 0 || lRect.height() <= 0)
            throw new IllegalArgumentException("Invalid lRect");
        if (zoom <= 0)
            throw new IllegalArgumentException("Invalid zoom");

        boolean newRendering = !lastRendering.isAvailable();
        // Compares the requested rect with the last rendered one.
        boolean sizeChange = !Geom.equal(lRect, lastRendering.rect);
        boolean zoomChange = zoom != lastRendering.zoom;

        if ( newRendering ||
                renderType == RenderType.FULL ||
                sizeChange ||
                zoomChange
        ) {
            if (newRendering || zoomChange) {
                _renderFull(lRect, zoom, bufferSize);
            } else {
                if (renderType != RenderType.DRAFT) {
                    try {
                        _renderFastPadding(lRect, zoom, bufferSize);
                    } catch (Throwable ex) {
                        _renderFull(lRect, zoom, bufferSize);
                    }
                }
            }
        }

        // The painter state is attached on every call, including calls that re-rendered nothing.
        lastRendering.painterState = painterState;
        lastRendering.__debugState("AFTER getRenderedBitmap()");
        return lastRendering;
    }

    public void applyFilter(BufferedImageOp f) throws IOException {
        // The filter's returned image becomes the layer bitmap through _setBitmap, which clears
        // caches and refreshes the thumb.
        _setBitmap(f.filter(state.bmp, null));
    }

    public void recycleBuffers() {
        try {
            // IOException from clearing is ignored; the cached rendering is dropped either way.
            lastRendering.clear();
        } catch (IOException ignore) { }
    }

    public void recycle() throws IOException {
        // Releases the source image, the cached rendering and both preview forms.
        if (state.bmp != null) {
            state.bmp.recycle();
            state.bmp = null;
        }
        recycleBuffers();
        clearTinyPreview();
    }

    public boolean isLastRenderingAvailable() {
        return lastRendering != null && lastRendering.isAvailable();
    }

    public void updateThumb() {
        // For a deleted layer, the list is rebuilt on the main thread only if its item is still
        // attached, so the item drops out.
        if (isDeleted()) {
            doc.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getThumbItem().getParent() != null) // thumb is still in the list
                        doc.frag.recreateLayerThumbsList();
                }
            });
        } else {

            // Builds the icon on the calling thread and posts only the list change to the main
            // thread; a recycled image buffer skips the update, and errors go to
            // doc.handleProcessError.
            BufferedImage bmp = getBitmap();
            if (bmp != null) {
                final Size lts = doc.frag.getLayerThumbSize();
                final Point newSize = thumbScale(bmp.getWidth(), bmp.getHeight(), lts.width, lts.height);

                if (! bmp.getBuffer().recycled)
                    try {
                        Drawable dr;
                        if (isTextLayer()) {
                            dr = doc.frag.resizedDrawable(doc.frag.getResources().getDrawable(R.drawable.layer_text), lts.width, lts.height, null);
                        } else {
                            BufferedImage newBmp = bmp.scaleForced(newSize.x, newSize.y);
                            // Index is used only in the bitmap's log name; a layer not yet in the
                            // document gets the list size, the index it would take if appended.
                            int index = doc.getLayers().indexOf(this);
                            LogBitmap buffer = LogBitmap.named(newBmp.getBitmap(),
                                    doc.id + "." + (index == -1 ? doc.getLayers().size() : index) + ".Lt");

                            // cross out hidden layers
                            if (! isVisible()) {
                                // Hidden layers get two red diagonals, corner to corner, 2 dp
                                // wide.
                                Canvas bufferC = LogBitmap.createCanvas(buffer);
                                Paint paint = new Paint();
                                paint.setColor(Color.RED);
                                paint.setStrokeWidth(doc.frag.pxFromDp(2));
                                bufferC.drawLine(0, 0, newSize.x, newSize.y, paint);
                                bufferC.drawLine(newSize.x, 0, 0, newSize.y, paint);
                            }
                            dr = new BitmapDrawable(doc.frag.getResources(), LogBitmap.getBitmap(buffer));
                            newBmp.recycle();
                        }
                        final Drawable thumbDrawable = dr;

                        doc.runOnMainThread(new BEAction() {
                            @Override
                            public void run() {
                                // An item not yet attached triggers a list rebuild before the icon
                                // is set.
                                if (getThumbItem().getParent() == null) // thumb not in the list yet
                                    doc.frag.recreateLayerThumbsList();
                                getThumbItem().setIcon(thumbDrawable);
                            }
                        });

                    } catch (Throwable er) {
                        doc.handleProcessError(er);
                    }
            }
        }
    }

    public Point thumbScale(int w, int h, int maxW, int maxH) {
        // Fits w x h inside maxW x maxH keeping proportions: 400x200 into 100x100 gives ratio 0.25
        // and 100x50; each side is at least 1, so 1000x1 gives 100x1.
        float ratio = Math.min((float) maxW / w, (float) maxH / h);
        int newW = (int) Math.max(w * ratio, 1);
        int newH = (int) Math.max(h * ratio, 1);
        return new Point(newW, newH);
    }

    public BEPainter.Rendering getLastRendering() {
        return lastRendering;
    }

    /**
     * Small preview cached as a bitmap and as a BufferedImage; clearTinyPreview releases and nulls
     * both.
     */
    public LogBitmap tinyPreviewBmp;
    public BufferedImage tinyPreviewBI;

    public BufferedImage getTinyPreviewBI(int maxWidth, int maxHeight, BufferedImage.ScaleMode scaleMode) {
        // Source order: cached BufferedImage, a wrapper around the cached bitmap, then the layer
        // image. The image is used directly when too big, since it gets scaled, and copied when it
        // fits.
        BufferedImage ret = null;
        try {
            if (tinyPreviewBI != null)
                ret = tinyPreviewBI;
            else if (tinyPreviewBmp != null)
                ret = new BufferedImage(tinyPreviewBmp, doc.worker);
            else { // create

                BufferedImage bmp = getBitmap();
                if (bmp.getWidth() > maxWidth || bmp.getHeight() > maxHeight) {
                    ret = bmp;
                } else {
                    ret = new BufferedImage(bmp, doc.worker);
                }
            }

            // Anything larger than the limits in either dimension is scaled down using the given
            // mode.
            if (ret != null && (ret.getWidth() > maxWidth || ret.getHeight() > maxHeight)) {
                ret = ret.scale(maxWidth, maxHeight, scaleMode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // After a failure the layer's own image is not handed back; null is returned instead.
            if (ret == getBitmap())
                ret = null;
        }

        return ret;
    }

    public BufferedImage getTinyPreviewBI(boolean skipTooBig) {
        if (tinyPreviewBI == null)
            try {
                if (tinyPreviewBmp != null)
                    tinyPreviewBI = new BufferedImage(tinyPreviewBmp, doc.worker);
                else if (!skipTooBig) {
                    // Limits come from integer division: with a 40000 px area, a 400x100 layer
                    // gets limits 400 and 100 and fits unscaled, while an 800x200 layer gets 200
                    // and 50.
                    int maxAreaPx = getTinyPreviewMaxAreaPx();
                    tinyPreviewBI = getTinyPreviewBI(
                            Math.round(maxAreaPx / getHeight()), Math.round(maxAreaPx / getWidth()),
                            BufferedImage.ScaleMode.FORCED
                    );
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        return tinyPreviewBI;
    }

    public LogBitmap getTinyPreviewBufferBmp(boolean skipTooBig) {
        // Derived from the BufferedImage form when absent; with skipTooBig and nothing cached,
        // this stays null.
        if (tinyPreviewBmp == null) {
            getTinyPreviewBI(skipTooBig);
            if (tinyPreviewBI != null)
                tinyPreviewBmp = tinyPreviewBI.getBitmap();
        }

        return tinyPreviewBmp;
    }

    public int getTinyPreviewMaxAreaPx() {
        // Example: if pxFromDp(100) returns 200, the limit is 40000 pixels.
        return doc.frag.pxFromDp(TINY_PREVIEW_MAX_AREA_WIDTH) * doc.frag.pxFromDp(TINY_PREVIEW_MAX_AREA_HEIGHT);
    }

    public BELayer cloneLayer(boolean sameState) throws IOException {
        // sameState shares the image object and derives a new name; otherwise the pixels are
        // copied and the name stays null.
        BufferedImage clonedBmp = sameState ? state.bmp : new BufferedImage(state.bmp, doc.worker);

        String name = null;
        if (sameState && state.name != null) {
            // "Name" -> "Name (2)", "Name (2)" -> "Name (3)"
            Pattern pattern = Pattern.compile(" [(](\\d+)[)]$");
            Matcher matcher = pattern.matcher(state.name);
            if (matcher.find())
                name = matcher.replaceFirst(" (" + (Integer.parseInt(matcher.group(1)) + 1) + ")");
            else
                name = state.name + " (2)";
        }

        // The clone gets a fresh layerId and its own State; textProp is not copied, so the clone
        // reports isTextLayer false.
        BELayer resultLayer = new BELayer(state.x, state.y, state.alpha, state.overlay, name, clonedBmp, doc);

        return resultLayer;
    }

    /**
     * Created in init; render compares its rect and zoom with each request to decide whether to
     * re-render.
     */
    BEPainter.FilterableRendering lastRendering;

    public String getMemoryInfo() {
        StringBuffer ret = new StringBuffer();

        if (state.bmp != null)
            ret.append(state.bmp.getMemoryInfo());
        else
            ret.append("-");

        if (lastRendering != null)
            ret.append('/').append(lastRendering.getMemoryInfo());

        return ret.toString();
    }

    public boolean isTextLayer() {
        return textProp != null;
    }

    protected void setLastRendering(LogBitmap bitmap, RectF rect, float zoom) {
        // Tags the bitmap for logging with document id, current layer index and ".Lr", then stores
        // it with the rect and zoom it covers.
        LogBitmap.named(bitmap, doc.id + "." + doc.getLayers().indexOf(this) + ".Lr");
        lastRendering.setRender(bitmap, rect, zoom, this);
    }

    public void setState(State newState) {
        // Swaps the snapshot. Only a different image object goes through _setBitmap, which
        // re-reads size and clears caches, so a state that moves the layer but keeps its image
        // keeps the cached rendering.
        State prevState = state;
        state = newState;

        if (prevState != null && newState.bmp != prevState.bmp)
            _setBitmap(newState.bmp);

        updateThumb();
    }

    public State getState() {
        return state;
    }

    public void tryUpdateTinyPreview(LogBitmap newBmp) {
        if (newBmp != null) {
            int newW = newBmp.getWidth();
            int newH = newBmp.getHeight();
            float maxAreaPx = getTinyPreviewMaxAreaPx();

            if (tinyPreviewBmp != null) {
                int oldPreviewW = tinyPreviewBmp.getWidth();
                int oldPreviewH = tinyPreviewBmp.getHeight();
                // An existing preview is kept when it is under 90% of the area limit and the new
                // bitmap is not larger in both dimensions.
                if (oldPreviewW * oldPreviewH < getTinyPreviewMaxAreaPx() * 0.9f &&
                        (newW <= oldPreviewW || newH <= oldPreviewH))
                    return;
            }

            // keep the aspect ratio within the max preview area
            int previewWidth = (int) Math.round(Math.sqrt(newW * maxAreaPx / newH));
            int previewHeight = (int) Math.round(Math.sqrt(newH * maxAreaPx / newW));
            // Old previews are cleared first, so a failed scale leaves no preview rather than a
            // stale one.
            clearTinyPreview();
            try {
                tinyPreviewBmp = LogBitmap.createScaledBitmap(newBmp, previewWidth, previewHeight, true);
                LogBitmap.named(tinyPreviewBmp, doc.id + "." + doc.getLayers().indexOf(this) + ".Lp");
            } catch (NullPointerException e) {
            }
        }
    }

    public void tryUseVM() {
        // Asks the image buffer to use VM; an IOException is ignored and the layer stays as is.
        if (state.bmp != null)
            try {
                state.bmp.getBuffer().useVM();
            } catch (IOException ignored) {
            }
    }

    @Override
    public String toString() {
        // Fixed locale keeps the digits in this text the same on every device.
        return String.format(Locale.ENGLISH, "{Layer %d \"%s\"}", layerId, getName());
    }

}
