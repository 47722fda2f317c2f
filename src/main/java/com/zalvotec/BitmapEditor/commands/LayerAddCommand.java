/*
 * Adds a clone of the layer given as first argument through the document's layer history, and
 * records that clone in lastExecutionInfo so the caller can find the new layer after execute.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

import java.io.IOException;

public class LayerAddCommand extends AbstractCommand {
    public static final String NAME = "layer_add";
    public class ExecutionInfo {
        public BELayer newLayer;
    }

    protected BELayer pLayer; // layer to add, will be cloned
    public ExecutionInfo lastExecutionInfo;

    public LayerAddCommand(BEDocument document, Object... args) {
        super(document, NAME, args);
        pLayer = (BELayer) args[0];
    }

    @Override
    public void execute(boolean preview, Object... args) throws IOException {
        // A fresh ExecutionInfo each run, so it always reports the clone from the latest execute.
        lastExecutionInfo = new ExecutionInfo();

        BELayer clone = pLayer.cloneLayer(false);
        doc.layersHistory.addLayer(clone);
        lastExecutionInfo.newLayer = clone;
    }
}
