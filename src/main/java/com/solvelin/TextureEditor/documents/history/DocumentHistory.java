package com.solvelin.TextureEditor.documents.history;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.analytics.A;
import com.zalvotec.helpers.Str;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Manages layers history for a document
 * ( for optimizations, {@link HistoryStep}s can be set to sleep mode )
 */
public class DocumentHistory implements Serializable {

    public static final boolean DEBUG = false;

    public static final long serialVersionUID = -7557630950738999497L;

    private void __debug(String msg) { }
    // with additional info
    private void __debugHistory(String msg) { if (DEBUG) new DocumentHistoryDump(this, msg).run(); }

    /** History entries.
     * locked on this object when writing to it, to avoid ConcurrentModificationException
     */
    final HistorySteps steps = new HistorySteps();
    /** position in history list (0..{@link #steps} list size - 1 ) */
    int currentPos;

    /** document connected with history */
    protected final Document document;

    /** current layers list, copied to each {@link HistoryStep} */
    private CopyOnWriteArrayList<Layer> currentLayers = new CopyOnWriteArrayList<>();


    /**
     * Cached limit, shared by all histories because it is static. It is recomputed from the app
     * setting only while it is 0.
     */
    private static int MAX_AWAKE_HISTORY_STATES = 0;

    /** @return the minimal amount of steps that must be kept "alive" */
    final int _getMaxAwakeHistoryStates() {
        // The +1 keeps the current position awake on top of the configured entries. For example,
        // setting 5 gives 6, and setting 0 gives max(1, 0) + 1 = 2.
        return MAX_AWAKE_HISTORY_STATES == 0
                ? (MAX_AWAKE_HISTORY_STATES = Math.max(1, TEApplication.getApp().getHistoryEntries()) + 1) // +1 current pos
                : MAX_AWAKE_HISTORY_STATES;
    }

    /** Remove history steps since newPos (inclusive) */
    private void _removeStepsFrom(final int newPos) {

        if (newPos >= steps.size())
            return; // success

        __debug("remove steps since " + newPos);
        // destroy all steps, no matter awake or not
        for (int i = newPos; i < steps.size(); i++)
            steps.get(i).destroy();
        // The lock is held only for the structural change; readers that iterate steps take the
        // same lock.
        synchronized (steps) {
            steps.subList(newPos, steps.size()).clear();
        }

    }

    /** Create history initialized with given document and initial layers */
    public DocumentHistory(Document document) {
        this.document = document;

        synchronized (steps) {
            // The first step has no command and is the base for replays. It is never slept because
            // position 0 is skipped.
            steps.add(new HistoryStep(document, currentLayers));
        }
        currentPos = 0;

        __debugHistory("BEGIN");
    }

    /** Sets the current layers list */
    public void setCurrentLayers(final Collection<? extends Layer> layers) {
        this.currentLayers = new CopyOnWriteArrayList<>(layers);
    }

    public List<Layer> getCurrentLayers() { return currentLayers; }

    /** Clears previous steps, set current state as initial (position = 0) */
    public void clear() {
        __debug("clear()");
        // This removes everything, including the old initial step. A new initial step is added at
        // once, so steps is never empty and currentPos 0 stays valid.
        _removeStepsFrom(0);
        synchronized (steps) {
            steps.add(new HistoryStep(document, currentLayers));
        }
        currentPos = 0;

        __debugHistory("AFTER reset()");
    }

    /** Register a command and modified document layers after it (if any other commands are after, they are removed)
     * @param command Command to be executed. Its result is logged.
     * @return the log
     * @throws RuntimeException on command errors
     */
    public Command.Log execute(final Command command, final Layer[] originals) {
        __debug("execute(" + command + ", " + Str.join(", ", originals, "[", "]") + ")");
        // The redo branch is dropped first so the new step lands at currentPos + 1.
        _removeStepsFrom(currentPos + 1); // discard pending commands ( from cancel-redo )
        try {

            Command.Log log = command.execute(document, originals);
            synchronized (steps) {
                // The snapshot is taken from currentLayers, not from the document, so it holds
                // whatever setCurrentLayers last received.
                steps.add(new HistoryStep(document, currentLayers, command, log));
            }
            currentPos++;
            // This sleeps the step that just fell behind the awake window. For example, with max 6
            // and size 10, step 4 sleeps and steps 5 to 9 stay awake.
            _sleepAndRecycleIfNeeded(steps.size() - _getMaxAwakeHistoryStates()); // sleep step after threshold

            __debugHistory("AFTER execute()");
            return log;
        } catch (Throwable t) {
            // On failure the document is restored to the current step and the error is rethrown.
            // Redo steps removed above are not brought back.
            steps.get(currentPos).writeStatesTo(document, false); // apply last saved state
            __debugHistory("AFTER ERROR execute()");
            TRenderer.GC(); // to delete created textures
            throw t;
        }
    }


    /** Set arbitrary position as current */
    private void _setCurrentPos(final int newPos) {
        // sleep prev
        _sleepAndRecycleIfNeeded(currentPos);
        currentPos = newPos;

        __debugHistory("AFTER _setCurrentPos(" + newPos + ")");
    }

    /** Sleeps a step (if not already sleeping) */
    private void _sleepAndRecycleIfNeeded(final int pos) {
        __debug("_sleepAndRecycleIfNeeded(" + pos + "), steps.size()=" + steps.size() + ", max-states=" + _getMaxAwakeHistoryStates());
        // Position 0 must stay awake so replays always find an awake step to start from.
        if (pos <= 0) // initial state, sleeping would make no sense
            return;
        if (pos > steps.size() - _getMaxAwakeHistoryStates()) { // steps too close to current pos
            return;
        }

        HistoryStep step = steps.get(pos);
        if (!step.isAwake()) // already asleep
            return;

        __debug("sleep(" + pos + ")");
        step.sleep();
    }

    public HistorySteps getAllSteps() { return steps; }

    /** Persisting reads steps on another thread, so it takes their lock too */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        synchronized (steps) { out.defaultWriteObject(); }
    }

    public HistoryStep getCurrentStep() {
        return steps.get(currentPos);
    }
    /** @return current history position (0 - n) */
    public int getCurrentPosition() { return currentPos; }

    /** Move to new step determined by move value
     * Op may be async
     * @param move difference between current position and new position
     * @param onDone action called when op done.
     *      Not called if op ignored
     */
    public void moveUsync(final int move, final Runnable onDone) {
        final int newPos = currentPos + move;
        if (newPos >= 0 && newPos < steps.size())
            _awakeAndSetPosUsync(newPos, onDone);
        else
            if (move < -1 || move > 1) // single-step moves out of range are silently ignored
                A.sendNonFatalException("Invalid move=" + move + ", currentPos=" + currentPos + ", steps.size()=" + steps.size());
    }
    /** Wake if needed a step and write its states to the document. If the step is sleeping, begin from closest awake step
     * and replay needed commands in a worker thread
     * @param onDone action called when finished. Not called on error */
    private void _awakeAndSetPosUsync(final int newPos, final Runnable onDone) {

        final HistoryStep step = steps.get(newPos);
        // On this path onDone runs on the caller's thread. On the sleeping path it runs on the
        // worker thread.
        if (step.isAwake()) { // already awake, just write its states
            step.writeStatesTo(document, false);

            _setCurrentPos(newPos);
            if (onDone != null)
                onDone.run();
        } else // have to awake and parse all steps between it and awake_pos
            document.runInWorkerAsync(new Runnable() {
                @Override
                public void run() {
                    // Replay starts from the nearest awake step before newPos and reapplies each
                    // logged command up to newPos.
                    int j = steps.getNewestAwakePosBefore(newPos); // start from awake
                    steps.get(j).writeStatesTo(document, false); // first awake, get document, layers, states
                    // from after awake up to newPos, reapply to wake up
                    while (++j <= newPos) {
                        __debug("BEFORE steps[" + j + "].reapply()");
                        steps.get(j).reapply(document);
                    }
                    // Reading the states back wakes only newPos, so the next move to it is
                    // synchronous. The intermediate steps stay asleep.
                    steps.get(newPos).readStatesFrom(document, false);
                    _setCurrentPos(newPos);
                    if (onDone != null) onDone.run();
                }
            });

    }

    /** @return layer states from all awake steps */
    public List<Layer.State> getAllAwakeStepsLayerStates() {

        List<Layer.State> list;

        list = new ArrayList<>();
        // This uses the same lock as the writers, so the list can't change while it is iterated.
        synchronized (steps) {
            for (HistoryStep step : steps) {
                if (step.isAwake()) {
                    Layer.State[] _stepStates = step.getLayerStates();
                    Collections.addAll(list, _stepStates);
                }
            }
        }

        return list;
    }

    @Override
    public String toString() { return Str.format("TLayersHistory(%d/%d)", currentPos, steps.size()); }

    /** Append layer info to {@link StringBuilder} */
    final void _appendLayerInfo(StringBuilder sb, int i, Layer layer, Layer.State state_) {
        String texInfo = "";
        if (state_ instanceof ImageLayer.State) {
            texInfo = "(??)";
            try {
                ImageLayer.State state = (ImageLayer.State) state_;
                texInfo = "(t" + state.texture + ")";
            } catch (IllegalStateException ignored) { }
        }
        // A separator goes before every entry except the first.
        if (i > 0) sb.append(", ");
        sb.append(layer.getName() != null ? "\"" + layer.getName() + "\"" : "null");
        sb.append(" " + OH.identity(layer) + "(s" + state_.id + texInfo + ")"
                + " @" + state_.x + "," + state_.y
        );
    }

}
