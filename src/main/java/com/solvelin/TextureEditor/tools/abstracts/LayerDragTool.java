/*
 * Drags the selected layer, or pans the view when no layer is selected. onDrag keeps a float
 * position in document units across events and shows a truncated, clamped position live.
 * applyLayerDrags later commits the rounded, clamped position as one MoveToCommand and ends the
 * drag by clearing dragLayer.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.MH;

public class LayerDragTool extends Tool<Layer, Tool.Info<Layer>> {
    private static final long serialVersionUID = 524092230810372987L;

    private transient Layer dragLayer;
    /**
     * Unrounded running position, so fractional deltas produced by zoom division are not lost
     * between events.
     */
    private float dragX, dragY;

    public LayerDragTool(Info<Layer> info) {
        super(info);
    }

    protected void applyLayerDrags() {
        if (dragLayer != null && (dragX != 0 || dragY != 0)) {
            Document doc = getDocument();
            // Rounds where onDrag truncates: a dragX of 10.6 previews at 10 but commits at 11. The
            // clamp keeps x between -width and the canvas width.
            executeUsync(new MoveToCommand(dragLayer, MH.clamp(Math.round(dragX), -dragLayer.getWidth(), doc.getCanvasWidth()), MH.clamp(Math.round(dragY), -dragLayer.getHeight(), doc.getCanvasHeight())));
            dragLayer = null;
        }
    }

    @Override
    public void onDrag(float dx, float dy) {
        Document doc = getDocument();

        Layer selectedLayer = doc.getSelectedLayer();
        if (selectedLayer != null) {
            // The first event of a drag seeds the running position from the layer's current
            // location.
            if (dragLayer == null) {
                dragLayer = doc.getSelectedLayer();
                dragX = dragLayer.getX();
                dragY = dragLayer.getY();
            }

            // Dividing by zoom turns screen deltas into document units: at zoom 2, a 10 px drag
            // moves the layer by 5.
            dragX += dx / doc.getViewZoomX();
            dragY += dy / doc.getViewZoomY();
            dragLayer.setLocation(MH.clamp((int) dragX, -dragLayer.getWidth(), doc.getCanvasWidth()), MH.clamp((int) dragY, -dragLayer.getHeight(), doc.getCanvasHeight()));

            doc.requestRender();
        }
        else
            doc.pan(dx, dy);
    }
}
