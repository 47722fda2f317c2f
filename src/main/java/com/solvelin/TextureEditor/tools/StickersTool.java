/*
 * Specializes InsertablesTool for stickers: it supplies sticker names and values from resource
 * arrays, a fixed search query and a collection request. A picked bitmap becomes a new image layer
 * centered on the canvas, added through AddLayerCommand after this tool closes. The view is then
 * fitted and a TransformTool takes over the new layer.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.system.ScaleMode;

public class StickersTool extends InsertablesTool {

    public static final long serialVersionUID = -8769978050123465792L;

    public StickersTool() {
        super(getNewInfo(), "sticker_", R.drawable.stickers_collections_128);
    }


// STATIC

    public static Info<Layer> getNewInfo() {
        return new Info<Layer>(R.string.t_Stickers, R.drawable.baseline_favorite_24, "Stickers", "main menu") {

            private static final long serialVersionUID = -2135912812396964510L;

            @Override
            public Tool createTool(Layer layer) {
                return new StickersTool();
            }
        };
    }

    /**
     * Sends the same collection request as onCollectionsClick, but needs no tool instance.
     */
    public static void openCollections() {
        importFromCollection("imageeditor.intent.action.GET_BITMAP", false);
    }


// OVERRIDES

    @Override
    protected void _addApplyMenuItem(Toolbar toolbar) {
        // do nothing, stickers are applied instantly
    }

    @Override
    protected String[] getInsertableNames() {
        return TEApplication.getEditor().getResources().getStringArray(R.array.t_stickers_names);
    }

    @Override
    protected String[] getInsertableValues() {
        return TEApplication.getEditor().getResources().getStringArray(R.array.stickers_values);
    }

    @Override
    protected String getSearchQuery() {
        return "hat|cap";
    }

    @Override
    protected void onButtonClicked(Bitmap bmp) {
        Document d = getDocument();
        close();
        ImageLayer layer = new ImageLayer(bmp);
        // Centers the sticker on the canvas, e.g. a 128-wide bitmap on a 512-wide canvas lands at
        // x 192.
        layer.setLocation((d.getCanvasWidth() - layer.getWidth()) / 2, (d.getCanvasHeight() - layer.getHeight()) / 2);
        executeUsync(new AddLayerCommand<>(layer));
        d.setViewUsync(ScaleMode.FIT);
        // Chains into a TransformTool on the new layer, which by this point has already been added
        // to the document.
        getToolchain().startExtra(new TransformTool(layer, true));
    }

    @Override
    protected void onCollectionsClick() {
        importFromCollection("imageeditor.intent.action.GET_BITMAP", false);
    }

    @Override
    protected boolean shouldResizeToCanvas() {
        return false;
    }

}
