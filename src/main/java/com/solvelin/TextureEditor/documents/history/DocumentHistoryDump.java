/*
 * Writes a text dump of a DocumentHistory to the debug log. It lists every step with the command
 * and log that led to it, its awake state, canvas size and layers, then the document's live layers
 * so the two can be compared.
 */
package com.solvelin.TextureEditor.documents.history;

import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

/** Used for dumping document history informations
 * used when debugging */
class DocumentHistoryDump implements Runnable {

    /** History */
    final DocumentHistory history;
    /** dump's title */
    final String title;

    /** Creates dumper */
    DocumentHistoryDump(DocumentHistory history, String title) {
        this.history = history;
        this.title = title;
    }

    // dump
    @Override
    public void run() {
        D.w("  ========== ========== ========== ==========");
        D.w("  [HH] -= " + title + " =-  " + "(document=" + history.document + ", max-states=" + history._getMaxAwakeHistoryStates() + ")");

        // steps
        for (int si = 0; si < history.steps.size(); si++) {
            HistoryStep step = history.steps.get(si);
            Command command = step.getCommand();
            Command.Log log = step.getCommandLog();
            // While a step sleeps, its layers, states and document state are null; the checks at
            // the canvas-size and layer lines depend on this.
            Layer[] layers = step.getLayers(); // may be sleeping, then fields are null
            Layer.State[] layerStates = step.getLayerStates();
            Document.State documentState = step.getDocumentState();

            // The initial step at position 0 has no command or log, so no "->" line is printed for
            // it.
            boolean firstStep = si == 0 && command == null && log == null;
            if (!firstStep) {
                StringBuilder sb = new StringBuilder("            -> " + (command != null ? command.toString() : "??"));
                if (log != null) sb.append("        log: " + log);
                D.w(sb.toString());
            }

            StringBuilder sb = new StringBuilder();
            // Braces mark a sleeping step and parentheses an awake one; "*" marks the current
            // position, so an awake current step 3 prints "(*3)" and a sleeping step 2 prints "{
            // 2}".
            sb.append("  " + (!step.isAwake() ? "{" : "(") + (si == history.currentPos ? "*" : " ") + si + (!step.isAwake() ? "}" : ")"));
            sb.append(" [" + (documentState != null ? documentState.canvasWidth + "x" + documentState.canvasHeight : "-")
                    + "]  ");
            if (layers != null) {
                sb.append("<");
                for (int li = 0; li < layers.length; li++)
                    history._appendLayerInfo(sb, li, layers[li], layerStates[li]);
                sb.append(">");
            }
            else sb.append('-');
            D.w(sb.toString());
        }

        // compare step with document
        if (history.document.getHistory() != null) {
            D.w("  ---------- (active layers and states) ----------");
            StringBuilder sbr = new StringBuilder();
            for (int i = 0; i < history.document.getLayers().size(); i++) {
                Layer layer = history.document.getLayers().get(i);
                history._appendLayerInfo(sbr, i, layer, layer.getState());
            }
                D.w(Str.format("  (**) [%dx%d]" + "  <%s>",
                        history.document.getCanvasWidth(), history.document.getCanvasHeight(),
                        sbr
                ));
        }
        D.w("  ========== ========== ========== ==========");
    }
}
