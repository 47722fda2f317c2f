package com.solvelin.appsupport.components.actionbar;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.solvelin.appsupport.runnables.Runnable2;

// onCreateActionMode(ActionMode actionMode, Menu menu) is internally triggered after call to activity.startSupportActionMode(am)

// to start this action mode use activity.startSupportActionMode(am);
// to finish this action mode use actionMode.finish();
// onDestroyActionMode(actionMode) will be automatically called afterwards

public abstract class ActionModeListener implements ActionMode.Callback {

    protected String name;
    protected ActionModeCompat actionModeCompat;
    protected boolean runCloseActionModeOnDestroy = true; // when false, onDestroyActionMode() does not close the action mode in ActionModeCompat

    Runnable onStartedActionModeListener, onDoneActionModeListener;
    Runnable2<ActionModeListener, Boolean> onClosedActionModeListener;
    public Drawable closeButtonIconDrawable;
    public int closeButtonIconResId;
    public ActionMode actionMode;

    /**
     * A non-null ActionModeCompat is required; null throws Error.
     */
    public ActionModeListener(ActionModeCompat actionModeCompat, String name) {
        if (actionModeCompat == null)
            throw (new Error("actionModeCompat=" + actionModeCompat));

        this.actionModeCompat = actionModeCompat;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // false means the menu item was not handled here.
        return false;
    }

    @Override public abstract boolean onCreateActionMode(ActionMode actionMode, Menu menu);

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Only used when the delayed close below runs. In that case, still being current means the
        // bar was dismissed outside ActionModeCompat, not by its closeActionMode.
        final boolean closedByUser = (actionModeCompat.mode == this);
        if (runCloseActionModeOnDestroy) // this helps us to prevent call on triggered actionModeDestroy() when we call actionMode.finish() in ActionModeCompat.closeActionMode()
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // finishMode=false because this ActionMode is already being destroyed.
                    actionModeCompat.closeActionMode(null, false, closedByUser); // try to close action mode properly
                    super.onPostExecute(result);
                }
            }.execute();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // false means the menu was not changed.
        return false;
    }

    public void setOnClosedActionModeListener(Runnable2<ActionModeListener, Boolean> onClosedActionModeListener) {
        this.onClosedActionModeListener = onClosedActionModeListener;
    }

    public void setOnDoneActionModeListener(Runnable onDoneActionModeListener) {
        this.onDoneActionModeListener = onDoneActionModeListener;
    }

    public void setOnStartedActionModeListener(Runnable onStartedActionModeListener) {
        this.onStartedActionModeListener = onStartedActionModeListener;
    }

    @Override
    public String toString() {
        return "{ActionModeListener name=" + name + " pointer=" + super.toString() + "}";
    }

}
