/*
 * Removes the command's target layers through the document's layer history; an IOException from
 * the removal goes to the document's error handler instead of being thrown.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;

import java.io.IOException;

public class LayerDeleteCommand extends AbstractCommand {
    public static final String NAME = "layer_delete";
    public LayerDeleteCommand(BEDocument document) {
        super(document, NAME, null);// args null for all layers
    }

    @Override
    public void execute(boolean preview, Object... args) {
        try {
            doc.layersHistory.removeLayers(getTargetLayers());
        } catch (IOException ex) {
            doc.handleProcessError(ex);
        }
    }

}
