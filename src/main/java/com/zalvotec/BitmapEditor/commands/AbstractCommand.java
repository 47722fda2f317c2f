/*
 * Base for editor commands that hold a document, a list of target layer ids and a raw params
 * array, and run through invoke, which wraps the subclass's execute in the document's
 * long-progress start and end calls. Targets resolve through getTargetLayers, where a null id list
 * means every layer in the document. recycle drops these references once the command is no longer
 * needed.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCommand {

    public String name = "";

    public List<Integer> targetLayerIds; //null = none specified
    public BEDocument doc;
    private boolean canLock = true; //locks screen or not

    public Object[] params;
    public BELayer.RenderType previewRefreshType;

    public int id;


    /** Should contain target layers, name and other params */
    public AbstractCommand(BEDocument doc, String name, List<Integer> targetLayerIds, Object[] params) {
        this.init(doc, name, targetLayerIds, params);
    }

    public AbstractCommand(BEDocument doc, String name, Object[] params) {
        // Targets default to the layers currently selected in the layer history.
        this.init(doc, name, doc.layersHistory.getSelectedLayerIds(), params);
    }

    protected void init(BEDocument doc, String name, List<Integer> targetLayerIds, Object[] params) {

        if(doc != null) {
            this.doc = doc;
        }
        else {
            throw new IllegalArgumentException("doc is null");
        }

        this.targetLayerIds = targetLayerIds;
        this.params = params;
        this.name = name;

        //some commands can not lock the screen with a progress dialog
        if(name.equals("move"))
        {
            // Only a command named exactly "move" runs without the progress lock; every other name
            // keeps it.
            canLock = false;
        }
    }

    public abstract void execute(boolean previewOnly, Object... params) throws IOException;


    public boolean applyGlobally() {
        return targetLayerIds == null;
    }

    public ArrayList<BELayer> getTargetLayers() {
        ArrayList<BELayer> targetLayers;
        // Because the layers are copied into a new ArrayList, callers can add or remove document
        // layers while looping over the result.
        if(targetLayerIds != null) {
            targetLayers = new ArrayList<BELayer>(doc.getLayersByPos(targetLayerIds));
        }
        else {
            targetLayers = new ArrayList<BELayer>(doc.getLayers());
        }

        return targetLayers;
    }

    @Override
    public String toString() {
        return String.format("{Command name=%s}", this.name);
    }

    public void invoke() throws IOException {
        invoke(false);
    }


    /** Executes command. Unless previewOnly is specified, locks the UI while running if the command allows it.
     * */
    public void invoke(boolean previewOnly) throws IOException {

        if(!previewOnly && canLock) {
            doc.onStartLongProgress();
        }

        // The finally block pairs every onStartLongProgress with onEndLongProgress even when
        // execute throws, so the UI is not left locked.
        try {
            execute(previewOnly, params);
        }
        finally {
            if(!previewOnly && canLock) {
                doc.onEndLongProgress();
            }
        }
    }

    public void invokePreviewOnly() throws IOException {
        invoke(true);
    }

    public void recycle() {
        if(targetLayerIds != null) {
            targetLayerIds.clear();
            targetLayerIds = null;
        }

        doc = null;
        params = null;
    }
}
