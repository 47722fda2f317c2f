package com.zalvotec.BitmapEditor;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.StickersCommand;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ThumbPreviewManager;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {

    /** All available filters */
    public ArrayList<Filter> allFilters;
    /** browser interface */
    protected LinearLayout browser;

    /** Tabs with the filter categories */
    protected TabsView<?> effects_list_cat;

    /** Pager with the filter list of each category */
    public ViewPager effectsListPager;
    /** Preset tabs of the selected filter */
    protected TabsView<?> effects_presets_list;
    /** Container of presets list */
    protected LinearLayout effects_presets_container;

    /** Action mode of the current tool */
    public ActionMode mnuTitle;

    protected View effects_options, stickers_options;

    /** Layout for stickers category */
    protected LinearLayout stickers_holder;

    /** Currently open tool */
    public ToolType curAType = null;

    protected Screen curScreen = Screen.Editor;

    public enum Screen { Editor, Browser }

	protected int filterCategoriesStartId;
    public FiltersTool toolFilters;
    /** Menu kinds */
    public enum MenuType { MainMenu, LayerMenu, OptionsMenu }

    protected BeBrowser beBrowser;

    /**
     * All tool types.
     */
    public enum ToolType {
        LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea,
        Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
    }

    /**
     * Actions that can be done on a tool's options.
     */
    public enum ToolAction { OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions }
    public int selected_filter_id = -1, selected_filter_preset_id = -1, chosen_details_filter_id = -1;

    public boolean staticView = false;
	protected SQLoh db = null;

	protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager(),
            effectPresetsThumbPreviewManager = new ThumbPreviewManager();

    protected ProgressManager progressManager;

    protected boolean filters_initilised = false;
    protected int selected_filter_cat = 0;

    protected boolean frames_initilised = false;
    protected int selected_frame = -1;
    protected boolean stickers_initilised = false;
    protected int selected_sticker = -1;
    protected String[] stickers;
    protected TabsView<?> saved_actions;

    ToolbarMenu effectsMenuToolbar;

    boolean show_more_crop = false;
    boolean show_more_resize = false;
    boolean show_more_pencil = false;
    boolean show_more_text = true;

    protected void saveAndCloseCurrentDocument() {
        showSaveDialog(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean saved) {
                // The document closes only after a successful save. A cancelled or failed save
                // leaves it open.
                if(saved)
                    closeWithSafetyIfRequired(true);
            }
        });
    }

	String clgAtlasPattern, clgDstPath;
	List<String> clgAtlasEntries;
    MenuItem showEffectsNamesMenuItem;
    void saveAtlas() {
        D.i("");
        // No pattern means no atlas was requested, so nothing is written.
        if(clgAtlasPattern == null)
            return;
        File dst = new File(clgDstPath);
        // The atlas file goes in the same directory as clgDstPath, named from its base name with
        // the ".atlas" extension.
        String dstPath = dst.getParent() + "/" + Str.getFileNameNoExt(dst.getName()) + ".atlas";
        D.w("dstPath="+dstPath);
        // $filename becomes the destination file name with its extension. $entries becomes all
        // entries joined with no separator.
        String out = clgAtlasPattern
                .replace("$filename", dst.getName())
                .replace("$entries", Str.join("", clgAtlasEntries));
        D.w("out="+out);
        F.saveToFile(dstPath, out);
    }
    protected void saveCommandToAction(long actionId, AbstractCommand cmd) {
        D.w("");
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", cmd.name);
            cv.put("action_id", actionId);
            // Target layer ids are stored as one comma-joined string.
            cv.put("layers", Str.join(",", cmd.targetLayerIds));
            // The boolean is stored as 1 or 0.
            cv.put("all_canvas", (cmd.applyGlobally() ? 1 : 0));
            // At most 17 parameters are stored, as columns prop0 to prop16; any parameter past
            // index 16 is dropped. A null parameter is written as SQL NULL, and the others as the
            // bytes from objectToBytes.
            for (int i = 0; i < Math.min(17, cmd.params.length); i++) {
                Object ob = cmd.params[i];
                if (ob != null)
                    cv.put("prop" + i, objectToBytes(ob));
                else
                    cv.putNull("prop" + i);
            }
            db.insert(SQLoh.Tbl.commands.toString(), cv);
        } catch(Throwable t) {
            msg("Error saving command to action. "+t.getMessage());
            handleProcessError(t);
        }
    }

    protected void saveSetting(String name, int val) {
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putInt(name, val);
        // commit writes synchronously. Its success result is ignored.
        edit.commit();
    }
    protected void saveSetting(String name, String val) {
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putString(name, val);
        edit.commit();
    }
    protected void saveSetting(String name, boolean val) {
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putBoolean(name, val);
        edit.commit();
    }

    /**
     * Saves the current document under a generated name in the default storage path, allowing overwrite.
     */
    protected void saveToGallery(final BEWorker.SaveFormat ext, int compression, boolean silent, Runnable1<Boolean> callback) {
        final BEDocument doc = getCurTab();
        // Error, unlike Exception, escapes catch(Exception) blocks.
        if(doc == null)
            throw new Error("invalid state: getCurTab()="+ doc);

        // A fresh name in STORAGE_PATH is generated and overwrite is allowed before saving, so
        // save does not stop on an existing file.
        doc.generateFilename(BESettings.STORAGE_PATH, ext);
        doc.canOverwrite = true;

        save(ext, compression, silent, callback);
    }

    protected void saveToGalleryIfChangedAndCloseCurrentDocument() {
        final BEDocument doc = getCurTab();
        if(doc == null)
            throw new Error("invalid state: getCurTab()="+doc);
        
        D.w();
        // An already saved document closes without being saved again.
        if(getCurTab().saved)
            closeWithSafetyIfRequired(true);
        else
            saveToGallery(BEWorker.SaveFormat.DEFAULT, 100, true, new Runnable1<Boolean>() {
                @Override
                public void run(Boolean saved) {
                    D.w("saved="+saved);
                    if(saved)
                        closeWithSafetyIfRequired(true);
                }
            });
    }

    /**
     * Makes the given document the current one and updates the UI for it.
     *
     * @param doc document to become active
     */
    @Override
    public void selectDocument(BEDocument doc) {
        // Selecting the document that is already current does nothing.
        if(doc != getCurTab()) {
            if(hasCurTab()) {
                if(getCurTab().getSelectedLayer() != null)
                    getCurTab().selectCanvas(false);

                /** Don't resume a drawing session in other canvas, must be restarted */
                getCurTab().getPainter().shared.surfaceDrawn = false;
                // The outgoing document's open tool options are cancelled before the switch, so
                // they never carry over to the new document.
                doAction(ToolAction.CloseOptionsCancel, curAType, null);
            }

            // The base class switches first. The null and recycled checks below run only after
            // that, and they throw Error.
            super.selectDocument(doc);
            if(doc == null)
                throw new Error("invalid doc="+ doc);
            if(doc.recycled)
                throw new Error("invalid state: can not select a recycled tab: doc.recycled="+doc.recycled);

            /** Update Layers thumbs list */
            recreateLayerThumbsList();
            /** Update layer menu items based on layer props and which document currently selected */
            onTabOrDocumentLayerStateOrSelectionChanged(false);

            if(doc.getSelectedLayer() != null)
                doc.selectCanvas(false);

            updateActionbarSelectedTab();

            doc.refreshFast();
            updateTitle();
        }
    }

    public void selectFilter(final int filterId, final int tabId) {
        D.w("filterId="+ filterId);

        int oldSelectedFilterId = selected_filter_id;
        selected_filter_id = filterId;
        // A newly selected filter always starts on its first preset (0). A category change resets
        // this to -1.
        selected_filter_preset_id = 0;
        D.w("selected_filter_preset_id=" + selected_filter_preset_id);
        if(filterId != -1)
            doAction(ToolAction.OpenOptions, ToolType.Effects, MenuType.LayerMenu, null);

        if(filterId != chosen_details_filter_id && filterId != -1)
            BEA.sendBehaviorEvent("allFilters selected", allFilters.get(filterId).name, 0.05f);
        final CategoryFragment cf = getCategoryFragment(selected_filter_cat);

        // The tab selection waits until the category fragment is initialised, because its
        // effects_list may not exist yet.
        cf.runWhenInitialised(new Runnable() { public void run() {
            cf.effects_list.selectTab(tabId, false);
        }});

        /** Reset the presets list scroll offset */
        effects_presets_list.scrollTo(0, 0);

        /** Slide the presets container in when a filter gets selected, out when it gets unselected */
        if(oldSelectedFilterId < 0 && filterId >= 0)
            _slideFilterPresets(true);
        else if(oldSelectedFilterId >= 0 && filterId < 0)
            _slideFilterPresets(false);

        updateFiltersLayout();

        // Running work is interrupted before the preset thumbnail queue is cleared, so stale
        // previews for the old filter stop.
        interruptCurrentProgress();
        /** Stop generating the preset thumbnails */
        effectPresetsThumbPreviewManager.shutdownAndClearQueue();

        // -1 means no filter: the presets are not rebuilt and the document is only redrawn.
        if(filterId >= 0) {
            effects_presets_list.removeAllTabs();
            _addFilterPresetButtons(filterId);
            effects_presets_list.selectTab(0);
            applyEffects();
        } else
            getCurTab().refreshFast();
    }

    protected void selectFiltersCategory(int catId) {
        selectFiltersCategory(catId, true);
    }

    protected void selectFiltersCategory(int catId, boolean populate) {
        // The event is sent only when a valid category different from the current one is picked.
        // catId also indexes the categories array.
        if(catId >= 0 && catId != selected_filter_cat && catId != -1)
            BEA.sendBehaviorEvent("filter category selections", Filter.getCategories(activity)[catId].title, 0.05f);

        /** cancel any existing selected filter */
        if(selected_filter_id >= 0)
            closeFilterPresetsList();

        selected_filter_cat = catId;
        selected_filter_id = -1;
        selected_filter_preset_id = -1;
        D.w("selected_filter_preset_id=" + selected_filter_preset_id);
        setEffectsListPagerId(catId);
        chosen_details_filter_id = -1;
        D.w("chosen_details_filter_id=" + chosen_details_filter_id);
        resetFilters(catId, populate);
        if(catId >= 0) {
            // The effects thumbnail queue is shut down after a 10000 ms (10 s) delay.
            effectsThumbPreviewManager.shutdownAndClearQueueDelayed(10000L, true);

            if (populate) {
                CategoryFragment categoryFragment = getCategoryFragment(catId);
                D.w("categoryId="+catId);
                D.w("cf.initialised="+categoryFragment.initialised);

                // A category whose fragment is not initialised yet is not populated here.
                if(categoryFragment.initialised)
                    populateCategory(catId, populate);
            }

            /** Auto-select 1st preset in the presets list */
            effects_presets_list.selectTab(0);

            if(catId < 0) {
                for(int i = 0; i < filterCategoriesStartId; i++)
                    if(effects_list_cat.getTabAt(i).isSelected()) {
                        effects_list_cat.getTabAt(i).performClick();
                        return;
                    }
                return;
            }
        } else
            populateCategory(catId, populate);
    }

    protected void selectFrame(int frameId) {
        // Frame clicks are ignored while a new action is not allowed or before the frames are
        // initialised.
        if(noNewActionAllowed() || !frames_initilised)
            return;

        staticView = true;
        selected_frame = frameId;
        try {
            // A zoom failure is reported, but the frame is still applied.
            getCurTab().zoomToFitSelectionForced();
        } catch(Throwable t) { handleProcessError(t); }
        applyFrame();
    }

    protected void selectNextCategory() {
        closeFilterPresetsList();
        selectFiltersCategory(getNextCategoryIndex());
    }

    @Override
    protected void selectPreviousTab() {
        super.selectPreviousTab();
    }

    protected void selectSticker(int stickersId) {
        if(!stickers_initilised)
            return;

        staticView = true;
        selected_sticker = stickersId;
        try {
            getCurTab().zoomToFitSelectionForced();
        } catch (Throwable t) { handleProcessError(t); }
        applySticker();
        // Picking a sticker commits it at once. The panel closes and the move tool takes over.
        selectSticker();
    }

    /** Adds the selected sticker if any, removes the sticker panel and enables the move tool */
    protected boolean selectSticker() {
        D.w();
        try {
            // -1 means no sticker was chosen. The user is alerted and false is returned.
            if(selected_sticker == -1) {
                msg(t(R.string.alert_select_desired_effect));
                return false;
            }

            stickers_holder.removeAllViews();

            // With this flag cleared, later selectSticker(int) calls return early until the
            // stickers are set up again.
            stickers_initilised = false;
            staticView = false;

            final StickersCommand stickerCmd = new StickersCommand(getCurTab(), stickers[selected_sticker], getCurTab().getPainter().getCanvasVisRectF());
            // The sticker layer exists only after the command runs, so it is selected and
            // Transform is opened inside the completion callback.
            getCurTab().executeCommand(stickerCmd, new Runnable() {
                public void run() {
                    D.w();
                    getCurTab().layersHistory.setSelectedLayer(stickerCmd.lastExecutionInfo.stickerLayer);
                    doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
                }
            });

            /** Switch to move after adding sticker */
            getCurTab().setTool(new MoveTool(getCurTab()));
            show_main_toolbars();
            stickers_options.setVisibility(View.GONE);
            return true;
        } catch(Throwable t) {
            handleProcessError(t);
            return false;
        }
    }

    int curr_action = 0;
    boolean browser_newProject = true;
    View curr_action_btn = null;
    protected void select_action(View v) {
        // The view's tag must hold an Integer action id. A null tag fails on unboxing, and any
        // other type fails on the cast.
        curr_action = (Integer) v.getTag();
        curr_action_btn = v;
        saved_actions.selectTab(v);
        refresh_commands();
    }

    /**
     * Uses standard Java serialization, so obj and everything it references must be Serializable
     * or writeObject throws.
     */
    public byte[] ser(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        return bos.toByteArray();
    }

    protected void setChosenFilter(int filterId) {
        setChosenFilter(filterId, false);
    }

    protected void setChosenFilter(final int filterId, final boolean updateInputs)
    {
        D.w("filterId="+ filterId);
        D.w("chosen_details_filter_id=" + chosen_details_filter_id);
        D.printCallers();

        // -1 clears the chosen filter and removes the effects toolbar from the options view.
        if(filterId == -1) {
            if(effectsMenuToolbar != null)
                ((ViewGroup)effects_options).removeView(effectsMenuToolbar);
            chosen_details_filter_id = -1;
            D.w("chosen_details_filter_id=" + chosen_details_filter_id);
        } else {
            D.w();
            // With no document this returns early and skips the final updateFiltersLayout.
            if(!hasCurTab())
                return;

            // One FiltersTool is created lazily and then reused. It keeps the document that was
            // current when it was created.
            if(toolFilters == null)
                toolFilters = new FiltersTool(getCurTab());
            getCurTab().setTool(toolFilters);

            /** Only report when a different filter is chosen */
            if(filterId != chosen_details_filter_id && filterId != -1)
                BEA.sendBehaviorEvent("allFilters chosen", allFilters.get(filterId).name, 0.05f);

            chosen_details_filter_id = filterId;
            D.w("chosen_details_filter_id="+ chosen_details_filter_id);

            if(chosen_details_filter_id == -1) { if(effectsMenuToolbar != null)
                    ((ViewGroup)effects_options).removeView(effectsMenuToolbar);
            }

            toggleFooterOptions(ToolType.Effects);

            // The list views are hidden and the effect is applied only after the filters UI has
            // been initialised.
            if(filters_initilised) {
                effects_presets_container.setVisibility(View.GONE);
                effects_list_cat.setVisibility(View.GONE);
                effectsListPager.setVisibility(View.GONE);

                updateFilterInputs(updateInputs);

                Filter allFilters = this.allFilters.get(filterId);

                if(mnuTitle != null)
                    mnuTitle.setTitle(allFilters.getTitle());

                updateFiltersLayout();

                // The effect is applied on the worker thread, and only once drawing is available,
                // after the buffers are cleared.
                getCurTab().runOnWorkerThreadHandled(new Runnable() {
                    public void run() {
                        getCurTab().getPainter().runOnceDrawingAvailable(new Runnable() {
                            public void run() {
                                getCurTab().clearBuffers();
                                applyEffects();
                            }
                        });
                    }
                });
            }

            startOptionsActionMode(ToolType.Effects);
        }

        updateFiltersLayout();
    }

    /** Routes the item's clicks to onContextItemSelected() */
    public MenuItem setContextListener(MenuItem item) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) { return onContextItemSelected(item); } });
        return item;
    }

    @Override
    public void setCurTab(BEDocument doc) {
        // The running tool action is cancelled before the current tab is cleared.
        if(doc == null && curAType != null)
            cancelCurrentAction();
        super.setCurTab(doc);
    }

    @Override
    public void setCurTabIndex(int index) {
        // Index -1 means no tab. The open tool options are closed with cancel first.
        if(index == -1 && curAType != null)
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
        super.setCurTabIndex(index);
    }

    /** Sets effects list pager to the desired categoryId  */
    protected void setEffectsListPagerId(int cat_id) {
        D.w("categoryId="+ cat_id);

        // Category tabs are shifted by filterCategoriesStartId. For example, a start of 2 with
        // category 0 selects tab 2.
        int id = cat_id + filterCategoriesStartId;
        D.w("displayCatId="+ id);
        effects_list_cat.selectTab(id);

        D.w("effectsListPager.getCurrentItem()="+ effectsListPager.getCurrentItem());

        // The pager is moved only when it is on another page, with a smooth scroll.
        if(effectsListPager.getCurrentItem() != id) {
            D.w("calling setCurrentItem("+id+")");
            effectsListPager.setCurrentItem(id, true);
        }
    }

    protected void setMoreOptionsVisibility(ToolType tool, boolean show) {
        if(tool == ToolType.Crop)
            show_more_crop = show;
        if(tool == ToolType.Resize)
            show_more_resize = show;
        // Pencil and Eraser share one flag.
        if(tool == ToolType.Pencil || tool == ToolType.Eraser)
            show_more_pencil = show;
        if(tool == ToolType.Text)
            show_more_text = show;
        updateMoreOptionsVisibility(tool);
    }

    protected void setShowEffectsNames(boolean visible) {
        D.w("visible="+visible);

        ((BEApplication)app).settShowEffectsNames = visible;
        showEffectsNamesMenuItem.setChecked(visible);
        // The value is stored under "sett_showeffectsnames". commit writes it synchronously.
        getSettings().edit().putBoolean("sett_showeffectsnames", ((BEApplication)app).settShowEffectsNames).commit();

        // The open category is rebuilt so the name change shows, but only when no filter inside it
        // is selected.
        if(selected_filter_cat >= 0 && selected_filter_id == -1)
            selectFiltersCategory(selected_filter_cat);
    }

    protected abstract boolean showBottomMenuNames();

    protected void showBrowser(boolean newProject, String path) {
        this.browser_newProject = newProject;
        hideAll();
        browser.setVisibility(View.VISIBLE);
        curScreen = Screen.Browser;
        updateMainMenuGroup();
        assignBackKey(true);
        beBrowser.setText(path);
        // Running progress is stopped when the browser takes over the screen.
        progressManager.interrupt();
    }

    public void showDialogFragment(final int dialogType, final String msg, final String tag) {
        FragmentTransaction ft = ((BEActivity)activity).getSupportFragmentManager().beginTransaction();
        BEDialogFragment newFragment = BEDialogFragment.newInstance(dialogType, msg);

        newFragment.show(ft, tag);
    }

    protected void showDoc(boolean refresh) {
        // With no current document nothing is shown.
        if(!hasCurTab())
            return;

        getCurTab().setVisibility(View.VISIBLE);
        getCurTab().invalidateSurfaceView();
        if (refresh)
            getCurTab().refreshFast();
    }

}
