/*
 * Moves the single selected layer within the document's layer list, where index 0 is the back and
 * the end is the front. applyLog removes the layer, derives a new index from its old one and the
 * chosen Reorder, clamps that index, reinserts the layer and hands the list back to the document.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.MH;

import java.util.List;

public class ReorderCommand extends Command {

    private static final long serialVersionUID = 6148078908194721590L;

    private Reorder reorder;

    public ReorderCommand(Reorder reorder) {
        this.reorder = reorder;
    }

    @Override
    public void applyLog(Document document, Log log) {
        if (log.targetIds.length == 0)
            throw new UnsupportedOperationException("ReorderCommand requires a selected layer");
        if (log.targetIds.length > 1)
            throw new UnsupportedOperationException("ReorderCommand does not support multiple layers yet");

        List<Layer> layers = document.getLayers();
        Layer src = log.getTargets(document, false)[0];
        int position = layers.indexOf(src);
        // The new index is applied to the shortened list. With A, B and C, bringing A forward
        // removes it from index 0 and inserts it at 1, giving B, A, C.
        layers.remove(src);
        // BRING_TO_FRONT takes the last branch, and the list's size appends the layer at the end.
        if (reorder == Reorder.BRING_FORWARD)
            position++;
        else if (reorder == Reorder.SEND_BACKWARD)
            position--;
        else if (reorder == Reorder.SEND_TO_BACK)
            position = 0;
        else position = layers.size();

        // Clamp the position to valid range to avoid IndexOutOfBoundsException
        position = MH.clamp(position, 0, layers.size());

        layers.add(position, src); // re-insert layer at its new position
        document.setLayers(layers);
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_reorder, reorder);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_unfold_more_24;
    }

    public enum Reorder {
        BRING_TO_FRONT, BRING_FORWARD, SEND_BACKWARD, SEND_TO_BACK
    }
}
