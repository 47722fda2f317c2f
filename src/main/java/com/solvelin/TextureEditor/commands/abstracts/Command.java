/*
 * Base class for serializable editing commands that are recorded and can be re-applied to a
 * document later. `execute` first builds a `Log` from the target layers, then runs the subclass's
 * `applyLog`, then stores the document's resulting layer ids in order inside the log. The log
 * keeps targets as layer ids rather than layer objects, so `getTargets` can resolve them against
 * whatever document the log is replayed on. After a replay, `validatePostLayers` compares the
 * document's layers with that stored snapshot.
 */
package com.solvelin.TextureEditor.commands.abstracts;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.OH;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public abstract class Command<L extends Command.Log> implements Serializable
    {
    private static final long serialVersionUID = -506070816115623761L;

    public Command()
        {
        }

    /**
     * Each call takes the next value from the shared `Layer.nextId` counter and advances it, so
     * successive calls return different ids.
     */
    protected static int _generateLayerId()
        {
        return Layer.nextId.getAndIncrement();
        }

    /**
     * Ids are filled in call order, so a count of 3 gives three successive counter values. A count
     * of 0 gives an empty array.
     */
    protected static int[] _generateLayerIds(int count)
        {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++)
            ids[i] = _generateLayerId();
        return ids;
        }

    /**
     * Resolves the resource through whatever activity `TEApplication` reports as active,
     * formatting it with `args`.
     */
    public static String getString(int resourceId, Object... args)
        {
        return TEApplication.getActiveActivity().getString(resourceId, args);
        }

    /** returns the layer itself if it is a writable image layer; otherwise replaces it in the canvas
     * with a rasterized copy;
     * LAYER ID IS KEPT
     * @return the writable layer */
    protected ImageLayer _makeWritableRasterizedLayer(Document canvas, Layer layer)
        {
        ImageLayer rasterizedLayer;
        // The cast and assignment run only when the `instanceof` check passes. A read-only image
        // layer, or any other layer type, falls through to the rasterize branch.
        if (layer instanceof ImageLayer && !(rasterizedLayer = (ImageLayer) layer).getTexture().isReadOnly())
            {
            return rasterizedLayer;
            }
        else
            rasterizedLayer = layer.rasterize();

        // The replacement keeps the old id so that `targetIds` and `postLayerIds` recorded
        // elsewhere still match this layer.
        rasterizedLayer.setId(layer.getId());
        // `replaceLayer` also moves the selection to the copy if the old layer was selected.
        canvas.replaceLayer(layer, rasterizedLayer);
        return rasterizedLayer;
        }

    /** @param targets are NOT selected layers
     * @return new log */
    public L createLog(Document canvas, Layer[] targets)
        {
        // The default log records only the target ids. A subclass whose `L` is a subtype of `Log`
        // has to override this, because this method creates a plain `Log`.
        return (L)new Log(targets);
        }

    /** applies the command to the canvas, as described by the log */
    public abstract void applyLog(Document canvas, L log);

    /**
     * The log is created before `applyLog` runs, so the targets are captured from the document as
     * it was before the change.
     */
    public L execute(Document canvas, Layer[] targets)
        {
        L log = createLog(canvas, targets);

        applyLog(canvas, log);

        List<Layer> layers = canvas.getLayers();
        // `postLayerIds` is set only here, so `validatePostLayers` needs a log that has gone
        // through `execute`.
        log.postLayerIds = new int[layers.size()];
        for (int i = 0; i < layers.size(); i++)
            {
            Layer layer = layers.get(i);
            log.postLayerIds[i] = layer.getId();
            }
        return log;
        }

    public abstract String getDescription();

    public abstract int getIcon();

    @Override
    public int hashCode()
        {
        return -511491503;
        }

    /** if true, the command requires the GL context to be set */
    public boolean requiresGLContext()
        {
        return false;
        }

    @Override
    public String toString()
        {
        return OH.format(this, "");
        }

    public static class Log implements Serializable
        {
        private static final long serialVersionUID = -568441094524985208L;
        /**
         * Ids of the target layers, in the order the targets were given.
         */
        public int[] targetIds;
        /**
         * `Document.execute` selects this layer after the command runs when it is not null.
         */
        public Layer newSelection;

        /**
         * Layer ids in document order, taken right after the first application.
         */
        int[] postLayerIds;

        /**
         * The parameter holds layers, not ids; each layer's id is copied in order. An empty array
         * produces a log with no targets.
         */
        public Log(Layer[] targetIds)
            {
            this.targetIds = new int[targetIds.length];
            for (int i = 0; i < targetIds.length; i++)
                this.targetIds[i] = targetIds[i].getId();
            }

        int[] _getDocumentLayerIds(Document document)
            {
            List<Layer> layers = document.getLayers();
            int[] ids = new int[layers.size()];
            for (int i = 0; i < layers.size(); i++)
                {
                Layer layer = layers.get(i);
                ids[i] = layer.getId();
                }
            return ids;
            }

        public Layer[] getTargets(Document document, boolean ifEmptyUseAll)
            {
            List<Layer> layers = document.getLayers();
            // With no recorded targets, the flag decides between all document layers and none.
            if (targetIds.length == 0)
                {
                if (ifEmptyUseAll)
                    return layers.toArray(new Layer[layers.size()]);
                else
                    return new Layer[0];
                }
            // Slots follow the order of `targetIds`. For example, ids [7, 3] against document
            // layers with ids 3 and 7 give [layer 7, layer 3]. A repeated id fills every matching
            // slot with the same layer.
            Layer[] ret = new Layer[targetIds.length];
            for (Layer layer : layers)
                {
                // targetIds may be in any order; ret follows the order of
                // targetIds, not the document order.
                for (int index = 0; index < targetIds.length; index++)
                    if (targetIds[index] == layer.getId())
                        ret[index] = layer;
                }
            // Any slot left empty means that id no longer exists in the document.
            for (int i = 0; i < ret.length; i++)
                if (ret[i] == null)
                    throw new IllegalStateException(
                            "Target not found with id: " + targetIds[i]);
            return ret;
            }

        @Override
        public String toString()
            {
            return OH.format(this,
                    "target-ids=%s%s",
                    Arrays.toString(targetIds),
                    newSelection != null ? ", newSel=" + newSelection : "");
            }

        /**
         * Both the count and the order must match. For example, a snapshot of [4, 7] against
         * document ids [7, 4] passes the count check but throws on the first id.
         */
        public void validatePostLayers(Document document)
            {
            List<Layer> documentLayers = document.getLayers();
            if (documentLayers.size() != postLayerIds.length)
                throw new IllegalStateException(
                        "Command re-application resulted in a different count ("
                                + documentLayers.size()
                                + ") than the initial application ("
                                + postLayerIds.length + ")");
            for (int i = 0; i < documentLayers.size(); i++)
                if (documentLayers.get(i).getId() != postLayerIds[i])
                    throw new IllegalStateException(
                            "Command re-application resulted in different layer id's ("
                                    + Arrays.toString(
                                    _getDocumentLayerIds(document))
                                    + ") than the initial application ("
                                    + Arrays.toString(postLayerIds) + ")");
            }
        }

    }
