/*
 * Resolves the log's target layers against the given document and removes them all with a single
 * removeLayers call; there is no per-layer work.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;

/**
 * Command used to delete layers
 */
public class DeleteCommand extends Command {

    private static final long serialVersionUID = 6184979798814000945L;

    @Override
    public void applyLog(Document document, Log log) {
        document.removeLayers(log.getTargets(document, false));
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_delete);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_delete_24;
    }
}
