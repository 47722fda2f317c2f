package com.zalvotec.BitmapEditor;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.util.Pools;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.commands.LayerImportCommand;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BEFragment extends
        TabbedBaseContentFragment<
                BEDocument,
                BEApplication,
                BEActivity<
                        BEFragment,
                        BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>,
                        BEState
                        >
        >
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * Request code passed to the frame chooser, so the returned result can be told apart from
     * other activity results.
     */
    protected static final int REQUEST_CODE_FRAME = 6;


    /**
     * Frame list thumbnails are scaled to 60 x 48 dp by initFrames.
     */
    public int getThumbHeightDp() {
        return 48;
    }

    public int getThumbWidthDp() {
        return 60;
    }

    protected EditText new_width;
    protected LinearLayout frames_holder;
    protected LayersDrawerLayout editor_layout;

    public RelativeLayout body;
    protected LinearLayout browser;
    protected BeBrowser beBrowser;
    /**
     * Empty means no special browser use; initFrames sets it to "frame" before opening the browser
     * for frame images.
     */
    protected String browser_mode = "";
    String browser_lastUrl = null;

    protected LinearLayout layersContainer;
    protected LinearLayout editor_body_drawer;

    protected TabsView<?> effects_list_cat;

    protected ActionModeListener layersAM;
    public TabsView<ListItem> layersView;
    protected List<App> apps;

    public List<String> fontNamesList;


    // TOOLBAR OPTIONS
    protected View new_options;
    protected View zoom_options;
    protected View crop_options;
    protected View pencil_options;
    protected View fill_options;
    public View shape_options;
    protected View move_options;
    protected View align_options;
    protected View transform_options;
    public View text_options;
    protected View select_options;
    public View actions_options;
    protected View frames_options;
    protected View effects_options;
    protected View stickers_options;
    protected View browser_options;
    public View no_tool_options;
    // END TOOLBAR OPTIONS

    protected boolean filters_initilised = false;
    protected boolean frames_initilised = false;
    protected String[] frames;
    protected String[] frames_names;
    /**
     * Index into frames; -1 means no frame is highlighted when the list is built.
     */
    protected int selected_frame = -1;

    AssetManager am;

    protected ProgressManager progressManager;

    protected boolean longPressed = false;


    /**
     * When set, a cancel on back press keeps runCloseOptionsCleanup set once more
     */
    protected boolean keepRunCloseOptionsCleanup = false;
    /**
     * Whether the active tool options must be cancelled on back press
     */
    boolean runCloseOptionsCleanup = false;


    /**
     * Whether the sliding drawer layer is visible
     */
    protected boolean layersVisible = false;
    /**
     * Whether the user has manually shown the panel
     */
    protected Boolean userManualLayersShow = null;


    /**
     * Available fonts
     */
    public ArrayList<FontInfo> fontInfos = new ArrayList<>();
    /**
     * Flag to control whether fonts are initialized or not
     */
    public boolean fontsInitialised = false;
    /**
     * Whether or not the Application must use light theme
     */
    public boolean settLightTheme = true;
    public boolean settDarkActionBarTheme = true;


    public void hideAll() {
        hideAllOptions();
        for (BEDocument tab : tabs) {
            tab.setVisibility(View.GONE);
        }
        toggleLayers(false);
    }


    protected void hideAllOptions() {
        View vFooter = getBottomBar();

        // Hiding the option bars must not change the footer, so its visibility is saved here and
        // restored after the bars are hidden.
        int f = vFooter.getVisibility();
        new_options.setVisibility(View.GONE);
        zoom_options.setVisibility(View.GONE);
        crop_options.setVisibility(View.GONE);
        pencil_options.setVisibility(View.GONE);
        shape_options.setVisibility(View.GONE);
        move_options.setVisibility(View.GONE);
        align_options.setVisibility(View.GONE);
        select_options.setVisibility(View.GONE);
        actions_options.setVisibility(View.GONE);
        fill_options.setVisibility(View.GONE);
        transform_options.setVisibility(View.GONE);
        text_options.setVisibility(View.GONE);
        frames_options.setVisibility(View.GONE);
        stickers_options.setVisibility(View.GONE);
        browser_options.setVisibility(View.GONE);
        effects_options.setVisibility(View.GONE);
        no_tool_options.setVisibility(View.GONE);
        vFooter.setVisibility(f);

        // The drawer fragment is only touched after initialisation.
        if (initialised)
            ((BEDrawerFragment) ((BEActivity) activity).fragDrawer).closeDrawer();
    }

    /**
     * Current active tool type
     */
    public ToolType curAType = null;


    /**
     * Returns the options toolbar of the given tool type
     */
    protected View getToolbarView(ToolType type) {
        if (type == ToolType.Browser)
            return browser_options;
        if (type == ToolType.Zoom)
            return zoom_options;
        if (type == ToolType.Effects)
            return effects_options;
        if (type == ToolType.Crop)
            return crop_options;
        if (type == ToolType.Pencil || type == ToolType.Eraser)
            return pencil_options;
        if (type == ToolType.Shapes)
            return shape_options;
        if (type == ToolType.LayerProperties)
            return move_options;
        if (type == ToolType.Align)
            return align_options;
        if (type == ToolType.Select)
            return select_options;
        if (type == ToolType.Actions)
            return actions_options;
        if (type == ToolType.FillArea || type == ToolType.EraseArea)
            return fill_options;
        if (isTransformToolType(type))
            return transform_options;
        if (type == ToolType.Text)
            return text_options;
        if (type == ToolType.Frames)
            return frames_options;
        if (type == ToolType.Stickers)
            return stickers_options;
        return null;
    }

    /**
     * Each press undoes one level, in this priority: browser history, running progress, action
     * mode, open tool options, view zoom, layer selection, then the document. Returns true when
     * the press was consumed, false to let the default handling run.
     */
    protected boolean handleBackPressed() {
        if (!initialised) {
            exit();
            return false;
        }

        ActionModeListener aml = actionModeCompat.getActionModeListener();
        ActionMode actionMode = aml != null ? aml.actionMode : null;

        // navigate back inside the browser
        if (isBrowserMode() && beBrowser.isPageLoaded()) {
            if (beBrowser.canGoBack())
                beBrowser.goBack();
            else
                beBrowser.setText("");
            return true;
        }

        // interrupt the running progress
        if (hasCurTab() && isInProgress() && (actionMode == null || aml == layersAM)) {
            interruptCurrentProgress();
            // A document whose loading was interrupted before it finished initialising is closed,
            // not left half built.
            if (!getCurTab().initialized)
                safelyCloseActiveDoc();
            return true;
        }

        // let the action mode handle it
        if (actionMode != null)
            return false;

        // cancel the active tool options
        if (runCloseOptionsCleanup) {
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
            // keepRunCloseOptionsCleanup lets the cancel stay armed for one more back press; both
            // flags are then cleared.
            if (!keepRunCloseOptionsCleanup)
                runCloseOptionsCleanup = false;
            keepRunCloseOptionsCleanup = false;
            return true;
        }

        if (!longPressed) {
            if (hasCurTab()) {
                try {
                    // fit the canvas first, then deselect the layer, then close the doc
                    float fitZoom = getCurTab().getFitCanvasZoom();
                    if (getCurTab().getViewZoom() != fitZoom) {
                        getCurTab().centerAndFit();
                        getCurTab().refreshFull();
                    } else if (getCurTab().hasSelectedLayer()) {
                        getCurTab().selectCanvas(true);
                    } else {
                        safelyCloseActiveDoc();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    safelyExit();
                }
            } else {
                safelyExit();
            }
            return true;
        }

        // After a long press, the next back press is not consumed, and the flag is cleared.
        longPressed = false;
        return false;
    }

    @Override
    public void handleProcessError(Throwable e) {
        handleProcessError(e, null);
    }

    protected void handleProcessError(Throwable e, String extraInfo) {
        // interruptions are only reported when extra info is given
        if (!(e instanceof BEProgressInterruptedError) || extraInfo != null) {
            String info = getExceptionInfo(e, extraInfo, true);
            // Starts an analytics session first if none is known, so the exception can be sent.
            if (A.isOn() == null)
                A.activityStart(activity);
            A.updateScreenSuffix("exception", "   [error] " + info + " @"
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
            A.sendException(info, false);
        }

        // While exiting, errors are still reported but no message or dialog is shown.
        if (exiting)
            return;

        if (!informIfKnownError(e)) {
            D.e("--- USER ERROR: " + e + "[st=" + e.getStackTrace().length + "] ---, trace=" + ErrorDescriptor.getTrace());
            if (e != null)
                e.printStackTrace();
            if (F.getRootError(e) instanceof IOException)
                msg("Error: " + e.getMessage());
            else
                showErrorDialog(e);
        }

        // Only interrupts from the main thread, and only when steps are running.
        if (progressManager.hasSteps() && Looper.myLooper() == Looper.getMainLooper())
            progressManager.interrupt();
    }

    /**
     * Shows a message for known errors
     *
     * @return whether the error was known
     */
    public boolean informIfKnownError(Throwable e) {
        // Checks the root cause, so a wrapped interruption, memory or IO error still gets its
        // specific message.
        Throwable root = F.getRootError(e);
        if (root instanceof BEProgressInterruptedError) {
            msgCancelled();
        } else if (root instanceof OutOfMemoryError) {
            dialogNotEnoughMemory();
        } else if (root instanceof IOException) {
            // Every IOException is shown as a lack of storage space.
            dialogNotEnoughSpace();
        } else {
            return false;
        }
        return true;
    }

    protected void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(new_width.getWindowToken(), 0);
    }

    protected void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void importFromCamera() {
        if (noNewActionAllowed())
            return;

        logMainMenuSelected("Import_camera");

        takePic(false);
    }

    protected void importFromGallery() {
        if (noNewActionAllowed())
            return;
        logMainMenuSelected("Paste_from_file");
        try {
            showImageImportActivityChooser(activity);
        } catch (ActivityNotFoundException e) {
            dialog("No apps found to open image, please install some image apps first.", "No open apps found");
        }
    }

    protected void initBrowserView() {
        LayoutInflater.from(activity).inflate(R.layout.browser, body);
        browser = (LinearLayout) findViewById(R.id.browser);
        beBrowser = (BeBrowser) findViewById(R.id.browser_bb);
        // The browser stays hidden until browser mode opens it.
        browser.setVisibility(View.GONE);

        D.w("app.settLightTheme=" + ((BEApplication) app).settLightTheme);
        // Action modes in the browser take the dark style when the app is not using the light
        // theme.
        beBrowser.setActionModeCompat(actionModeCompat, !((BEApplication) app).settLightTheme);

        // forward the browser loading progress to the progress manager
        beBrowser.setEvents(new BeBrowser.Events() {
            // Holds the step of the current load; progress updates that come before any start are
            // ignored.
            ProgressStep progressStep;

            @Override
            public void onStartProgress(String label, int maxProgress) {
                progressStep = ProgressStep.obtain(label, maxProgress);
                progressManager.addStep(progressStep);
            }

            @Override
            public void onProgress(int progress) {
                if (progressStep != null)
                    progressManager.updateStep(progressStep, progress);
            }

            @Override
            public void onEndProgress() {
                progressManager.endStep(progressStep);
            }
        });

        beBrowser.setOnUrlChangedListener(new BeBrowser.OnUrlChangedListener() {
            @Override
            public void onUrlChanged(String url) {
                D.w("url=" + url);
                // Kept so the last visited page is known outside the browser.
                browser_lastUrl = url;
            }
        });
    }

    protected void initFilters() {
        // select first category by default
        effects_list_cat.scrollTo(0, 0);
        selectFiltersCategory(0);
    }

    protected void initFrames() {
        // Set first, so the list is not built twice; clicking Collections or Open URL clears it to
        // force a rebuild.
        frames_initilised = true;

        int i = -1;
        // frames and frames_names are parallel arrays: frames_names needs at least as many entries
        // as frames.
        for (String frame : frames) {
            i++;

            ListItem li = new ListItem(activity);

            frames_holder.addView(li);

            li.setText(frames_names[i]);
            // The index is stored as a string tag and parsed back on click.
            li.setTag(String.valueOf(i));

            if (selected_frame == i)
                li.setSelected(true);

            // frame thumbnail
            int r = bigFrameR(frame);
            li.setIcon(resizedDrawable(app.getResourceDrawable(r),
                    pxFromDp(getThumbWidthDp()),
                    pxFromDp(getThumbHeightDp()),
                    null));
            li.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // get current position
                    int f = Integer.parseInt((String) v.getTag());
                    selectFrame(f);
                    // Clears every highlight, including the clicked one, so the clicked item is
                    // selected again after this call.
                    deselectAllFrames();

                    // select the current image
                    v.setSelected(true);
                }
            });
        }

        // get extra frames
        ListItem li = new ListItem(activity);

        frames_holder.addView(li);

        li.setText(t(R.string.Collections));
        // This tag does not refer to frame 0.
        li.setTag("0");
        li.setIcon(app.getResourceDrawable(R.drawable.frames_collections_128));
        li.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                frames_holder.removeAllViews();
                // allow regenerating ListItems
                frames_initilised = false;

                // remove highlighted color from previous opened tool
                show_main_toolbars();

                // switch back to the move tool
                getCurTab().setTool(new MoveTool(getCurTab()));

                // open a chooser to retrieve a frame image
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction("imageeditor.intent.action.GET_FRAME");

                // The action mode is closed before the chooser starts; the chosen image returns
                // with REQUEST_CODE_FRAME.
                actionModeCompat.closeActionMode();

                // start the Open Image activity
                AppChooser.startActivity(activity, apps, pickIntent, REQUEST_CODE_FRAME, false, false);
            }
        });

        // add the browser item
        li = new ListItem(activity);

        frames_holder.addView(li);

        li.setText(t(R.string.Open_url));
        li.setIcon(app.getResourceDrawable(R.drawable.ic_search_black_24dp));
        li.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                frames_holder.removeAllViews();
                // allow regenerating ListItems
                frames_initilised = false;

                browser_mode = "frame";
                // Opens browser options on a Google image search for "frame", limited by the tbs
                // filters in the query.
                doAction(ToolAction.OpenOptions, ToolType.Browser, null, new Object[]{false, "https://www.google.com/search?tbm=isch&q=" + "frame" + "&tbs=ift:png,isz:l,imgo:1"});
            }
        });
    }

    protected void initLayersView() {
        layersContainer.setVisibility(View.GONE);

        // White is kept when the theme does not define layersBackgroundColor.
        int bg = Color.WHITE;
        TypedValue tv = new TypedValue();
        if (((BEActivity) activity).getTheme().resolveAttribute(
                R.attr.layersBackgroundColor, tv, true))
            bg = tv.data;
        layersView = new TabsView<>(activity, null, false, false, true);
        layersView.setBackgroundColor(bg);

        int w = getLayerThumbSize().width;
        int h = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The drawer is exactly as wide as one layer thumbnail.
        editor_body_drawer.addView(layersView, new RelativeLayout.LayoutParams(w, h));

        editor_layout.setDrawerShadow(R.drawable.layers_shadow, 5);
        editor_layout.setDrawerListener(new LayersDrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                toggleLayers(true);
                // Only opening marks a manual show; closing keeps the value.
                userManualLayersShow = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                toggleLayers(false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // Applies the stored visibility, which may have been set before the view existed.
        toggleLayers(layersVisible);
    }


    /**
     * Hook to call to filter init to add extra filter categories
     */
    protected void initExtraFiltersCategories() {
    }

    /**
     * Initializes the categories tabs of filters menu
     */
    protected void initFiltersCategories() {
        if (!filters_initilised) {
            filters_initilised = true;

            // Extra categories are added before the built-in ones, so their tabs come first.
            initExtraFiltersCategories();

            Filter.FilterCategory[] cats = Filter.getCategories(activity);
            for (int i = 0; i < cats.length; i++) {
                // Final copy of the index, captured by the click listener.
                final int id = i;
                _addFilterCategoryTab(cats[i].title, cats[i].iconResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectFiltersCategory(id, false);
                    }
                });
            }
        }
    }

    ///////////////
    // FONTS
    ///////////////

    boolean fontsListInitialised = false;

    /**
     * Initiate all supported fonts
     */
    protected void initFontsList() {
        if (fontsListInitialised)
            return;
        // Set before loading, so a failure is not retried on the next call.
        fontsListInitialised = true;

        // initialize phone fonts
        fontInfos.add(new FontInfo(am, "sans", Typeface.SANS_SERIF, true));
        fontInfos.add(new FontInfo(am, "serif", Typeface.SERIF, true));
        fontInfos.add(new FontInfo(am, "monospace", Typeface.MONOSPACE, true));

        // initialize asset fonts
        try {
            am = getAssets();
            String[] f = am.list("fonts");
            for (int i = 0; i < f.length; i++) {
                // strip extension
                String fn = f[i];
                String name = fn.substring(0, fn.indexOf("."));
                fontInfos.add(new FontInfo(am, name, fn));
            }
        } catch (Throwable e) {
            handleProcessError(e);
        }
    }


    /**
     * Init available document fonts
     */
    public void initFonts() {
        if (!fontsInitialised) {
            try {
                // Set first and cleared on failure, so a failed load can run again.
                fontsInitialised = true;
                initFontsList();
                // Names are kept in the same order as fontInfos, so an index is valid in both
                // lists.
                fontNamesList = new ArrayList<>(fontInfos.size());
                for (FontInfo fInfo : fontInfos) {
                    fontNamesList.add(fInfo.name);
                }
            } catch (Throwable e) {
                fontsInitialised = false;
                handleProcessError(e);
            }
        }

        // Runs on every call, even when fonts were already initialised.
        if (fontInfos.size() == 0)
            throw new Error("invalid fInfos.size()=" + fontInfos.size());
    }


    public static enum ToolAction {
        OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
    }

    /**
     * Enum of existing tool types
     */
    public static enum ToolType {
        LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize,
    }


    public void importImage(String path, boolean new_doc) {
        importImage(path, new_doc, false, null);
    }

    public void importImage(String path, boolean new_doc, boolean original_size, String doc_name) {
        importImage(path, new_doc, original_size, doc_name, null);
    }

    public void importImage(String path, boolean new_doc, boolean original_size, String doc_name, BEAction nextCommand) {
        // A path that does not exist only shows a message; no document or layer is created.
        if (!new File(path).exists()) {
            msg(t(R.string.File_does_not_exist));
            return;
        }

        if (new_doc) {
            // The path is recorded as last opened only when no document name is given. The name
            // then defaults to the last path segment: "/a/b/pic.png" gives "pic.png".
            if (doc_name == null) {
                ((BEActivity) activity).registerLastOpened(path);

                // trim the path
                int l = path.lastIndexOf("/");
                doc_name = path.substring(l + 1);
            }
            // creates new tab
            addDoc(doc_name, path, true);
        } else {

            // Importing over the current image needs an open document; the missing tab is also
            // sent as a debug event.
            if (!hasCurTab()) {
                dialog("There is no opened image to import the picture over.\n\nThis can happen if you have run out of memory.", "Import Error");
                BEA.sendDebugEvent("BEFragment.importImage() import with null current-tab", "trace=" + ErrorDescriptor.getTrace() + ", tabs.size()=" + (tabs != null ? tabs.size() : "?"));
                return;
            }
            // import in current tab
            LayerImportCommand command = new LayerImportCommand(getCurTab(), path, false, original_size, null, nextCommand);

            if (new_doc) {
                // execute directly
                try {
                    command.execute(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // import on a new layer
                getCurTab().executeCommand(command);
            }
        }

        updateTitle();
    }

    @Override
    protected void inflateMenu() {
        ct = activity;
        // Theme settings are copied from the application before createMenu builds the menu with
        // them.
        settLightTheme = ((BEApplication) app).settLightTheme;
        settDarkActionBarTheme = ((BEApplication) app).settDarkActionBarTheme;

        if (menu_2 == null)
            // something is wrong
            throw new Error("invalid menu=" + menu_2);

        createMenu();
    }

    /**
     * Pooled progress record. Up to 20 released steps are kept for reuse, and the synchronized
     * pool allows acquire and release from any thread.
     */
    public static class ProgressStep {
        /**
         * Volatile, so a cancel marked on one thread is seen by the thread that runs the step.
         */
        protected volatile boolean cancelled;

        public String label;
        public int maxProgress;
        public int progress;

        private static Pools.SynchronizedPool<ProgressStep> pool = new Pools.SynchronizedPool<>(20);

        /**
         * A pooled step gets a new label, a new maximum and a cleared cancel flag.
         */
        public static ProgressStep obtain(String label, int maxProgress) {
            ProgressStep ss = pool.acquire();
            if (ss == null)
                ss = new ProgressStep();
            ss.label = label;
            ss.maxProgress = maxProgress;
            ss.cancelled = false;
            return ss;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void markAsCancelled() {
            cancelled = true;
        }

        /**
         * After release the step may be handed out again by obtain, so the caller must drop its
         * reference. Releasing a step that is already in the pool throws.
         */
        public void recycle() {
            pool.release(this);
        }

        @Override
        public String toString() {
            // Example: {StatusStep "Loading" 3/10 CANCELLED}.
            return String.format(
                    Locale.ENGLISH,
                    "{StatusStep \"%s\" %d/%d%s}",
                    label,
                    progress,
                    maxProgress,
                    cancelled ? " CANCELLED" : ""
            );
        }
    }


    Object getSystemService(String serviceName) {
        return ((BEActivity) activity).getSystemService(serviceName);
    }

    public int getThemeAttr(int attrRid) {
        return AH.getCurrentThemeAttrRid(ct, attrRid);
    }
}
