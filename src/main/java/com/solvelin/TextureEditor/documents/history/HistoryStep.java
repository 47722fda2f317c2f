package com.solvelin.TextureEditor.documents.history;

import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.zalvotec.helpers.Str;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** A history step describes the transition between 2 states in a {@link com.solvelin.TextureEditor.documents.Document} */
public class HistoryStep<CL extends Command.Log> implements Serializable {

    /** do not change, for serialization compatibility */
    private static final long serialVersionUID = 4582890749576049289L;

    /** The command who determined this step */
    private Command command = null;
    /** The command's log (after execution) */
    private Command.Log commandLog = null;

    /** document state, null while sleeping */
    private Document.State documentState = null;
    /** layers of this step, null while sleeping */
    private Layer[] layers = null;
    /** state of each step layer, null while sleeping */
    private Layer.State[] layerStates = null;

    /**
     * Layers are kept as references; only their states are duplicated. Each state is marked
     * read-only so the record can't change through it.
     */
    HistoryStep(final Document document,
                final List<Layer> layers) {

        this.documentState = document.getState().duplicate();
        this.layers = layers.toArray(new Layer[layers.size()]);
        this.layerStates = new Layer.State[this.layers.length];
        // save ref + duplicated state
        for (int i = 0; i < this.layers.length; i++) {
            Layer.State s = this.layers[i].getState().duplicate(false, null);
            s.markAsReadOnly();
            this.layerStates[i] = s;
        }
    }

    /** Log command & step in history
     * @param document current active document
     * @param layers current layers
     * @param command the executed command
     * @param log the command's log
     */
    HistoryStep(final Document document,
                final List<Layer> layers,
                final Command command, final Command.Log log) {
        this(document, layers);
        this.command = command;
        this.commandLog = log;
    }

    /** @return command who initiated this state */
    public Command getCommand() { return command; }
    /** @return Layer array */
    public Layer[] getLayers() { return layers; }
    /** @return states for each 1 layer */
    public Layer.State[] getLayerStates() { return layerStates; }
    public Document.State getDocumentState() { return documentState; }

    /** @return command log associated with this step */
    public Command.Log getCommandLog() { return commandLog; }
    /** Replays this state command over specified document
     * @param document current active document
     */
    @SuppressWarnings("unchecked")
    void reapply(final Document document) {
        // Both command and log are needed. Only the initial step lacks them, and it stays awake,
        // so a replay never reaches it.
        if (command != null && commandLog != null) {
            command.applyLog(document, commandLog);
            ((CL) commandLog).validatePostLayers(document);
        }
        else throw new IllegalStateException("Cannot applyLog step without command and log");
    }

    /** Save layer refs & states */
    void readStatesFrom(final Document document, final boolean deep_state) {
        List<Layer> _layers = document.getLayers();
        final int n = _layers.size();

        // Unlike the constructor, this reads layers from the document and does not mark the states
        // read-only.
        documentState = document.getState().duplicate();
        layers = _layers.toArray(new Layer[n]);
        layerStates = new Layer.State[n];
        for (int i = 0; i < n; i++) {
            Layer layer = layers[i];
            final Layer.State state = layer.getState().duplicate(deep_state, null);
            layerStates[i] = state;
        }
    }

    /** Set states & layers to document */
    void writeStatesTo(final Document document, final boolean deep_state) {
        // This needs an awake step, since a sleeping step's fields are null. States are duplicated
        // on write so later document edits leave the stored copies unchanged.
        document.setState(documentState.duplicate());
        document.setLayers(Arrays.asList(layers));
        for (int i = 0; i < layers.length; i++) {
            Layer layer = layers[i];
            final Layer.State state = layerStates[i].duplicate(deep_state, null);
            layer.setState(state);
        }
    }

    /** Release command, log & layer refs */
    public void destroy() {
        // After destroy the command is gone, so the step can't be rebuilt by reapply.
        command = null;
        commandLog = null;

        sleep();
    }

    /** Release document & layer refs */
    void sleep() {
        // The command and log are kept so a sleeping step can be rebuilt by replaying.
        documentState = null;
        layers = null;
    	layerStates = null;
    }

    /** @return true if the step's states are loaded */
    boolean isAwake() { return documentState != null; }

    @Override
    public String toString() {
        return Str.format("HistoryState(command=%s, log=%s%s)",
                command != null ? command.getClass().getSimpleName() : "?", commandLog,
                layers == null ? ", UNCACHED-STATE" : "");
    }


}
