/*
 * Lets a subclass either edit an existing layer or build and place a new one, then commits or
 * reverts the result when the tool concludes. onCreate picks the mode. If a layer is passed in, it
 * snapshots that layer's state into editLayerOriginalState. Otherwise it asks the subclass for a
 * layer, fits it to the visible canvas area and previews it through a copied layer list set as the
 * document's draw override. onConclusion, the reset tool and the title all branch on whether that
 * snapshot exists.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.tengine.drawables.TDrawable;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

public abstract class EditCustomLayerTool<L extends Layer<LS>, LS extends Layer.State> extends Tool<L, Tool.Info<L>> {
    private static final long serialVersionUID = 3580423303306487770L;
    /**
     * Margin in dp trimmed from each side of the visible region before a newly created layer is
     * placed in it.
     */
    private static final float INSET_DP = 12;

    protected L layer;
    private L editLayer;
    protected LS editLayerOriginalState;

    public EditCustomLayerTool(Info<L> info, L editLayer) {
        super(info);

        this.editLayer = editLayer;
    }

    protected abstract L _createNewLayer();

    @Override
    protected Tool _getResetTool() {
        // In edit mode the same layer is passed so the new tool edits it again; in create mode
        // null is passed, so the new tool makes a fresh layer.
        return info.createTool(editLayerOriginalState != null ? layer : null);
    }

    protected Rect _getVisibleRegion() {
        TEEditorActivity activity = TEApplication.getEditor();
        Document doc = getDocument();
        Rect canvasRect = doc.getCanvasRect();
        Rect visibleRegion = doc.getViewRect();
        // Rect.intersect narrows visibleRegion to the overlap, or returns false and leaves it
        // unchanged when the view and canvas don't overlap; in that case the whole canvas is used.
        if (!visibleRegion.intersect(canvasRect))
            visibleRegion = canvasRect;
        int insetPx = DIM.px(activity, INSET_DP);
        // Shrinks every side by insetPx; with insetPx 24, a region 0,0,200,100 becomes
        // 24,24,176,76.
        visibleRegion.inset(insetPx, insetPx);
        return visibleRegion;
    }

    @Override
    public CharSequence getTitle() {
        // Only edit mode has a title; while creating a new layer the title is empty.
        return editLayerOriginalState != null ? TEApplication.getEditor().getString(R.string.t_tool_EditLayer_title, layer != null ? layer.getName() : "") : "";
    }

    @Override
    public void onConclusion(boolean isApply) {
        Document doc = getDocument();
        if (editLayerOriginalState != null) {
            // Apply records the current state through a command, while cancel restores the
            // snapshot directly without one.
            if (isApply)
                executeUsync(new ApplyStateCommand<LS>(layer, layer.getState()));
            else
                layer.setState(editLayerOriginalState);
        }
        else {
            // The preview override set in onCreate is cleared on both apply and cancel; only apply
            // adds the layer to the document.
            doc.setDrawOverrideLayers(null);
            if (isApply)
                executeUsync(new AddLayerCommand<>(layer));
        }
        doc.requestRender();
    }

    @Override
    public void onCreate(CreateReason createReason) {
        Document doc = getDocument();
        // On interface recreation, layer and editLayerOriginalState are already set, so setup is
        // skipped; running it again would replace the new layer or retake the snapshot after
        // edits.
        if (createReason != CreateReason.INTERFACE_RECREATION) {
            if (editLayer != null) {
                layer = editLayer;
                // The copy is taken before any edit, so cancelling can restore it.
                editLayerOriginalState = (LS) editLayer.getState().duplicate(false, null);
            }
            else {
                layer = _createNewLayer();

                Rect visibleRegion = _getVisibleRegion();
                // Text layers are only moved to the top-left of the region; other layers are
                // stretched to fill it.
                if (layer instanceof TextLayer)
                    layer.setLocation(visibleRegion.left, visibleRegion.top);
                else
                    layer.setRect(visibleRegion);

                // A copy is used, so the new layer appears only in the drawn list and not in
                // doc.getLayers() until it is added by command.
                ArrayList<TDrawable> layers = new ArrayList<>(doc.getLayers());
                layers.add(layer);
                doc.setDrawOverrideLayers(layers);
            }
        }
        super.onCreate(createReason);
    }
}
