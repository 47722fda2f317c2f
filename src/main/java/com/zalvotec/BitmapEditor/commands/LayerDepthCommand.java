/*
 * Moves one target layer within the document's layer list, either one place forward or backward,
 * or to the end or start of the list. A layer already at the relevant end stays where it is, and a
 * command with null target ids does nothing.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

import java.util.List;

public class LayerDepthCommand extends AbstractCommand {
    public static final String NAME = "depth";

    public enum DepthChange {
        bringForward, sendToBack, bringToFront, sendBackward
    }

    public LayerDepthCommand(BEDocument document, Object... args) {
        super(document, NAME, args);
        // Checked here so a wrong argument fails when the command is built; execute checks its own
        // args again because those are the ones it acts on.
        validate(args);
    }

    private void validate(Object[] args) {
        if (!(args[0] instanceof DepthChange)) throw new IllegalArgumentException(
                "DepthChange expected but was " + (args[0] == null ? "null" : args[0].getClass()));
    }

    @Override
    public void execute(boolean preview, Object... args) {
        validate(args);
        if(targetLayerIds == null) return ; // global layers change unsupported
        else if (targetLayerIds.size() != 1) throw new UnsupportedOperationException("Depth command only supports single layer change for now.");

        // Higher indices are further forward: bringToFront appends the layer at the end of this
        // list.
        List<BELayer> layers = doc.getLayers();

        BELayer layer = getTargetLayers().get(0);
        int idxOf = layers.indexOf(layer);

        DepthChange change = (DepthChange) args[0];
        if (change == DepthChange.bringForward) {
            // Example: in [A, B, C], bringing B forward removes it, giving [A, C], then reinserts
            // it at index 2: [A, C, B]; sending it to back instead gives [B, A, C].
            if (idxOf < layers.size() - 1) {
                layers.remove(idxOf);
                layers.add(idxOf + 1, layer);
            }
        } else if (change == DepthChange.bringToFront) {
            if (idxOf < layers.size() - 1) {
                layers.remove(idxOf);
                layers.add(layers.size(), layer);
            }
        } else if (change == DepthChange.sendBackward) {
            if (idxOf > 0) {
                layers.remove(idxOf);
                layers.add(idxOf - 1, layer);
            }
        } else if (change == DepthChange.sendToBack) {
            if (idxOf > 0) {
                layers.remove(idxOf);
                layers.add(0, layer);
            }
        }
    }

}
