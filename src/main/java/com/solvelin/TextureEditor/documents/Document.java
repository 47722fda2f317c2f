/*
 * Renderer for a layered canvas that keeps its layer list inside a `DocumentHistory`. `getLayers`
 * returns the history's current list, and the add, remove and replace methods change that list in
 * place. Commands go through `history.execute`, while undo, redo and revert move the history
 * asynchronously and run a callback when done. Layer changes reach listeners through a deferred
 * runnable, and selection changes reach them right away. Canvas size and pan offset live in a
 * shared `State` object. Each frame draws the layers, optionally clipped to the canvas, then the
 * background behind them, then the selection rectangle. Transient fields are rebuilt after
 * deserialization.
 */
package com.solvelin.TextureEditor.documents;

import android.graphics.Color;
import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.history.DocumentHistory;
import com.solvelin.TextureEditor.documents.layers.CheckersLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.drawables.rectangleEdge.TSelectionRectangle;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class Document extends TRenderer
    {

    public static interface OnLayersChangedListener
        {
        public void onLayersChanged(List<Layer> renderInfo, Document document);
        }

    public static interface OnSelectedLayerChangedListener
        {
        public void onSelectedLayerChanged(Layer selectedLayer);
        }

    public static final boolean PREMULTIPLIED_TEXTURES = true;

    private static final long serialVersionUID = 7189738663662182429L;

    /**
     * Canvas size plus the total pan offset applied so far; `duplicate` copies all four fields.
     */
    public static class State implements Serializable, Cloneable
        {
        private static final long serialVersionUID = -3531579142036995793L;

        public int canvasWidth, canvasHeight;
        /**
         * Totals of the pan offsets applied by `setCanvasBounds` and `setState`.
         */
        int canvasX, canvasY;

        public Document.State duplicate()
            {
            Document.State ret = new Document.State();
            ret.canvasWidth = this.canvasWidth;
            ret.canvasHeight = this.canvasHeight;
            ret.canvasX = this.canvasX;
            ret.canvasY = this.canvasY;
            return ret;
            }

        @Override
        public String toString()
            {
            return Str.format("Document.State(size=%dx%d, pan=%dx%d)", canvasWidth, canvasHeight, canvasX, canvasY);
            }
        }


    /**
     * `getCanvasWidth` and `getCanvasHeight` read from `state`, not from these fields.
     */
    @Deprecated private int canvasWidth;
    @Deprecated private int canvasHeight;

    protected State state = new State();
    /**
     * Owns the current layer list that every layer operation here reads and writes.
     */
    protected DocumentHistory history;

    /**
     * Copy-on-write sets let a listener add or remove listeners while being notified, and they
     * ignore duplicate registrations.
     */
    private transient CopyOnWriteArraySet<OnLayersChangedListener> onLayersChangedListeners;
    private transient CopyOnWriteArraySet<OnSelectedLayerChangedListener> onSelectedLayerChangedListeners;

    private Layer selectedLayer;

    /**
     * Drawn behind the layers; a checkerboard of canvas size by default.
     */
    private Layer canvasBackground;

    /**
     * Rebuilt by `_initTransients`, since it is not serialized.
     */
    private transient TSelectionRectangle selectionDrawable;

    /** if not null, drawn instead of the document's layers */
    private List<? extends TDrawable> drawOverrideLayers;

    public Document(String name, int width, int height)
        {
        this(name, width, height, null);
        }

    /**
     * The checkerboard background and `state` both start at the given canvas size.
     */
    public Document(String name, int width, int height, TContextShare contextShare)
        {
        super(name, width, height, contextShare);

        this.history = new DocumentHistory(this);
        this.canvasBackground = new CheckersLayer(width, height); // default value
        state.canvasWidth = width;
        state.canvasHeight = height;

        _initTransients();
        }

    /**
     * Used by `shallowDuplicate`, so the duplicate shares this history object; background and
     * state are filled in afterwards by `_duplicateFieldsTo`.
     */
    protected Document(String name, DocumentHistory history)
        {
        super(name);

        this.history = history;

        _initTransients();
        }

    /**
     * An unnamed layer gets a 1-based position name: at index 2 it becomes "Layer 3", and if it is
     * not in the list it becomes just "Layer".
     */
    private void _fixLayerName(Layer layer)
        {
        String name = layer.getName();
        if (Str.isEmpty(name))
            {
            int index = history.getCurrentLayers().indexOf(layer);
            layer.setName("Layer" + (index != -1 ? " " + (index + 1) : ""));
            }
        }

    /**
     * Override drawables, when set, replace the history's layers only for drawing; layer queries
     * still use the history.
     */
    private List<? extends TDrawable> _getLayerDrawables()
        {
        return this.drawOverrideLayers == null ? history.getCurrentLayers()
                : drawOverrideLayers;
        }

    private void _initTransients()
        {
        initSelectionDrawable();

        onLayersChangedListeners = new CopyOnWriteArraySet<OnLayersChangedListener>();
        onSelectedLayerChangedListeners = new CopyOnWriteArraySet<OnSelectedLayerChangedListener>();

        }

    /**
     * Converts the canvas corners into view coordinates. When drawing Y-flipped, top and bottom
     * are mirrored against the view height: with a view height of 800, top 100 and bottom 300
     * become 500 and 700.
     */
    private void _setCanvasScissorRect(TContext gl)
        {
        int left = Math.round(getViewX_vv(0f));
        int top = Math.round(getViewY_vv(0f));
        int right = Math.round(getViewX_vv(getCanvasWidth()));
        int bottom = Math.round(getViewY_vv(getCanvasHeight()));
        if (drawYFlipped)
            gl.setScissor(left, viewHeight_v - bottom,
                          right, viewHeight_v - top);
        else
            gl.setScissor(left, top,
                          right, bottom);
        }

    /**
     * Listeners are notified only when the selection actually changes, so selecting the same layer
     * again does nothing.
     */
    private void _setSelectedLayer(Layer newSelectedLayer)
        {
        if (newSelectedLayer != selectedLayer)
            {
            selectedLayer = newSelectedLayer;

            if (D.DEBUG)
                if (newSelectedLayer != null)
                    {
                    D.w("layer.getId()=" + newSelectedLayer.getId());
                    D.w("layer.getBlendMode()=" + newSelectedLayer.getBlendMode());
                    }

            for (OnSelectedLayerChangedListener listener : onSelectedLayerChangedListeners)
                listener.onSelectedLayerChanged(newSelectedLayer);
            }
        }

    /**
     * Notification is deferred through `runOnceReadyUsync`. Listeners read the layer list as it is
     * when the runnable runs, and each added or removed layer schedules its own notification.
     */
    private void _triggerOnLayersChanged()
        {
        runOnceReadyUsync(new Runnable()
        {
        @Override
        public void run()
            {
            List<Layer> layers = getLayers();
            for (OnLayersChangedListener listener : onLayersChangedListeners)
                listener.onLayersChanged(layers, Document.this);
            }
        });
        }

    /**
     * Transient fields are null after default deserialization and must be rebuilt.
     * `initSelectionDrawable` needs an active activity at that point.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
        in.defaultReadObject();
        _initTransients();
        }

    @Override
    protected void _draw()
        {
        TContext gl = TEgl.context();

        // render the canvas clipped relative to its screen position & size
        if (getClippingEnabled())
            {
            gl.setScissorTestEnabled(true);
            _setCanvasScissorRect(gl);
            }
        // Scissoring limits the layers to the canvas area when clipping is on.
        _drawDrawableList(_getLayerDrawables());
        // Scissoring is turned off before the background and selection are drawn, so they are not
        // clipped.
        gl.setScissorTestEnabled(false);

        super._draw();

        // canvas background
        if (canvasBackground != null)
            {
            XGLH.embark("canvas-background");

            // `DST_OVER` puts the background behind pixels already drawn, so it shows only where
            // the layers are transparent. The mode is set again on every frame.
            canvasBackground.setBlendMode(TContext.BlendMode.DST_OVER);
            canvasBackground.draw(this);

            XGLH.finish("canvas-background");
            }

        // selected layer
        {
        XGLH.embark("selection");

        if (selectedLayer != null && selectionDrawable != null)
            {
            // The rectangle follows the selected layer's current bounds on each frame.
            selectionDrawable.setRect(selectedLayer.getBounds());
            selectionDrawable.draw(this);
            }

        XGLH.finish("selection");
        }
        }

    protected <T extends Document> T _duplicateFieldsTo(T sibling, boolean includeChildren)
        {
        super._duplicateFieldsTo(sibling, includeChildren);

        // `state` is shared by reference, so resizing or panning one document changes the other's
        // state. Use `State.duplicate` for an independent copy.
        sibling.state = this.state;
        sibling.setCanvasBackground(this.canvasBackground);

        return sibling;
        }

    /** adds the layers, skipping null and already present ones;
     * fixes layer name if null or empty
     */
    public void addLayers(Layer... layers)
        {
        // This is the history's live list, so adding to it changes the history's current layers
        // directly.
        List<Layer> construct = getLayers();

        for (Layer layer : layers)
            if (layer == null)
                D.w("Attempted adding null layer");
            else if (construct.contains(layer))
                D.e("Layer " + layer + " is already present in the layers list");
            else
                {
                construct.add(layer);
                _triggerOnLayersChanged();
                // The name is fixed after the add so that the layer's index can be found for the
                // generated name.
                _fixLayerName(layer);
                }

        }

    public void addOnLayersChangedListener(OnLayersChangedListener listener)
        {
        onLayersChangedListeners.add(listener);
        }

    public void addOnSelectedLayerChangedListener(Document.OnSelectedLayerChangedListener listener)
        {
        onSelectedLayerChangedListeners.add(listener);
        }

    public void clearHistory()
        {
        history.clear();
        }

    @Override
    public void destroy()
        {
        canvasBackground = null;
        selectedLayer = null;
        onSelectedLayerChangedListeners.clear();
        onLayersChangedListeners.clear();
        selectionDrawable = null;

        super.destroy();
        }

    /**
     * Targets only the selected layer, or nothing when there is no selection. The `glFinish` call
     * waits for queued GL work before the selection is updated. A `newSelection` that is not in
     * the layers makes `setSelectedLayer` throw.
     */
    public void execute(Command cmd)
        {
        Command.Log result = history.execute(cmd, selectedLayer != null ? new Layer[]{selectedLayer} : new Layer[0]);
        XGL.glFinish();
        if (result.newSelection != null)
            setSelectedLayer(result.newSelection);
        }

    @Override
    public int getCanvasHeight()
        {
        return state.canvasHeight;
        }

    @Override
    public int getCanvasWidth()
        {
        return state.canvasWidth;
        }

    public List<? extends TDrawable> getDrawOverrideLayers()
        {
        return drawOverrideLayers;
        }

    public DocumentHistory getHistory()
        {
        return history;
        }

    /**
     * Searches from the end of the list, so among overlapping layers the one latest in the list
     * wins. Returns null when no layer contains the point.
     */
    public Layer getLayerAt(float x, float y)
        {
        List<Layer> layers = getLayers();
        for (int i = layers.size() - 1; i >= 0; i--)
            {
            Layer layer = layers.get(i);
            if (layer.contains(x, y))
                return layer;
            }
        return null;
        }

    public List<Layer> getLayers()
        {
        return history.getCurrentLayers();
        }

    public Layer getSelectedLayer()
        {
        return selectedLayer;
        }

    public Document.State getState()
        {
        return state;
        }

    @Override
    public int getVisualHash()
        {
        List<Layer> layers = getLayers();
        Layer[] arr = layers.toArray(new Layer[layers.size()]);
        int[] layerHashes = new int[arr.length];
        // Each layer adds a hash of its visual hash combined with its bounds; the array of those
        // values is then hashed in list order, so reordering layers also changes the result.
        for (int i = 0; i < arr.length; i++)
            {
            Layer layer = arr[i];
            // bounds are included so that a resize also changes the hash
            layerHashes[i] = OH.hash(layer.getVisualHash(),
                                     OH.hash(layer.getBounds()));
            }
        return OH.hash(layerHashes);
        }

    /**
     * The theme's `colorSecondary` is used, with gray as the fallback. The stroke is 0 for `None`,
     * 1 for `Thin` and 4 otherwise, converted through `DIM.px`. An active activity is required.
     */
    public void initSelectionDrawable()
        {
        // init selection Drawable
        BaseActivity activity = TEApplication.getActiveActivity();
        TEApplication app = (TEApplication) activity.app;

        final int color = ATR.getColorOrDefault(activity, R.attr.colorSecondary, Color.GRAY);
        final float stroke = DIM.px(
                (app.selectionThickness == TEApplication.SelectionThickness.None) ? 0f :
                        (app.selectionThickness == TEApplication.SelectionThickness.Thin) ? 1 :
                                4);

        selectionDrawable = new TSelectionRectangle(color, stroke);
        }

    /**
     * After stepping forward, the document requests a render and `ThumbsManager` is notified.
     */
    public void redo()
        {
        redoUsync(new Runnable()
        {
        @Override
        public void run()
            {
            requestRender();
            ThumbsManager.notifyChanges();
            }
        });
        }

    /** moves one step forward in history; the runnable is called once done */
    public void redoUsync(Runnable onMarkerReached)
        {
        history.moveUsync(+1, onMarkerReached);
        }

    /**
     * Null entries are skipped. Removing the selected layer also clears the selection and notifies
     * selection listeners.
     */
    public void removeLayers(Layer... removedLayers)
        {
        List<Layer> layers = getLayers();
        for (Layer removedLayer : removedLayers)
            if (removedLayer != null)
                {
                layers.remove(removedLayer);
                _triggerOnLayersChanged();

                if (removedLayer == selectedLayer)
                    _setSelectedLayer(null);
                }
        }

    /** no need to add also to canvas; will trigger change */
    public void replaceLayer(Layer oldLayer, Layer newLayer)
        {
        // Replacing a layer with itself does nothing. Otherwise the new layer takes the old one's
        // position, and the selection moves with it.
        if (newLayer != oldLayer)
            {
            List<Layer> construct = getLayers();
            int index = construct.indexOf(oldLayer);
            construct.set(index, newLayer);
            _triggerOnLayersChanged();

            if (oldLayer == selectedLayer)
                _setSelectedLayer(newLayer);
            }
        }

    /**
     * Steps back by the current position, which returns to position 0; for example, at position 5
     * this moves by -5.
     */
    public void revertUsync(Runnable onMarkerReached)
        {
        history.moveUsync(-history.getCurrentPosition(), onMarkerReached);
        }

    public void setCanvasBackground(Layer canvasBackground)
        {
        this.canvasBackground = canvasBackground;
        }

    /** pans and modifies canvas to fit the bounds */
    public void setCanvasBounds(Rect bounds)
        {
        setCanvasSize(bounds.width(), bounds.height());
        _pan(bounds.left, bounds.top);
        state.canvasX += bounds.left;
        state.canvasY += bounds.top;
        }

    @Override
    public void setCanvasSize(int width, int height)
        {
        // The state is updated before the superclass resize, and the background is resized to
        // match.
        state.canvasWidth = width;
        state.canvasHeight = height;

        super.setCanvasSize(width, height);
        if (canvasBackground != null)
            canvasBackground.setSize(width, height);
        }

    public void setDrawOverrideLayers(List<? extends TDrawable> drawLayers)
        {
        this.drawOverrideLayers = drawLayers;
        }

    public void setLayers(Collection<? extends Layer> newLayers)
        {
        // The history takes the new layers, and the selection is cleared if the selected layer is
        // not among them.
        history.setCurrentLayers(newLayers);
        _triggerOnLayersChanged();

        if (!newLayers.contains(selectedLayer))
            _setSelectedLayer(null);
        }

    public void setSelectedLayer(Layer sel)
        {
        // Null clears the selection; a layer not in this document throws instead of being
        // selected.
        if (sel == null || getLayers().contains(sel))
            _setSelectedLayer(sel);
        else
            throw new RuntimeException("Cannot select this layer as it doesn't belong to this canvas");
        }

    public void setState(Document.State state)
        {
        // The old offsets are read before `state` is replaced, so the pan is the difference
        // between the two: an old offset of (10, 0) and a new one of (30, 5) pan by (20, 5). The
        // given object is adopted as-is, not copied.
        int x = this.state.canvasX;
        int y = this.state.canvasY;

        this.state = state;
        setCanvasSize(state.canvasWidth, state.canvasHeight);

        _pan(state.canvasX - x, state.canvasY - y);
        }

    @Override
    public Document shallowDuplicate(String newName, boolean renderImmediately)
        {
        // The duplicate shares this document's history, and through `_duplicateFieldsTo` also its
        // state and background.
        return _duplicateFieldsTo(new Document(newName, history), renderImmediately);
        }

    public void trimMemory(int level)
        {
        // Passes the same trim level to every current layer.
        for (Layer layer : getLayers())
            layer.trimMemory(level);
        }

    /**
     * After stepping back, the document requests a render and `ThumbsManager` is notified.
     */
    public void undo()
        {
        undoUsync(new Runnable()
        {
        @Override
        public void run()
            {
            requestRender();
            ThumbsManager.notifyChanges();
            }
        });
        }

    /** moves one step back in history; the runnable is called once done */
    public void undoUsync(Runnable onMarkerReached)
        {
        history.moveUsync(-1, onMarkerReached);
        }

    }
