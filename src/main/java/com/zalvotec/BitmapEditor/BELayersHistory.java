package com.zalvotec.BitmapEditor;

import com.solvelin.appsupport.runnables.Event1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Linear undo history. Each HistoryState holds a layer list and saved layer states, and its
 * transitionCommand leads to the next state. Only states near the end stay awake. Older states
 * fall asleep and are rebuilt by replaying commands from the newest awake state before them.
 */
public class BELayersHistory {

    private int currentPos;
    public BEDocument doc;
    public BEWorker worker;

    public Event1<BELayer> onLayerAdd = new Event1();

    public Event1<HistoryState> onStateChanged = new Event1();
    public Event1<AbstractCommand> onCommandInvoked = new Event1();
    public Event1<BELayer> onSelectedLayerChanged = new Event1();

    public HistoryStates history;
    /**
     * Static, so it is shared by every history instance, and setMaxUndoStates changes it for all
     * of them.
     */
    public static int maxAwakeHistoryStates = 7; // how many canvas states to keep in memory

    public AbstractCommand lastPreviewCommand; // the command for which a preview is ongoing, or null if doing nothing/ finished previewing

    protected BELayer selectedLayer;

    protected class HistoryState {

        public CopyOnWriteArrayList<BELayer> layers = new CopyOnWriteArrayList<>();
        public HashMap<BELayer, BELayer.State> layerStates = null;
        /**
         * transitionCommand of state i produces state i + 1. The newest state has none until a
         * command is executed from it.
         */
        public AbstractCommand transitionCommand; // the command that leads from this state to the next one
        public int canvasWidth;
        public int canvasHeight;
        /**
         * A sleeping state has null layers and layerStates. It must be rebuilt with awake() before
         * it can be used.
         */
        public boolean sleeping = false; // true if the layers are not meant to be used (and removed if necessary)

        public HistoryState() {
        }

        /**
         * Restore the layers' states from the saved layer-states of this state
         */
        protected void restoreLayerStates() {
            // Layers get clones, so the saved states can be restored again later. layerStates must
            // not be null here.
            for (Map.Entry<BELayer, BELayer.State> i : layerStates.entrySet())
                i.getKey().setState(i.getValue().clone());
        }

        protected void saveLayerStates() {
            // Replaces any earlier snapshot with clones of the layers' current states.
            layerStates = new HashMap(layers.size());
            for (BELayer layer : layers)
                layerStates.put(layer, layer.getState().clone());
        }

        public void awake(HistoryState copyFrom) throws IOException {
            awake(copyFrom.layers, copyFrom.layerStates);
        }

        public void awake(CopyOnWriteArrayList<BELayer> copyLayers, HashMap<BELayer, BELayer.State> copyLayerStates) throws IOException {
            // The list is copied, so later adds and removes on this state leave the source state's
            // list unchanged.
            layers = new CopyOnWriteArrayList<>(copyLayers);
            layerStates = new HashMap(copyLayerStates.size());
            for (Map.Entry<BELayer, BELayer.State> i : copyLayerStates.entrySet()) {
                BELayer layer = i.getKey();
                BELayer.State state = i.getValue().clone();
                layer.setState(state);
                layerStates.put(layer, state);
            }
            sleeping = false;
        }

        public void sleep() {
            layers = null;
            layerStates = null;
            sleeping = true;
        }

        public void recycle() {
            if (layers != null) {
                // If one layer fails to recycle, the error is swallowed so the remaining layers
                // are still recycled.
                for (int i = 0; i < layers.size(); i++) {
                    BELayer layer = layers.get(i);
                    if (layer != null)
                        try {
                            layer.recycle();
                        } catch (Throwable e) {
                        }
                }
                layers = null;
            }
            if (layerStates != null) {
                for (BELayer.State i : layerStates.values())
                    i.recycle();
                layerStates = null;
            }
            transitionCommand = null;
        }

        @Override
        public HistoryState clone() {
            // Only the layer list and canvas size are copied. layerStates, transitionCommand and
            // sleeping keep their defaults, so layerStates is filled later by saveLayerStates.
            HistoryState clone = new HistoryState();
            clone.layers = new CopyOnWriteArrayList(layers);
            clone.canvasWidth = canvasWidth;
            clone.canvasHeight = canvasHeight;
            return clone;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "{HistoryState layers=%s tcom=%s%s}",
                    Str.join(",", layers, "[", "]"), transitionCommand != null ? transitionCommand.getClass().getSimpleName() : "?",
                    sleeping ? " SLEEPING" : "");
        }
    }

    protected class HistoryStates extends ArrayList<HistoryState> {

        private static final long serialVersionUID = 1L;

        /**
         * Searches strictly before pos. State 0 is never put to sleep, so the search always finds
         * a state unless that rule is broken.
         */
        public int getNewestUnrecycledStatePosBefore(int pos) {
            for (int i = pos - 1; i >= 0; i--) {
                if (!get(i).sleeping)
                    return i;
            }
            throw new Error("The first state of history should never be recycled");
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "{HistoryStates states=%s}", Str.join("|", this, "[", "]"));
        }
    }

    public BELayersHistory(BEDocument doc) {
        this.doc = doc;
        worker = doc.worker;

        history = new HistoryStates();
        // State 0 is the replay anchor for sleeping states and is never put to sleep.
        history.add(new HistoryState()); // first state with no layers and no command
        currentPos = 0;
    }

    protected void _applyHistoryPosition(int pos) {
        __debug("_applyHistoryPosition(" + pos + "), currentPos=" + currentPos);

        int oldPos = currentPos;
        // A state created by _executeCommand has no snapshot yet. Save one so the history can come
        // back to this position later.
        if (getCurrentState().layerStates == null)
            getCurrentState().saveLayerStates();

        try {
            if (!history.get(pos).sleeping) {
                _updateLayerStates(pos, false);
                _setCurrentPos(pos);
            } else {
                __debugHistory("_applyHistoryPosition() 1");
                // Replay path. Restore the layers to the nearest awake earlier state using clones,
                // so replaying does not alter that state's stored snapshot. Then rebuild the
                // target state.
                int startPos = history.getNewestUnrecycledStatePosBefore(pos);
                _updateLayerStates(startPos, true);
                // The position moves before replaying, so getCurrentState() and getCurrentLayers()
                // refer to the target while the commands run.
                history.get(pos).awake(history.get(startPos)); // wake the target state from the newest awake state before it
                _setCurrentPos(pos);
                __debugHistory("_applyHistoryPosition() 2");
                // replay the commands between the awake state and the target
                for (int i = startPos; i < pos; i++) {
                    __debug("history[" + i + "].command.invoke()");
                    history.get(i).transitionCommand.invoke();
                }
                history.get(pos).saveLayerStates();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The state being left may now be far enough back to put to sleep.
        _sleepAndRecycleIfNeeded(oldPos);

        onStateChanged.call(getCurrentState());

        __debugHistory("_applyHistoryPosition()");
    }

    /**
     * Sets the layers' deleted flags and states to those of the given history position
     *
     * @param restoreFromHistoryPos the history position to restore from
     * @param keepRestoreStates     true to apply clones so the stored states stay untouched
     * @throws IOException
     */
    protected void _updateLayerStates(int restoreFromHistoryPos, boolean keepRestoreStates) throws IOException {
        __debug("_updateLayerStates(" + restoreFromHistoryPos + ", " + keepRestoreStates + "), currentHistoryPos=" + currentPos);

        // Already at this position, so there is nothing to change.
        if (restoreFromHistoryPos == currentPos)
            return;
        List<BELayer> oldLayers = history.get(currentPos).layers;
        List<BELayer> newLayers = history.get(restoreFromHistoryPos).layers;
        Map<BELayer, BELayer.State> newLayerStates = history.get(restoreFromHistoryPos).layerStates;

        // first deleted layers
        for (BELayer layer : oldLayers) {
            // Layers are shared between states, so they are only flagged as deleted, never
            // destroyed here.
            boolean deleted = !newLayers.contains(layer);
            if (deleted) {
                layer.setDeleted(true);
                __debug("delete layer " + layer + " (text=" + layer.listItem.getText() + ")");
            }
        }
        // then add/restore remaining layers
        for (BELayer layer : newLayers) {
            boolean restore = !oldLayers.contains(layer);

            if (restore) {
                layer.setDeleted(false);
                __debug("add layer " + layer);
            }

            BELayer.State newLayerState = newLayerStates.get(layer);
            if (keepRestoreStates)
                newLayerState = newLayerState.clone();
            layer.setState(newLayerState);

            // Move the buffer back to RAM if it fits
            if (!restore && newLayerState.bmp != null && newLayerState.bmp.getDataBufferType() == 2
                    && newLayerState.bmp.getBuffer().fitsInRAM())
                newLayerState.bmp.getBuffer().tryUseRAM();
        }
    }

    protected void _executeCommand(AbstractCommand command) {
        __debug("_executeCommand(" + command + "), currentPos=" + currentPos + ", history.size()=" + history.size());

        // clear history-redo so far
        if (currentPos < history.size() - 1) {
            __debug("clear history");
            history.subList(currentPos + 1, history.size()).clear();
        }

        // remember this commandTransition and insert it as a new history-state
        // (layers are not modifed yet and layerStates is new/empty)
        getCurrentState().transitionCommand = command;
        history.add(getCurrentState().clone());
        // The position advances before invoke, so the command acts on the new state.
        _setCurrentPos(currentPos + 1);

        try {
            command.invoke();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (BEProgressInterruptedError e) {
            // The new state and the advanced position stay in the history; only the buffers are
            // cleared before rethrowing.
            doc.clearBuffers(); // the operation was interrupted
            throw e; // rethrow exception
        }

        // Checks the state that just reached the awake limit. Example: with 7 awake states and 10
        // states in total, position 3 is put to sleep.
        _sleepAndRecycleIfNeeded(history.size() - maxAwakeHistoryStates);

        onCommandInvoked.call(command);
        onStateChanged.call(getCurrentState());
        __debugHistory("_executeCommand()");
    }

    protected void _setCurrentPos(int pos) {
        if (selectedLayer != null) {
            HistoryState state = history.get(pos);
            int i = state.layers.indexOf(selectedLayer);
            if (i == -1)
                selectedLayer = null;
        }
        currentPos = pos;
    }

    protected void _sleepAndRecycleIfNeeded(int posToRecycle) {
        __debug("_sleepAndRecycleIfNeeded(" + posToRecycle + "), history.size()=" + history.size() + ", maxAwakeHistoryStates=" + maxAwakeHistoryStates);
        // Position 0 is never put to sleep. Only states at least maxAwakeHistoryStates back from
        // the end qualify. Example: with 10 states and a limit of 7, positions 1 to 3 qualify.
        if (posToRecycle > 0 && posToRecycle <= history.size() - maxAwakeHistoryStates) {
            HistoryState state = history.get(posToRecycle);

            if (!state.sleeping) {
                __debug("sleep(" + posToRecycle + ")");
                // Buffers are compared by the object getBuffer() returns. A buffer shared with an
                // awake state must survive this state going to sleep.
                Set<Object> inUse = new HashSet<>();
                { // Get buffers that are still in use by all unsleeping history
                    // states; we don't care about sleeping states in the history
                    for (HistoryState s : history) {
                        if (s != state && !s.sleeping && s.layerStates != null)
                            for (Map.Entry<BELayer, BELayer.State> e : s.layerStates.entrySet())
                                inUse.add(e.getValue().bmp.getBuffer());
                    }
                }

                for (Map.Entry<BELayer, BELayer.State> e : state.layerStates.entrySet()) {
                    BELayer.State layerState = e.getValue();
                    __debug("in use? state.dbID=" + layerState.bmp.getBuffer().dataBufferId + " = "
                            + inUse.contains(layerState.bmp.getBuffer()));
                    // only recycle if not in use by other states still
                    if (!inUse.contains(layerState.bmp.getBuffer()))
                        layerState.recycle();

                }
                // Drops the layer list and snapshot. Reaching this position again requires a
                // replay.
                state.sleep();
            }
        }
    }

    /**
     * Adds a new layer. If no name, automatically names it <code>"Layer "+number</code>.
     *
     * @param layer the layer to add.
     */
    public void addLayer(BELayer layer) {
        // The number is the count plus one before adding, so with 2 layers the new one is named
        // "Layer 3". Names can repeat after layers are removed.
        if (Str.isEmpty(layer.getName()))
            layer.setName(worker.t(R.string.Layer) + " " + (getCurrentLayers().size() + 1));
        // Changes the current state directly; no history step is recorded.
        getCurrentLayers().add(layer);
        onLayerAdd.call(layer);
        onStateChanged.call(getCurrentState());
    }

    public void applyPreviewCommand() {
        __debug("applyPreviewCommand()");
        if (lastPreviewCommand == null) {
            D.e("No preview-command to apply");
            return;
        }

        // Undo the preview's changes first, so the command runs on the pre-preview layers.
        getCurrentState().restoreLayerStates();
        _executeCommand(lastPreviewCommand);
        lastPreviewCommand = null;
    }

    public boolean canRedo(int steps) {
        // Example: at position 2 of 5 states, at most 2 steps can be redone.
        return currentPos + steps < history.size();
    }

    public boolean canUndo(int steps) {
        // Undo can go back as far as position 0, the initial empty state.
        return currentPos - steps >= 0;
    }

    public void cancelPreviewCommand() {
        // Only forgets the preview; the layers' states are not restored here.
        lastPreviewCommand = null;
    }

    public void clearRedos() {
        // When already at the end, the sublist is empty and nothing is removed.
        if (currentPos < history.size())
            history.subList(currentPos + 1, history.size()).clear();
    }

    /**
     * Executes a new command that is NOT a preview of a previous command. The command is added to the list of history transitionCommands
     *
     * @param command the command to execute
     * @throws IOException
     */
    public void executeNewCommand(AbstractCommand command) throws IOException {
        __debug("executeNewCommand(" + command + ")");

        // if we were previewing a previous command we need to restore the layerStates
        if (lastPreviewCommand != null)
            getCurrentState().restoreLayerStates();
        else
            // no previewing was done, save current states
            getCurrentState().saveLayerStates();

        _executeCommand(command);

        // A preview still pending when a new command runs is discarded.
        if (lastPreviewCommand != null) {
            D.e("a command was run while a previous command preview was not done");
            lastPreviewCommand = null;
        }
    }

    /**
     * Runs a preview of the command without adding it to the history
     *
     * @param command the command to preview
     * @throws IOException
     */
    public void previewCommand(AbstractCommand command) throws IOException {
        __debug("previewCommand(" + command + ")");
        // only replace the previous command with a new one of the same type (e.g. contrast-commands)
        if (lastPreviewCommand != null && command.getClass() != lastPreviewCommand.getClass())
            D.e("replaceLastCommand() should only replace another command of the same type");
        // The baseline is saved only once, so it holds the pre-preview state and not the result of
        // an earlier preview.
        if (lastPreviewCommand == null)
            getCurrentState().saveLayerStates(); // save the layer states on the first preview
        lastPreviewCommand = command;
        command.invokePreviewOnly();
        __debugHistory("previewCommand(" + command + ")");
    }

    /**
     * @return the layers of the current History-position
     */
    public CopyOnWriteArrayList<BELayer> getCurrentLayers() {
        return getCurrentState().layers;
    }

    public HistoryState getCurrentState() {
        return history.get(currentPos);
    }

    /** @return the index of the selected layer in the current layers, or null */
    public List<Integer> getSelectedLayerIds() {
        if (selectedLayer != null) {
            int pos = getCurrentLayers().indexOf(selectedLayer);
            if (pos >= 0)
                return Arrays.asList(pos);
            else
                BEA.sendDebugEvent("BELayersHistory.getSelectedLayerIds() selectedLayer not in current-layers",
                        "selectedLayer=" + selectedLayer + ", " + "getCurrentLayers()=" + Str.join(";", getCurrentLayers(), "[", "]")
                                + ", trace=" + ErrorDescriptor.getTrace() + ", pos=" + currentPos + ", history=" + history);
        }
        return null;
    }

    public List<BELayer> getSelectedLayers() {
        if (selectedLayer != null)
            if (getCurrentLayers().indexOf(selectedLayer) >= 0)
                return Arrays.asList(selectedLayer);
            else
                BEA.sendDebugEvent("BELayersHistory.getSelectedLayers() selectedLayer not in current-layers",
                        "selectedLayer=" + selectedLayer + ", " + "getCurrentLayers()=" + Str.join(";", getCurrentLayers(), "[", "]")
                                + ", trace=" + ErrorDescriptor.getTrace() + ", pos=" + currentPos + ", history=" + history);
        return null;
    }

    public void recycle() {
        // The instance cannot be used afterwards: its events and history are null.
        doc = null;
        worker = null;
        onLayerAdd = null;
        onStateChanged = null;
        onCommandInvoked = null;
        onSelectedLayerChanged = null;
        lastPreviewCommand = null;
        selectedLayer = null;

        if (history != null) {

            for (int i = 0; i < history.size(); i++) {
                HistoryState state = history.get(i);
                state.recycle();
            }
            history.clear();
            history = null;
        }
        selectedLayer = null;
    }

    /**
     * Redoes steps transitions
     *
     * @param steps number of transitions to redo
     */
    public void redo(int steps) {
        if (canRedo(steps))
            _applyHistoryPosition(currentPos + steps);
    }

    /**
     * Remove the layer and notify the state listeners.
     *
     * @param layer the layer to remove
     * @throws IOException
     */
    public void removeLayer(BELayer layer) throws IOException {
        // Not recorded as a history step. The layer is flagged as deleted, not destroyed.
        getCurrentLayers().remove(layer);
        layer.setDeleted(true);
        if (selectedLayer == layer)
            setSelectedLayer(null);
        onStateChanged.call(getCurrentState());
    }

    public void removeLayers(Iterable<BELayer> iterable) throws IOException {
        for (BELayer layer : iterable) {
            getCurrentLayers().remove(layer);
            layer.setDeleted(true);

            if (selectedLayer == layer)
                setSelectedLayer(null);
        }
        onStateChanged.call(getCurrentState());
    }

    public BELayersHistory setMaxUndoStates(int nStates) {
        // Two awake states are kept on top of the requested undo count. Example: 5 gives 7, and a
        // negative value gives 2.
        maxAwakeHistoryStates = Math.max(nStates, 0) + 2;
        return this;
    }

    public void setSelectedLayer(int id) {
        // A negative id counts from the end, so -1 selects the last layer.
        if (id < 0)
            id += getCurrentLayers().size();
        setSelectedLayer(getCurrentLayers().get(id));
    }

    public void setSelectedLayer(BELayer l) {
        selectedLayer = l;

        // Only layers in the current state get their selected flag updated.
        for (BELayer layer : getCurrentLayers())
            layer.setSelected(layer == l);

        onSelectedLayerChanged.call(l);
    }

    public BELayer getSelectedLayer() {
        return selectedLayer;
    }

    @Override
    public String toString() {
        return String.format("{BELayersHistory %d/%d}", currentPos, history.size());
    }

    public void undo(int steps) {
        if (canUndo(steps))
            _applyHistoryPosition(currentPos - steps);
    }

    public String getMemoryInfo() {
        // The position is shown 1-based, for example "3/5" for position 2.
        return new StringBuffer().append(currentPos + 1 + "/" + history.size()).toString();
    }

    /**
     * @return all commands from the beginning up to the current state
     */
    public AbstractCommand[] getAllRunCommands() {
        // The commands stored on states 0 to currentPos-1 lead to the current state. At position 0
        // the array is empty.
        int count = Math.max(0, currentPos);
        AbstractCommand[] t = new AbstractCommand[count];
        for (int i = 0; i < count; i++)
            t[i] = history.get(i).transitionCommand;
        return t;
    }

    public int getCurrentHistoryPosition() {
        return currentPos;
    }

    public void __debug(String msg) {
    }

    public void __debugHistory(String prefix) {
    }

}
