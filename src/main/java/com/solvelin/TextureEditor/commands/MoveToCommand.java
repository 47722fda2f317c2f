/*
 * Moves one layer, held by reference from construction, to the absolute position (x, y); applyLog
 * ignores the document and the log and calls setLocation on that layer.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.OH;

public class MoveToCommand extends Command {

    private static final long serialVersionUID = 7036885868736005445L;

    private final Layer layer;
    protected final int x, y;

    public MoveToCommand(Layer layer, int x, int y) {
        this.layer = layer;
        this.x = x;
        this.y = y;
    }

    @Override
    public void applyLog(Document document, Log log) {
        layer.setLocation(x, y);
    }

    @Override
    public String getDescription() {
        // The coordinates are passed as format arguments, so the description shows the target
        // position.
        return getString(R.string.t_command_move_to, x, y);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_gps_fixed_24;
    }

    @Override
    public String toString() {
        return OH.format(this, "xy=%d,%d", x, y);
    }
}
