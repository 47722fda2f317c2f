/*
 * Removes the target layers from the document, then adds the layer given to the constructor
 * through AddLayerCommand's applyLog. The removal runs first, so the new layer is added to a list
 * that no longer holds the layers it replaces.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

public class ReplaceLayersCommand<S extends Layer.State> extends AddLayerCommand<S> {

    private static final long serialVersionUID = -3042939689136372385L;

    public ReplaceLayersCommand(Layer<S> layer) {
        super(layer);
    }

    @Override
    public void applyLog(Document document, Command.Log log) {
        document.removeLayers(log.getTargets(document, false));
        super.applyLog(document, log);
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_replace_layer, layer.getName());
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_layers_24;
    }
}
