/*
 * Imports an image file as a layer by passing the path, new-image flag, stretch flag and layer
 * name to the worker's asynchronous loader. execute returns before the import ends. When the
 * loader calls back with its Boolean result, the stored BEAction is run on the main thread with
 * that value.
 */
package com.zalvotec.BitmapEditor.commands;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.utils.BEAction;

import java.io.IOException;

public class LayerImportCommand extends AbstractCommand {
    public static final String NAME = "layer_import";
    // args
    protected String pFilepath, pLayerName;
    protected boolean pNewImage, pStretchToCanvas;
    protected BEAction pFunc;

    public LayerImportCommand(BEDocument document, Object... args) {
        super(document, NAME, args);

        // Positional arguments, so a wrong type throws ClassCastException when the command is
        // built.
        pFilepath = (String) args[0];
        pNewImage = (Boolean) args[1];
        pStretchToCanvas = (Boolean) args[2];
        pLayerName = (String) args[3];
        pFunc = (BEAction) args[4];
    }

    @Override
    public void execute(boolean preview, Object... args) throws IOException {
        doc.worker.addLayerFromFileAsync(pFilepath, pNewImage, pStretchToCanvas, pLayerName, new Runnable1<Boolean>() {
            @Override
            public void run(final Boolean isnew) {
                doc.runOnMainThread(pFunc, isnew);
            }
        });
    }
}
