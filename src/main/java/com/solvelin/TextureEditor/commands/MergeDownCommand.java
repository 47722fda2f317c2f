/*
 * Merges one selected layer with the layer directly below it in the document's list and puts the
 * result where the lower layer was. applyLog needs exactly one target and a layer under it, or it
 * throws. The merged layer's id comes from the log, which generates it once in its constructor.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import java.util.List;

public class MergeDownCommand extends Command<MergeDownCommand.Log> {

    private static final long serialVersionUID = 3332348144850819446L;

    @Override
    public void applyLog(Document document, Log log) {
        if (log.targetIds.length == 0)
            throw new UnsupportedOperationException("MergeDownCommand requires at least one target layer");
        if (log.targetIds.length > 1)
            throw new UnsupportedOperationException("MergeDownCommand does not support multiple targets yet");

        List<Layer> layers = document.getLayers();
        Layer src = log.getTargets(document, false)[0];
        int index = layers.indexOf(src);
        // Index 0 is the bottom of the list, so the first layer has no layer under it.
        if (index == 0)
            throw new IllegalArgumentException("There is no layer under this one to merge with");

        Layer dst = layers.get(index - 1);
        ImageLayer merged = Layer.merge(src, dst); // create merged layer

        merged.setId(log.mergeLayerId); // set ID
        document.removeLayers(src, dst); // remove the two merged layers
        // index - 1 is the slot that dst held. With layers A, B and C and C as the target, B and C
        // become one merged layer that sits after A.
        layers.add(index - 1, merged); // add merged layer
        log.newSelection = merged; // select new layer
    }

    @Override
    public Log createLog(Document document, Layer[] targets) {
        return new Log(targets);
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_merge_down);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_layers_clear_24;
    }

    @Override
    public boolean requiresGLContext() {
        return true;
    }

    public static class Log extends Command.Log {

        public static final long serialVersionUID = 8381991936609493219L;

        int mergeLayerId;

        public Log(Layer[] targets) {
            super(targets);
            mergeLayerId = _generateLayerId();
        }
    }
}
