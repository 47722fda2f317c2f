/*
 * Base for tools that target one layer, or the whole canvas when the layer is null, and that give
 * the document a copied layer list as its draw override when created.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.graphics.Rect;

import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.tengine.drawables.TDrawable;

import java.util.ArrayList;
import java.util.List;

public abstract class RasterizedLayerTool extends Tool<Layer, Tool.Info<Layer>> {
    private static final long serialVersionUID = -8620071569027763467L;

    protected final Layer<?> targetLayer;
    protected transient List<TDrawable> drawOverrideLayers;

    public RasterizedLayerTool(Info<Layer> info, Layer layer) {
        super(info);

        targetLayer = layer;
    }

    @Override
    protected Tool _getResetTool() {
        // Resetting keeps the same target layer.
        return info.createTool(targetLayer);
    }

    protected Rect _getTargetBounds() {
        // The layer bounds are copied, so callers may change the returned Rect; with no target
        // layer the canvas rect is returned.
        return targetLayer != null ? new Rect(targetLayer.getBounds()) : getDocument().getCanvasRect();
    }

    @Override
    public void onCreate(CreateReason createReason) {
        super.onCreate(createReason);

        Document doc = getDocument();
        List<Layer> layers = doc.getLayers();
        // A copy, so entries can be changed in drawOverrideLayers without altering
        // doc.getLayers().
        drawOverrideLayers = new ArrayList<>(layers);
        doc.setDrawOverrideLayers(drawOverrideLayers);
    }
}
