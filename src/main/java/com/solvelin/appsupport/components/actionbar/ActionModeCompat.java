/*
 * Coordinates the contextual action bar for an activity by keeping one current ActionModeListener,
 * starting modes through the activity's support action mode, and closing them so that a listener's
 * destroy callback does not close a second time. When one mode replaces another, the replaced one
 * can be pushed onto statesHistory, and a later plain close pops it and reopens it, so nested
 * modes unwind in order. For list screens it wires click and long-click handlers that toggle
 * positions in a ListActionModeListener. updateSelectionListenerVisibility then opens, retitles or
 * closes the list mode from the resulting selected count.
 */
package com.solvelin.appsupport.components.actionbar;

import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;
import com.solvelin.appsupport.runnables.Runnable2;

import java.util.ArrayList;

public class ActionModeCompat {
    public interface OnListItemClickListener<T> {
        void onListItemClick(T item);
    }

    protected BaseActivity<?, ?> activity;
    protected boolean pendingDetachDestroy = false;

    protected ActionModeListener mode;

    /**
     * Stack of modes replaced by a newer one; the last element is the one reopened on the next
     * plain close.
     */
    protected ArrayList<ActionModeListener> statesHistory = new ArrayList<>();

    public ActionModeCompat(BaseActivity<?, ?> activity) {
        this.activity = activity;
    }

    public void setState(ActionModeListener newMode) {
        mode = newMode;
    }

    protected void closeActionMode(ActionModeListener newMode) {
        closeActionMode(newMode, true, false);
    }

    /**
     * Does nothing, not even the restore, unless the current mode holds a live actionMode.
     * finishMode false skips finish(), as on the path from onDestroyActionMode where the platform
     * mode is already ending. closedByUser is only passed on to the closed listener.
     */
    protected void closeActionMode(ActionModeListener newMode, boolean finishMode, boolean closedByUser) {
        if ((mode != null) && (mode.actionMode != null)) {
            if (finishMode) {
                mode.runCloseActionModeOnDestroy = false; // prevent to trigger previous this.mode.onDestroyActionMode()
                mode.actionMode.finish();
                mode.runCloseActionModeOnDestroy = true;
            }
            // Read before mode is nulled below, so the listener of the mode being closed is still
            // the one called.
            Runnable2<ActionModeListener, Boolean> onClosedActionModeListener = mode.onClosedActionModeListener;
            if (mode.actionMode != null) { // check is null again because actionModeDestroy() can be called between
                deselectIfList(mode);
                mode.actionMode = null;
                mode = null;
            }
            if (onClosedActionModeListener != null) {
                onClosedActionModeListener.run(newMode, closedByUser);
            }

            // restore from stack
            if (newMode == null && statesHistory.size() > 0) {
                // Pop and reopen without pushing again, so a restore never grows the stack. This
                // runs only on a plain close; when a new mode replaces this one the stack is kept
                // for that mode's close.
                ActionModeListener rml = statesHistory.get(statesHistory.size() - 1);
                statesHistory.remove(statesHistory.size() - 1);
                // Nothing is open at this point, so the start takes the opening branch whatever
                // force says.
                startActionMode(rml, false, false);
            }
        }
    }

    public void closeActionMode() {
        closeActionMode(null);
    }

    /**
     * Pushes only after the close and only for a non-null newMode. Because closeActionMode
     * restores from the stack only when newMode is null, passing newMode keeps the old mode from
     * being reopened before the new one starts.
     */
    protected void closePreviousIfNecessary(ActionModeListener newMode, boolean pushToHistory) {
        if ((mode != null) && (mode.actionMode != null)) {
            ActionModeListener prevMode = mode;
            closeActionMode(newMode, true, false);
            if (newMode != null) { // push to stack only if we are moving to some other new mode
                if (pushToHistory) {
                    statesHistory.add(prevMode);
                }
            }
        }
    }

    /**
     * Only list listeners hold a selection to clear.
     */
    protected void deselectIfList(ActionModeListener actionModeListener) {
        if (actionModeListener instanceof ListActionModeListener)
            ((ListActionModeListener) actionModeListener).deselect();
    }

    public ActionModeListener getActionModeListener() { // use with care
        return mode;
    }

    public boolean isActionModeOpened() {
        return getActionModeListener() != null && getActionModeListener().actionMode != null;
    }

    public void onActivityDetach() {
        pendingDetachDestroy = true;
    }

    /**
     * The list must use CHOICE_MODE_NONE because checks live in the listener's array and in
     * Item.selected, not in the list view. A null listener is rejected before anything is touched,
     * and the adapter is set before the choice mode is checked.
     */
    public <T> void prepareListViewForMultiSelect(ListViewWrapper listViewWrapper, final OnListItemClickListener<T> onItemSelected,
                                                               final ListActionModeListener listActionModeListener) {

        if (listActionModeListener == null)
            throw new Error("invalid listActionModeListener=" + listActionModeListener);

        final AdapterWrapper adapter = listActionModeListener.adapter;
        ListActionModeListener.setAdapter(listViewWrapper, adapter);
        if (listViewWrapper.getChoiceMode() != AbsListView.CHOICE_MODE_NONE)
            throw (new Error("Invalid listView.getChoiceMode()=" + listViewWrapper.getChoiceMode() + ". Must be AbsListView.CHOICE_MODE_NONE"));

        listViewWrapper.setOnTouchListeners(activity, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no mode open a tap is a plain selection: earlier checks are cleared, an
                // Item is flagged focus, and onItemSelected receives it.
                if (listActionModeListener.actionMode == null) {
                    deselectIfList(listActionModeListener);
                    Object item = adapter.getItem(position);
                    if (item instanceof Item) ((Item) item).focus = true;
                    if (onItemSelected != null) {
                        onItemSelected.onListItemClick((T) item);
                    }
                } else {
                    // While the mode is open a tap toggles that position, and the count update may
                    // retitle or close the mode.
                    listActionModeListener.setChecked(position, !listActionModeListener.isChecked(position));
                    updateSelectionListenerVisibility(listActionModeListener, position);
                }
                adapter.notifyDataSetChanged();
            }
        }, new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                processItemLongClick(listActionModeListener, adapter, position);
                // Returning true consumes the long press, so it does not also fire as a click.
                return true;
            }
        });
    }

    @Deprecated
    public <T> void prepareListViewForMultiSelect(final OnListItemClickListener<T> onItemSelected, final ListActionModeListener listActionModeListener) {
        prepareListViewForMultiSelect(new ListViewWrapper(listActionModeListener.listView), onItemSelected, listActionModeListener);
    }

    /**
     * With no mode open, earlier checks are cleared first, so the pressed position becomes the
     * only one. Pressing position 3 checks it, the count is 1, and the mode opens titled with item
     * 3.
     */
    public void processItemLongClick(ListActionModeListener actionModeListener, AdapterWrapper adapter, int position) {
        if (actionModeListener.actionMode == null) {
            actionModeListener.deselect();
        }
        actionModeListener.setChecked(position, !actionModeListener.isChecked(position));
        updateSelectionListenerVisibility(actionModeListener, position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes newMode when it is already the open mode, which rebuilds its menu and leaves
     * history untouched. force sends an already open mode through the full close-and-restart path
     * instead.
     */
    public void startActionMode(ActionModeListener newMode, boolean force, boolean pushToHistory) {
        if (newMode == null)
            throw (new Error("newActionModeListener=" + newMode));
        boolean actionModeOpened = isActionModeOpened();
        boolean sameMode = actionModeOpened && this.mode == newMode;
        if (sameMode)
            pushToHistory = false;

        if (sameMode && !force) {
            if (actionModeOpened) {
                Menu menu = this.mode.actionMode.getMenu();
                // Cleared because onCreateActionMode adds items, and adding onto the old menu
                // would duplicate them.
                menu.clear(); // all items must be re-added again
                this.mode.onCreateActionMode(this.mode.actionMode, menu);
            }
        } else {
            // Dismiss prev action mode if exists
            ActionModeListener prevMode = this.mode;

            closePreviousIfNecessary(newMode, pushToHistory);

            // If starting the new support mode ends the previous one, this flag keeps the previous
            // listener's onDestroyActionMode from scheduling a close that would arrive after mode
            // points at newMode.
            if (prevMode != null)
                prevMode.runCloseActionModeOnDestroy = false;
            newMode.actionMode = this.activity.startSupportActionMode(newMode);
            if (prevMode != null) prevMode.runCloseActionModeOnDestroy = true;

            this.mode = newMode;
            if (this.mode.onStartedActionModeListener != null)
                this.mode.onStartedActionModeListener.run();
            // Icon priority is the Drawable first, then a positive resource id, else the default
            // back arrow; nothing happens when the layout has no such view.
            ImageView closeDrawer = (ImageView) activity.findViewById(R.id.action_mode_close_button);
            if (closeDrawer != null) {
                if (this.mode.closeButtonIconDrawable != null) // has Drawable customization
                    closeDrawer.setImageDrawable(this.mode.closeButtonIconDrawable);
                else if (this.mode.closeButtonIconResId > 0) // has Icon ResId customization
                    closeDrawer.setImageResource(this.mode.closeButtonIconResId);
                else // no customization
                    closeDrawer.setImageResource(R.drawable.baseline_arrow_back_24);
            }
        }

        pendingDetachDestroy = false;
    }

    /**
     * Without a done listener this closes without calling finish() on the platform mode.
     */
    public void triggerOnDoneEvents() {
        if (mode != null) {
            if (mode.onDoneActionModeListener != null)
                mode.onDoneActionModeListener.run();
            else
                closeActionMode(null, false, false);
        }
    }

    /**
     * With a count above zero and no mode open, this installs a started listener that titles the
     * bar with the item at position, plus a done listener that closes the list mode, then starts
     * the mode with a history push. With a mode open it retitles and rebuilds the menu: two
     * checked gives "2 selected", and one gives that item's text.
     */
    protected void updateSelectionListenerVisibility(ListActionModeListener actionModeListener, final Integer position) {
        int selectedCount = actionModeListener.countSelected();
        if (selectedCount > 0) {
            if (actionModeListener.actionMode == null) {
                actionModeListener.setOnStartedActionModeListener(new Runnable() {
                    @Override
                    public void run() {
                        if (actionModeListener.actionMode != null) {
                            Object item = actionModeListener.adapter.getItem(position);
                            actionModeListener.actionMode.setTitle(item != null ? item.toString() : "item at " + position + " is " + item);
                        }
                    }
                });
                actionModeListener.setOnDoneActionModeListener(new Runnable() {
                    @Override
                    public void run() {
                        actionModeListener.closeListActionMode();
                    }
                });
                startActionMode(actionModeListener, false, true);
            } else { // list already selected. User selects another item
                actionModeListener.actionMode.setTitle(selectedCount > 1 ? (selectedCount + " selected") : actionModeListener.getFirstSelected().toString());
                Menu menu = actionModeListener.actionMode.getMenu();
                menu.clear();
                actionModeListener.onCreateActionMode(actionModeListener.actionMode, menu);
            }

        } else { // list is not selected anymore
            // A count of zero closes whatever mode is current, which also reopens a mode from
            // statesHistory if one is stacked.
            closeActionMode();
        }
    }

}
