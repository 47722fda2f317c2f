package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import java.util.List;

/**
 * Command that applies a copy of the given state to a layer
 *
 * @param <S> type of state supported by the layer
 */
public class ApplyStateCommand<S extends Layer.State> extends Command {

    private static final long serialVersionUID = -6302511043690015914L;

    protected Layer<S> layer;
    /**
     * The state is never installed directly; each apply hands the layer a duplicate, so this
     * stored state stays unchanged across repeated applies.
     */
    protected S state;

    public ApplyStateCommand(Layer<S> layer, S state) {
        this.layer = layer;
        this.state = state;
    }

    /**
     * @throws IllegalStateException if that layer is no longer present in the document
     */
    @SuppressWarnings("unchecked")
    @Override
    public void applyLog(Document document, Log log) {
        // Checked against the document's current layer list, so the state is only applied while
        // this layer is still in the document.
        List<Layer> layers = document.getLayers();
        if (!layers.contains(layer))
            throw new IllegalStateException("Layer whose state is being changed is not present in the document");

        ((Layer) layer).setState(state.duplicate(false, null));
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_apply_layer_state);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_check_24;
    }
}
