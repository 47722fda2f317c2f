package com.zalvotec.BitmapEditor;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.util.Pools;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication,
        BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {
    protected ViewGroup editor_body;
    protected LinearLayout editor_body_drawer;
    protected LayersDrawerLayout editor_layout;

    protected PersistentAlphaAnimation statusProgressFader, statusTextFader;
    protected View statusView;
    protected TextView statusText;

    // -1 means no filter is selected or chosen.
    public int selected_filter_id = -1, chosen_details_filter_id = -1;

    // body
    public ViewPager effectsListPager;
    protected TabsView<?> effects_list_cat;
    protected LinearLayout effects_presets_container;

    public ToolType curAType = null;

    LinearLayout mLayersShadow;
    public TabsView<ListItem> layersView;
    public ActionMode mnuTitle;
    protected ActionModeListener layersAM;

    protected void toggleLayers(boolean visible) {
        if (mLayersShadow != null) {
            mLayersShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        layersVisible = visible;
        layersView.setVisibility(layersVisible ? View.VISIBLE : View.GONE);
        if (mnuShowLayers != null) {
            mnuShowLayers.setChecked(layersVisible);
        }
        _updateAdLayout();
        layersView.setVisibility(View.VISIBLE);
        if (visible)
            editor_layout.openDrawer(Gravity.RIGHT);
        else
            editor_layout.closeDrawer(Gravity.RIGHT);
        // The right padding matches the drawer width, so the open drawer does not cover content.
        // getWidth() is 0 until the drawer has been laid out.
        final int w = editor_body_drawer.getWidth();
        editor_body.setPadding(0, 0, visible ? w : 0, 0);
        _updateLayersLock();
    }

    public MenuItem mnuMainUndo, mnuMainRedo;

    // Background tabs are always trimmed. The current tab is trimmed only at High or any level
    // declared after it in MemoryTrimLevel.
    public void trimMemory(BEDocument.MemoryTrimLevel level) {
        for (BEDocument b : tabs)
            if (b != getCurTab() || level.compareTo(BEDocument.MemoryTrimLevel.High) >= 0)
                b.trimMemory(level);
    }

    // Handling action modes
    public enum MenuType {MainMenu, LayerMenu, OptionsMenu}

    protected MenuItem mnuShowLayers = null;

    protected boolean layersVisible = false;

    protected MenuItem mnu_show_more;

    public enum RefreshType {NONE, FAST, FULL}

    // status indicators
    static public class ProgressStep {
        /**
         * Recycled steps are shared across threads through a synchronized pool holding at most 20.
         * Releasing beyond that leaves the extra step to the garbage collector.
         */
        private static Pools.SynchronizedPool<ProgressStep> pool = new Pools.SynchronizedPool<ProgressStep>(20);

        public String label;
        protected volatile boolean cancelled;
        public int progress, maxProgress;

        public boolean isCancelled() {
            return cancelled;
        }

        public void markAsCancelled() {
            cancelled = true;
        }

        /**
         * The label, maximum and cancelled flag are reset on every obtain, since a pooled step
         * keeps the values from its last use.
         */
        public static ProgressStep obtain(String label, int max) {
            ProgressStep ret = pool.acquire();
            if (ret == null)
                ret = new ProgressStep();
            ret.label = label;
            ret.maxProgress = max;
            ret.cancelled = false;
            return ret;
        }

        /**
         * The step must not be touched after this call, because obtain may hand it to another
         * caller. Releasing a step that is already in the pool throws IllegalStateException.
         */
        public void recycle() {
            pool.release(this);
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale.
            return String.format(Locale.ENGLISH, "{StatusStep \"%s\" %d/%d%s}", label, progress, maxProgress, cancelled ? " CANCELLED" : "");
        }
    }

    public class ProgressManager {
        protected ArrayList<ProgressStep> steps = new ArrayList<>();
        protected boolean interrupted = false;

        protected long lastUpdateNs;
        protected Activity activity;

        public ProgressManager(Activity activity) {
            this.activity = activity;
        }

        public synchronized void addStep(ProgressStep step) {
            steps.add(step);
            _checkAndUpdate(true);
        }

        /**
         * Ending a step also ends every step nested after it. Ending step 0 clears a pending
         * interrupt, so it is dropped instead of thrown. The status stays visible only while steps
         * remain.
         */
        protected void _endStep(int idx) {
            if (idx == 0) // reset interruption status
                interrupted = false;
            // also end all subsequent steps
            _removeSteps(idx);
            _checkAndUpdate(steps.size() > 0);
        }

        /**
         * Each removed step is flagged cancelled before it leaves the list. The flag is volatile,
         * so a worker polling isCancelled() on another thread sees it.
         */
        protected void _removeSteps(int idx) {
            for (int i = steps.size() - 1; i >= idx; i--)
                steps.get(i).markAsCancelled();
            steps.subList(idx, steps.size()).clear();
        }

        /**
         * This is how interrupt() reaches the worker thread. The next addStep, updateStep or
         * endStep made by the worker cancels every step, fades the status out and throws
         * BEProgressInterruptedError on that worker's thread.
         */
        protected void _checkAndUpdate(Boolean setVisibility) {
            if (interrupted) {
                interrupted = false;
                _removeSteps(0);
                _scheduleUiUpdate(false);
                throw new BEProgressInterruptedError();
            } else
                _scheduleUiUpdate(setVisibility);
        }

        protected void _scheduleUiUpdate(final Boolean setVisibility) {
            final long ns = System.nanoTime();
            // A null setVisibility is a plain progress tick. Ticks are throttled to one per
            // 80,000,000 ns (80 ms), so at most about 12 UI posts per second. Calls that show or
            // hide the status always go through and also restart the 80 ms window.
            if (setVisibility == null && ns < lastUpdateNs + 80000000) // don't update
                return;
            lastUpdateNs = ns;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable can run after the status views have been released, so it does
                    // nothing if any of them is gone.
                    if (statusText == null || BEFragment.this.statusView == null || statusProgressFader == null || statusTextFader == null) {
                        return;
                    }
                    statusText.setText(getStatusText());
                    if (setVisibility != null) {
                        if (setVisibility == true) {
                            BEFragment.this.statusView.bringToFront();
                            BEFragment.this.statusView.setVisibility(View.VISIBLE);
                            statusProgressFader.fadeTo(1, 200);
                            statusTextFader.fadeTo(1, 200, 400);
                        } else {
                            statusProgressFader.fadeTo(0, 100, new DecelerateInterpolator());
                            statusTextFader.fadeTo(0, 100, new DecelerateInterpolator());
                        }
                    }
                }
            });
        }

        public synchronized void endStep(ProgressStep step) {
            int idx = steps.indexOf(step);
            if (idx != -1) {
                _endStep(idx);
            } else
                D.w("progress step not found: " + step);
        }

        /**
         * This searches from the newest step, so the innermost step with that label ends. No match
         * is ignored silently, unlike endStep(ProgressStep), which logs a warning.
         */
        public synchronized void endStep(String label) {
            for (int i = steps.size() - 1; i >= 0; i--)
                if (steps.get(i).label.equals(label)) {
                    _endStep(i);
                    break;
                }
        }

        /**
         * The current step is the one added last; with no steps this does nothing.
         */
        public synchronized void updateCurrentStep(int progress) {
            if (steps.size() > 0)
                updateStep(steps.get(steps.size() - 1), progress);
        }

        public synchronized void updateStep(ProgressStep step, int progress) {
            if (step == null) {
                D.w("updateStep() requires a non-null step to update");
                return;
            }
            step.progress = progress;
            _checkAndUpdate(null);
        }

        public String getStatusText() {
            return getStatusText("\n");
        }

        /**
         * Returns an empty string when there are no steps. Progress is appended only once it is
         * above zero, for example "loading (…)". Lowercasing uses English so the result does not
         * depend on the device locale's casing rules.
         */
        public synchronized String getStatusText(String sep) {
            if (steps.size() == 0)
                return "";
            StringBuffer ret = new StringBuffer();
            for (ProgressStep step : steps) {
                if (ret.length() > 0)
                    ret.append(sep);
                ret.append(step.label.toLowerCase(Locale.ENGLISH));
                if (step.progress > 0)
                    ret.append(" (")
                            .append(Str.progress(step.progress, step.maxProgress))
                            .append(")");
            }
            return ret.toString();
        }

        /**
         * This only sets a flag and fades the status; nothing is thrown here. With no steps the
         * call is ignored, so no interrupt is left pending for later work.
         */
        public synchronized void interrupt() {
            if (steps.size() > 0) {
                interrupted = true;
                _scheduleUiUpdate(false);
            }
        }

        /**
         * This is not synchronized, so the answer can be stale by the time the caller uses it.
         */
        public boolean hasSteps() {
            return steps.size() > 0;
        }

        @Override
        public String toString() {
            return getStatusText(", ");
        }
    }
    /* END progress */

    protected final class OptionsActionMode extends ActionModeListener {
        protected ToolType type = null;

        public OptionsActionMode(ActionModeCompat amc) {
            super(amc, "options");
            closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_close_black_24dp, Color.WHITE);
        }

        public boolean onActionItemClicked(ActionMode am, MenuItem item) {
            D.w();
            return true;
        }

        public boolean onCreateActionMode(ActionMode am, Menu menu) {
            D.w("selected_filter_id=" + selected_filter_id);
            am.setTitle(getOptionsTitle(curAType));
            mnuTitle = am;
            if (curAType == ToolType.Actions)
                buildActionsToolTopMenu(menu);
            _initApplyButton(menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode am, Menu menu) {
            D.w();
            // Returning false tells Android the menu was not changed.
            return false;
        }

        @Override
        public String toString() {
            return "{OptionsActionMode name=" + name + " type=" + type + " pointer=" + super.toString() + "}";
        }
    }

    protected final class LayersActionMode extends ActionModeListener {
        public LayersActionMode(ActionModeCompat amc) {
            super(amc, "layers");
            closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_arrow_back_black_24dp, Color.WHITE);
        }

        public boolean onActionItemClicked(ActionMode am, MenuItem item) {
            return true;
        }

        public boolean onCreateActionMode(ActionMode am, Menu menu) {
            if (curTab.hasSelectedLayer())
                am.setTitle(curTab.getSelectedLayer().getName());

            _createLayerMenu(menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode am, Menu menu) {
            // Returning false tells Android the menu was not changed.
            return false;
        }
    }
    /* END ActionModes */

    protected Object unser(byte[] obytes) throws IOException, ClassNotFoundException {
        if (obytes == null)
            return null;
        ByteArrayInputStream b = new ByteArrayInputStream(obytes);
        ObjectInputStream o = new ObjectInputStream(b);
        return o.readObject();
    }

    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView children are left alone because AdapterView.removeAllViews throws
        // UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void updateActionBar() {
        // Document tabs show only when at least one tab exists and either no action mode is open
        // or the layers action mode is the one open.
        toggleActionbarTabs(tabs.size() > 0 && (actionModeCompat.getActionModeListener() == null || actionModeCompat.getActionModeListener() == layersAM));
    }

    protected void updateActionbarSelectedTab() {
        if (tabsAdapter != null)
            tabsAdapter.notifyDataSetChanged();
    }

    protected void updateFiltersLayout() {
        // With no details filter chosen, the category tabs and list show. The presets row shows
        // only when a filter is selected.
        if (chosen_details_filter_id == -1) {
            effects_presets_container.setVisibility(selected_filter_id != -1 ? View.VISIBLE : View.GONE);
            effects_list_cat.setVisibility(View.VISIBLE);
            effectsListPager.setVisibility(View.VISIBLE);
        } else {
            if (!isEffectsBarAlwaysVisible())
                effects_presets_container.setVisibility(View.GONE);
            effects_list_cat.setVisibility(View.GONE);
            effectsListPager.setVisibility(View.GONE);
        }
        _updateEffectsOptionsMenuItems();
    }

    protected void updateFilterInputs(boolean changedFilter) {
        // Only a chosen filter (id >= 0) gets its tool panel rebuilt.
        if (chosen_details_filter_id >= 0)
            _buildToolPanel(ToolType.Effects, changedFilter);
    }

    protected void updateLayersActionMode() {
        // The layers action mode follows the selection only when no tool is active or the move
        // tool is. Losing the selection closes it.
        if (hasCurTab() && (getCurTab().currentTool == null || getCurTab().currentTool instanceof MoveTool)) {
            if (!getCurTab().hasSelectedLayer()) {
                D.w("closing action mode");
                actionModeCompat.closeActionMode();
            } else
                startLayersActionMode();
        }
    }

    public void updateMainMenuGroup() {
    }

    protected void updateMoreOptionsVisibility(ToolType type) {
        if (mnu_show_more != null) {
            mnu_show_more.setChecked(true);
            mnu_show_more.setIcon(themeToggle(R.drawable.ic_tune_black_24dp, R.drawable.ic_tune_off_black_24dp, true));
        }
        if (noNewActionAllowed()) {
        }
    }

    protected void updateMenuHistoryItems() {
        if (hasCurTab()) {
            if (mnuMainUndo != null)
                mnuMainUndo.setEnabled(getCurTab().layersHistory.canUndo(1));
            if (mnuMainRedo != null)
                mnuMainRedo.setEnabled(getCurTab().layersHistory.canRedo(1));
        }
    }

    public void updateTitle() {
        try {
            if (exiting || !hasCurTab())
                return;
            String name = getCurTab().name;
            if (!getCurTab().saved)
                name = "*" + name;
            // The tab index in tabs must match the position in tabLayout. Unsaved documents are
            // shown with a leading "*".
            int idx = tabs.indexOf(getCurTab());
            if (idx > -1) {
                ((BEActivity) activity).tabLayout.getTabAt(idx).setText(name);
            }
        } catch (Throwable e) {
            // Any failure while setting the title is reported rather than thrown to the caller.
            handleProcessError(e);
        }
    }

    public enum ToolType {
        LayerProperties,
        Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes,
        Text, Select, Actions, Browser, Transform, Rotate, Resize,
    }

    public enum Screen {Editor, Browser}

    public enum ToolAction {OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions}

    public static interface OnEditTextChangedListener {
        public void onTextChanged();
    }

    public class EditTextParams {
        EditText et;
        RefreshType refreshType;
        OnEditTextChangedListener onEditTextChangedListener;

        public EditTextParams(EditText et, RefreshType refreshType, OnEditTextChangedListener onEditTextChangedListener) {
            this.et = et;
            this.refreshType = refreshType;
            this.onEditTextChangedListener = onEditTextChangedListener;
        }
    }
}
