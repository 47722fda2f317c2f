/*
 * Builds a bottom bar that holds a list of shortcut groups and a panel showing the shortcuts of
 * the chosen group. _recreateBottomView inflates the bar and picks the groups: filter groups only
 * in advanced mode, otherwise the tools groups first. It adds one clickable item per group and
 * reopens the selected one. Clicking an item shows the panel and fills it via selectShortcutsGroup
 * and updateShortcutsView. selectedGroupIndex is shared state, where -1 means only the group list
 * is shown. onShow resets it and shows the group list, either right away or on the next
 * recreation.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.shortcuts.FilterShortcut;
import com.solvelin.TextureEditor.tools.shortcuts.Shortcut;
import com.solvelin.TextureEditor.tools.shortcuts.ShortcutGroup;
import com.solvelin.TextureEditor.tools.shortcuts.Shortcuts;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.TextureEditor.widgets.CompactItemView;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Arr;

public abstract class ShortcutsTool extends Tool<Layer, Tool.Info<Layer>> {
    private static final long serialVersionUID = 4113247933557526182L;

    /**
     * The view fields are transient: _recreateBottomView sets them and _removeBottomViews nulls
     * them, so they are null between those calls.
     */
    private transient View shortcutsBar;

    private transient LinearLayout shortcutsLinearLayout;

    private transient TextView noShortcutsTextView;

    private transient ListView<?> shortcutsListView;
    private transient ListView shortcutGroupsListView;

    private transient LinearLayout presetsLinearLayout;

    /**
     * Set in _recreateBottomView; its order matches the group list items, so selectedGroupIndex
     * indexes both.
     */
    private ShortcutGroup[] shortcutGroups;
    protected int selectedGroupIndex;

    /**
     * Set by onShow when the bar is not yet in the container, and consumed once by the next
     * _recreateBottomView.
     */
    private boolean showShortcutGroupsListViewOnRecreate;

    protected ShortcutsTool(Info<Layer> info) {
        super(info);
    }

    private void selectShortcutsGroup(int groupIndex) {
        selectedGroupIndex = groupIndex;
        updateShortcutsView();
    }

    private void updateShortcutsView() {
        TEEditorActivity activity = TEApplication.getEditor();
        // Requires _recreateBottomView to have run and selectedGroupIndex to be a valid index; -1
        // would throw here.
        ShortcutGroup shortcutGroup = shortcutGroups[selectedGroupIndex];
        Shortcut[] shortcuts = shortcutGroup.getShortcuts();

        // Only the first shortcut is checked to choose the tighter margins of filter groups.
        if (shortcuts != null && shortcuts.length > 0 && shortcuts[0] instanceof FilterShortcut) {
            shortcutsListView.setMargins(DIM.px(4f));
        }
        else {
            shortcutsListView.setMargins(DIM.px(16f));
        }

        shortcutsListView.removeAllItems();
        if (shortcuts != null)
            for (Shortcut shortcut : shortcuts) {
                // Hidden shortcuts are skipped, so a group whose shortcuts are all hidden shows
                // the empty-state text.
                if (!shortcut.isVisible())
                    continue;

                View shortcutView = shortcut.createView(activity);
                shortcutsListView.addItem(shortcutView);
            }

        boolean isShortcutsAvailable = shortcutsListView.getItemsCount() > 0;
        shortcutsListView.setVisibility(isShortcutsAvailable ? View.VISIBLE : View.GONE);
        noShortcutsTextView.setVisibility(isShortcutsAvailable ? View.GONE : View.VISIBLE);

        // Switching groups while the presets panel is visible stops the running preset preview.
        if (presetsLinearLayout.getVisibility() == View.VISIBLE) {
            FiltersTool.stopPresetPreview();
        }

        shortcutGroupsListView.selectItem(selectedGroupIndex);
        ThumbsManager.notifyChanges();

        // Sent only for the filter groups, which follow the tools groups when those are present.
        if (selectedGroupIndex >= shortcutGroups.length - Shortcuts.FILTERS_GROUPS.length) {
            // Example: with one tools group and five filter groups the array holds six, so indexes
            // 1 to 5 send the event; in advanced mode the threshold is 0 and every group sends it.
            TEA.sendFilterCategoryEvent(shortcutGroups[selectedGroupIndex].getAnalyticsLabel());
        }
    }

    // region shortcuts bar
    @Override
    protected void _recreateBottomView(CreateReason createReason) {
        TEEditorActivity activity = TEApplication.getEditor();

        // load layout and store references: this tool's own bar, the last one in the container
        activity.getLayoutInflater().inflate(R.layout.shortcuts_bar, activity.getBottomContainer());
        shortcutsBar = activity.getBottomContainer().getChildAt(activity.getBottomContainer().getChildCount() - 1);
        shortcutsBar.setBackgroundColor(AH.getSurfaceContainerColor(activity));
        // Being clickable makes the bar consume touches instead of passing them to the bar beneath.
        shortcutsBar.setClickable(true);

        shortcutGroupsListView = shortcutsBar.findViewById(R.id.shortcutGroupsListView);
        shortcutsLinearLayout = shortcutsBar.findViewById(R.id.shortcutsLinearLayout);
        presetsLinearLayout = shortcutsBar.findViewById(R.id.presetsLinearLayout);

        // The flag is cleared before use, so the group list is forced only once per onShow.
        if (showShortcutGroupsListViewOnRecreate) {
            showShortcutGroupsListViewOnRecreate = false;
            TEApplication.getEditor().showBottomBar(R.id.shortcutGroupsListView);
        }

        ImageButton closeShortcutsOrPresetsImageButton = shortcutsBar.findViewById(R.id.closeImageButton);
        closeShortcutsOrPresetsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting -1 makes notifyShortcutsUpdate skip work and keeps the panel closed on
                // the next recreation.
                selectedGroupIndex = -1;
                activity.showBottomBar(R.id.shortcutGroupsListView); // hide shortcuts container
            }
        });

        // get references
        shortcutsListView = shortcutsBar.findViewById(R.id.shortcutsListView);

        noShortcutsTextView = shortcutsBar.findViewById(R.id.noShortcutsTextView);

        shortcutGroupsListView.setMargins(DIM.px(16f));

        int defaultSelectedGroupIndex = 0;

        shortcutGroups = Shortcuts.FILTERS_GROUPS;
        if (!activity.isAdvanced()) {
            shortcutGroups = Arr.concat(Shortcuts.TOOLS_GROUP, Shortcuts.FILTERS_GROUPS);
            // The default opens the first filter group, whose index is the number of tools groups
            // placed before it.
            defaultSelectedGroupIndex = Shortcuts.TOOLS_GROUP.length;
        }

        // create shortcut group views
        for (int i = 0; i < shortcutGroups.length; i++) {
            final ShortcutGroup shortcutGroup = shortcutGroups[i];

            // finalI holds this item's index for its click listener.
            final int finalI = i;
            CompactItemView shortcutGroupView = new CompactItemView(activity);
            shortcutGroupView.setText(shortcutGroup.getTitle(activity));
            shortcutGroupView.setIcon(ResourcesCompat.getDrawable(activity.getResources(), shortcutGroup.getIconResId(), activity.getTheme()));
            shortcutGroupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showBottomBar(R.id.shortcutsLinearLayout); // show shortcuts container
                    selectShortcutsGroup(finalI);
                }
            });
            shortcutGroupsListView.addItem(shortcutGroupView);
        }

        // On interface recreation a -1 stays -1, so the group list stays open; otherwise a closed
        // state is replaced by the default group.
        if (createReason != CreateReason.INTERFACE_RECREATION) {
            if (selectedGroupIndex == -1)
                selectedGroupIndex = defaultSelectedGroupIndex;
        }

        if (selectedGroupIndex > -1)
            selectShortcutsGroup(selectedGroupIndex);

        shortcutsBar.findViewById(R.id.presets_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiltersTool.stopPresetPreview();
            }
        });

        // With no group open, the group list is shown instead of an empty shortcuts panel.
        if (selectedGroupIndex == -1)
            activity.showBottomBar(R.id.shortcutGroupsListView);
    }

    @Override
    protected void _removeBottomViews() {
        // remove shortcuts view
        if (shortcutsBar != null) {
            // Removes this tool's inflated bar from the shared bottom container.
            TEApplication.getEditor().getBottomContainer().removeView(shortcutsBar);
            shortcutsBar = null;
        }

        if (shortcutsLinearLayout != null) {
            shortcutsLinearLayout = null;
        }

        shortcutGroupsListView = null;

        presetsLinearLayout = null;
    }

    boolean isBottomViewRecreated() {
        TEEditorActivity activity = TEApplication.getEditor();
        // True when a view with the shortcutsContainerFrameLayout id is already in the bottom
        // container, meaning a bar has been inflated.
        return activity.getBottomContainer().findViewById(R.id.shortcutsContainerFrameLayout) != null;
    }

    // endregion

    protected void notifyShortcutsUpdate() {
        // Nothing to update until the bottom view exists and a group is open.
        if (shortcutsBar == null || selectedGroupIndex < 0)
            return;

        updateShortcutsView();
        // Forces the container to redraw after its items were rebuilt.
        shortcutsLinearLayout.invalidate();
    }

    @Override
    public void onShow() {
        super.onShow();

        // Every show starts with no group open.
        selectedGroupIndex = -1;

        if (isBottomViewRecreated()) {
            TEEditorActivity activity = TEApplication.getEditor();

            // hide shortcuts container
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TEEditorActivity activity = TEApplication.getEditor();
                    activity.showBottomBar(R.id.shortcutGroupsListView);
                }
            });
        } else
            showShortcutGroupsListViewOnRecreate = true;
    }
}
