/*
 * Copies each target layer, moves the copy by a fixed offset and adds it to the document. IDs for
 * the copies are reserved in the Log when it is created, one per target, and matched to targets by
 * position, so reapplying the same log recreates copies with the same IDs.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

/**
 * Command used to duplicate layers
 */
public class DuplicateCommand extends Command<DuplicateCommand.Log> {

    private static final long serialVersionUID = 7820380862168104657L;

    private int offsetX;
    private int offsetY;

    public DuplicateCommand(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void applyLog(Document document, Log log) {
        Layer[] originals = log.getTargets(document, false);

        for (int i = 0; i < originals.length; i++) {
            Layer original = originals[i];

            Layer duplicate = original.duplicate(true);
            duplicate.setId(log.duplicateLayerIds[i]);
            // With offset (16, 16), an original at (10, 20) yields a copy at (26, 36).
            duplicate.setLocation(original.getX() + offsetX, original.getY() + offsetY);

            document.addLayers(duplicate);

            // With several targets, the selection ends on the last copy.
            log.newSelection = duplicate;
        }
    }

    @Override
    public Log createLog(Document document, Layer[] targetLayers) {
        return new Log(targetLayers);
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_duplicate);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_content_copy_24;
    }

    @Override
    public boolean requiresGLContext() {
        return true;
    }

    public static class Log extends Command.Log {

        private static final long serialVersionUID = -3612798841210264009L;

        int[] duplicateLayerIds;

        public Log(Layer[] targets) {
            super(targets);

            // The array length equals the target count, and index i is used for the i-th layer
            // returned by getTargets in applyLog.
            duplicateLayerIds = new int[targets.length];
            for (int i = 0; i < targets.length; i++)
                duplicateLayerIds[i] = Layer.nextId.getAndIncrement();                  // reserve a new ID for each duplicate
        }
    }

}
