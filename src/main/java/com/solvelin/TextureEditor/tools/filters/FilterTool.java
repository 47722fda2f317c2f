/*
 * Base for tools that preview and then apply one filter to a single layer, or to every layer when
 * targetLayer is null. The constructor turns a preset into a filter. onCreate hands the document a
 * draw-override list holding duplicates of the targeted layers, and _reapplyLayersFilter swaps the
 * current filter in and out of those duplicates whenever the preset or the preview flag changes.
 * Applying rasterizes the filter through a command; onDestroy clears the override list so the real
 * layers draw again. In options mode the subclass's bottom menu is shown, and cancelling only
 * hides it.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.RasterizeCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.shortcuts.FilterShortcut;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class FilterTool<F extends Filter> extends Tool<Layer, FilterTool.Info<F>> {
    private static final long serialVersionUID = 934804018124297885L;

    /**
     * Per-filter descriptor that subclasses fill in with createTool and getPresets; the tool's
     * analytics category is fixed to layer menu.
     */
    public static abstract class Info<F extends Filter> extends Tool.Info<Layer> {
        private static final long serialVersionUID = 764925656374412595L;

        private String filterAnalyticsCat;
        /**
         * -1 marks the hue as not yet computed, since real hues fall in 0 to 359.
         */
        private int hue = -1;

        public Info(int nameRes, int descRes, String analyticsCat, String filterAnalyticsCat) {
            super(nameRes, descRes, analyticsCat, "layer menu");
            this.filterAnalyticsCat = filterAnalyticsCat;
        }

        public Info(int nameRes, String analyticsCat, String filterAnalyticsCat) {
            this(nameRes, 0, analyticsCat, filterAnalyticsCat);
        }

        @Override
        public Tool createTool(Layer layer) {
            // Passes a null preset, which the FilterTool constructor replaces with
            // getPresets()[0].
            return createTool(layer, null);
        }

        public abstract FilterTool createTool(Layer targetLayer, Filter.PresetBase<F> preset);

        public abstract Filter.PresetBase<F>[] getPresets();

        public String getFilterAnalyticsCat() {
            return filterAnalyticsCat;
        }

        public boolean isSlow() {
            return false;
        }

        public boolean isAdvanced() {
            return false;
        }

        // stable pseudo-random hue (0..359) derived from the class
        public int getHue() {
            // Computed on first call and then cached in the field.
            if (hue == -1)
                hue = new Random(getClass().hashCode()).nextInt(360);
            return hue;
        }
    }

    private Layer targetLayer;
    public int selectedPresetIndex = 0;
    protected Filter.PresetBase<F> preset;
    protected F filter;
    /**
     * Transient because it is a view object. It is assigned in onTopToolbarCreated, which must run
     * before updatePreviewMenuItem dereferences it.
     */
    private transient MenuItem saveMenuItem;

    private boolean preview = true;

    private boolean showOptions = false;

    /**
     * Index i matches index i of the document's layer list, and _reapplyLayersFilter relies on
     * that.
     */
    private List<Layer> drawOverrideLayers; // replacements layers with enabled filters

    FilterTool(Info<F> info, Layer targetLayer, Filter.PresetBase<F> targetPreset) {
        super(info);
        this.targetLayer = targetLayer;
        if (targetPreset == null)
            targetPreset = info.getPresets()[0];
        // At construction drawOverrideLayers is still null, so this only builds the filter and
        // refreshes.
        _setPreset(targetPreset);
    }

    private void _reapplyLayersFilter(F oldFilter) {
        _reapplyLayersFilter(oldFilter, true);
    }

    private void _reapplyLayersFilter(F oldFilter, boolean force) {
        // A forced reapply, as on a preset change, switches preview back on so the new filter is
        // visible. _setPreview passes false so the user's toggle is kept.
        if (force && !preview) {
            preview = true;
            updatePreviewMenuItem();
        }
        if (drawOverrideLayers == null)
            return;
        List<Layer> childs = getDocument().getLayers();
        for (int i = 0; i < childs.size(); i++) {
            Layer layer = childs.get(i);
            // With a target layer only the matching index is touched; otherwise every duplicate
            // is.
            if (targetLayer != null && layer != this.targetLayer)
                continue;
            Layer overridedLayer = drawOverrideLayers.get(i);
            // The old filter is removed first so a duplicate never holds two filters. It is
            // re-added only when preview is on, which is how turning preview off strips the
            // filter.
            if (oldFilter != null)
                overridedLayer.removeFilter(oldFilter);
            if (preview)
                overridedLayer.addFilter(filter);
        }
    }

    private void _setPreset(Filter.PresetBase<F> preset) {
        F previewFilterOld = filter;
        this.preset = preset;
        // The new filter is built against the current target bounds, and the old one is kept so it
        // can be taken off the duplicates.
        this.filter = preset.createFilter(_getTargetBounds());
        _reapplyLayersFilter(previewFilterOld);
        refresh();
    }

    private void _setPreview(boolean preview) {
        this.preview = preview;
        _reapplyLayersFilter(filter, false);
    }

    @Override
    protected MoreSubMenu _createMoreSubMenu() {
        MoreSubMenu menu = super._createMoreSubMenu();
        // Falls back to an empty submenu when the base returns none, so the result is never null.
        if (menu == null)
            menu = new MoreSubMenu();
        return menu;
    }

    @Override
    protected Tool _getResetTool() {
        // Reset rebuilds from the same layer and preset, so slider edits are lost. Options mode
        // carries over and onCreate re-shows it.
        FilterTool newTool = info.createTool(targetLayer, preset);
        newTool.showOptions = showOptions;
        return newTool;
    }

    Rect _getTargetBounds() {
        if (targetLayer != null)
            return targetLayer.getBounds();
        return getDocument().getCanvasRect();
    }

    @Override
    protected void _recreateBottomView(CreateReason createReason) {
    }

    @Override
    protected void _sendAnalyticsEventOnToolApply() {
        TEA.sendOptionsMenuEvent("CloseOptionsOk Effects");
        TEA.sendFilterAppliedEvent(info.getAnalyticsLabel());
        // The preset event is sent only when no bottom toolbar exists, meaning the filter was
        // applied without its options open.
        if (bottomToolbarContainer == null) {
            TEA.sendFilterPresetAppliedEvent(info.getAnalyticsLabel(), preset.getAnalyticsLabel());
        }
    }

    @Override
    public void conclude(boolean applyChanges) {
        // In options mode a cancel only leaves the options and keeps the tool; everything else
        // goes through the base conclude.
        if (showOptions && !applyChanges) {
            hideOptions();
        } else {
            super.conclude(applyChanges);
        }
    }

    public Filter.PresetBase<F> getPreset() {
        return preset;
    }

    public void hideOptions() {
        showOptions = false;
        super._removeBottomViews();
        FilterShortcut.openFilter(info);
    }

    @Override
    public void onConclusion(boolean applyChanges) {
        // Applying rasterizes the current filter through an async command; cancelling just
        // requests a render.
        if (applyChanges)
            executeUsync(new RasterizeCommand(filter));
        else
            requestRender();
    }

    @Override
    public void onCreate(CreateReason createReason) {
        // Every creation starts with preview on.
        _setPreview(true);

        super.onCreate(createReason);

        // After a reset the new tool arrives with showOptions already set, so the options are
        // shown again.
        if (showOptions)
            showOptions(); //re-show for restore-reset case
        else {
            D.wc("this=" + this);
            FilterShortcut.openFilter(info, false);
        }

        Document doc = getDocument();
        drawOverrideLayers = new ArrayList<>();
        List<Layer> childs = doc.getLayers();
        for (Layer layer : childs) {
            // Only targeted layers are duplicated, or all of them when targetLayer is null. The
            // others are reused as they are, which keeps the list index-aligned with the
            // document's layers.
            boolean createDuplicate = targetLayer == null || layer == targetLayer;
            drawOverrideLayers.add(createDuplicate ?
                    layer.duplicate(false) :
                    layer);
        }
        doc.setDrawOverrideLayers(drawOverrideLayers);
        // A null old filter means there is nothing to remove, so only the current filter is added.
        _reapplyLayersFilter(null);

        refresh();
    }

    @Override
    public void onDestroy(Tool.DestroyReason destroyReason) {
        Document doc = getDocument();
        if (destroyReason != DestroyReason.REPLACE) {
            FiltersTool.stopPresetPreview(); // when switching between filter-tools, don't cancel the preset preview from FiltersTool
        }

        // Cleared before the base teardown so the document draws its real layers again; a REMOVE
        // also requests a render.
        doc.setDrawOverrideLayers(null);

        super.onDestroy(destroyReason);

        // Gives the selection back to the layer the tool was working on.
        doc.setSelectedLayer(targetLayer);
        if (destroyReason == DestroyReason.REMOVE)
            doc.requestRender();
    }

    @Override
    protected void onTopToolbarCreated(Toolbar topToolbar) {
        saveMenuItem = topToolbar.getMenu().add(R.string.t_Preview);
        saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveMenuItem.setCheckable(true);
        updatePreviewMenuItem();
        saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The flag and the duplicates change first, then the icon, then the base refresh
                // redraws.
                _setPreview(!preview);
                updatePreviewMenuItem();
                FilterTool.super.refresh();
                TEA.sendMainMenuEvent("Preview");
                return true;
            }
        });
    }

    public void setPreset(Filter.PresetBase<F> preset) {
        _setPreset(preset);
        // Rebuilt only when a bottom view exists, so that its options bind to the newly created
        // filter.
        if (bottomToolbarContainer != null)
            super._recreateBottomView(null);
    }

    public void showOptions() {
        TEApplication.getEditor().showBottomBar(0);
        // The flag is set before the rebuild, and conclude and _getResetTool depend on it.
        showOptions = true;
        super._recreateBottomView(null);

    }

    void updatePreviewMenuItem() {
        // Needs saveMenuItem to be set by onTopToolbarCreated first.
        saveMenuItem.setIcon(preview ? R.drawable.baseline_visibility_24 : R.drawable.baseline_visibility_off_24);
        saveMenuItem.setChecked(preview);
    }
}
