/*
 * Flattens all layers of a document into one by folding them with Layer.merge, starting from index
 * 0. The log generates the result's id once, so applyLog gives the merged layer that stored id and
 * records it as the new selection.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import java.util.Collections;
import java.util.List;

public class MergeAllCommand extends Command<MergeAllCommand.Log> {

    private static final long serialVersionUID = 2732275240693851369L;

    @Override
    public void applyLog(Document document, Log log) {
        List<Layer> layers = document.getLayers();
        // With zero or one layer the document is left as is and no new selection is recorded.
        if (layers.size() >= 2) {
            Layer dst = layers.get(0);
            for (int i = 1; i < layers.size(); i++) {
                Layer src = layers.get(i);
                // The running result is passed as dst and the next layer as src, so layers A, B
                // and C give merge(B, A) and then merge(C, that result).
                dst = Layer.merge(src, dst);
            }

            dst.setId(log.mergeLayerId);
            List<Layer> mergedLayers = Collections.singletonList(dst);
            document.setLayers(mergedLayers);
            log.newSelection = dst; // select new layer
        }
    }

    @Override
    public Log createLog(Document document, Layer[] targets) {
        return new Log(targets);
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_merge_all);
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

        private static final long serialVersionUID = 4988558007665380200L;

        int mergeLayerId;

        public Log(Layer[] targets) {
            super(targets);
            mergeLayerId = _generateLayerId();
        }
    }
}
