package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.loadables.BitmapLoadable;
import com.solvelin.tengine.textures.TTexture;

/**
 * Command used to add a new layer to the document
 *
 * @param <S> type of layer state supported
 */
public class AddLayerCommand<S extends Layer.State> extends Command {

    private static final long serialVersionUID = 7007515290556702804L;

    Layer<S> layer;
    private boolean duplicateInMemory;

    private S layerState;

    public AddLayerCommand(Layer<S> layer) {
        this(layer, false);
    }

    /**
     * @param duplicateInMemory true to add an in-memory duplicate of the layer;
     *                          false to add the layer itself, restored to the state it had when the command was created
     */
    public AddLayerCommand(Layer<S> layer, boolean duplicateInMemory) {
        this.layer = layer;
        this.duplicateInMemory = duplicateInMemory;

        // The state is captured once, here, so each later non-duplicating apply puts the layer
        // back to this snapshot rather than to whatever it was changed to afterwards.
        layerState = layer.getState();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void applyLog(Document document, Log log) {
        Layer addedLayer;
        Layer layer;
        if (duplicateInMemory) {
            addedLayer = this.layer.duplicate(true);

            // Only image layers get their bitmap loader replaced by its asMemory() form; a null
            // loader is left as it is.
            if (addedLayer instanceof ImageLayer) {
                TTexture texture = ((ImageLayer) addedLayer).getTexture();
                BitmapLoadable bitmapLoadable = texture.getBitmapLoader();
                if (bitmapLoadable != null) {
                    bitmapLoadable = bitmapLoadable.asMemory();
                    texture.setBitmapLoader(bitmapLoadable);
                }
            }
        } else {
            layer = this.layer;
            // A duplicate is installed, so later edits to the layer never reach layerState and
            // every apply restores the same snapshot.
            layer.setState(layerState.duplicate(false, null));     // restores the state saved at construction
            addedLayer = layer;
        }
        document.addLayers(addedLayer);

        // The added layer, whether duplicate or original, becomes the new selection.
        log.newSelection = addedLayer;
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_add_layer, layer.getName());
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_add_24;
    }

    @Override
    public String toString() {
        return OH.format(this, "layer.id=%d, layerState=%s", layer.getId(), layerState);
    }
}
