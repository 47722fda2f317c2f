package com.zalvotec.BitmapEditor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable3;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogCollageFragment;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.tool.FillTool;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.FramesTool;
import com.zalvotec.BitmapEditor.tool.LayerPropertiesTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.StickersTool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.tool.ZoomTool;
import com.zalvotec.BitmapEditor.tool._TO_DELETE_ColorsTool;
import com.zalvotec.BitmapEditor.tool.select.CropTool;
import com.zalvotec.BitmapEditor.tool.select.ShapeTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.BitmapEditor.utils.ThumbPreviewManager;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.ColorPickerView;
import com.zalvotec.BitmapEditor.widgets.ColorPopupWindow;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.BitmapEditor.widgets.WidgetHelper;
import com.zalvotec.appchooser.App;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;

import de.devmil.common.ui.color.ColorSelectorView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;

public abstract class BEFragment
    extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
    implements SeekBar.OnSeekBarChangeListener
{
    public enum ToolType {
        LayerProperties,
        Align,
        Zoom,
        Flip,
        Effects,
        Frames,
        Stickers,
        Crop,
        Pencil,
        Eraser,
        FillArea,
        EraseArea,
        Shapes,
        Text,
        Select,
        Actions,
        Browser,
        Transform,
        Rotate,
        Resize
    }

    public enum ToolAction {
        OpenOptions,
        CloseOptionsOk,
        CloseOptionsCancel,
        ResetOptions
    }

    public enum Screen {
        Editor,
        Browser
    }

    protected String __startActionModeTrace;

    Runnable startAction;

    public static String packagePrefix = "com.zalvotec.BitmapEditor.";
    public static final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
    public static final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";
    public static final String INTENT_EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";
    public static final String INTENT_EDIT_WITH_STICKER = "imageeditor.intent.action.EDIT_WITH_STICKER";
    /**
     * This is an opaque ARGB value: alpha 0xFF = 255, red 0xF3 = 243, green 0xE4 = 228, blue 0xCE
     * = 206.
     */
    public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xFFF3E4CE;

    protected static final int DLG_RENAME = 2;
    protected static final int DLG_INFO = 3;


    public ArrayList<FontInfo> fontInfos = new ArrayList<>();
    public boolean fontsInitialised = false;
    public List<String> fontNamesList;
    public ArrayAdapter<String> fontNamesListAdapter;

    public boolean resize_more = false;
    public boolean resize_ratio = true;
    public boolean autorun_set_wallpaper = false;
    /**
     * Stays -1 until a filter is selected; code that uses it as an index must check for -1 first.
     */
    public int selected_filter_id = -1;
    public int selected_filter_preset_id = -1;
    public int chosen_details_filter_id = -1;
    public boolean staticView = false;
    public boolean previewMode = false;
    public boolean settLightTheme = true;
    public boolean settDarkActionBarTheme = true;
    public ToolType curAType = null;
    public ColorPickerView activeColorPicker = null;

    public List<Integer> __lastOnTrimMemoryLevels = new ArrayList<>();
    public long __lastOnLowMemoryTime = -1;
    public long __lastMemoryTrimmed = -1;
    public long __memoryTrims = 0;


    protected static final int MAX_PROPS_SCHEMA_V6 = 9;
    protected static final int MAX_PROPS = 17;


    protected Screen curScreen = Screen.Editor;
    protected boolean new_transparent = false;
    protected int currColor = Color.RED;
    /**
     * Both colors start as Color.RED. prevColor copies currColor's initial value only; later
     * changes to currColor do not follow here.
     */
    protected int prevColor = currColor;

    protected EditText new_width;
    protected EditText new_height;

    AssetManager am;
    protected List<App> apps;
    Thread.UncaughtExceptionHandler mDefaultHandler;


    protected View pencil_options;
    public View text_options;
    protected View fill_options;
    protected View transform_options;
    protected View crop_options;
    protected View select_options;
    protected View zoom_options;
    protected View frames_options;
    protected View align_options;
    View undo_history = null;
    protected View new_options;
    protected View browser_options;
    protected View stickers_options;
    protected View effects_options;
    protected View move_options;
    public View no_tool_options;

    protected boolean filters_initilised = false;
    protected int selected_filter_cat = 0;
    protected int filterCategoriesStartId;
    public ArrayList<Filter> allFilters;


    // effects_options
    protected LinearLayout effects_presets_container;
    public CheckMenu effectsPreviewMnu;
    public boolean effects_preview;
    protected TabsView<?> effects_list_cat;
    protected TabsView<?> effects_presets_list;
    public ViewPager effectsListPager;
    CategoryFSPagerAdapter categoryFSPagerAdapter;
    ToolbarMenu effectsMenuToolbar;

    protected boolean frames_initilised = false;
    protected String[] frames;
    protected String[] frames_names;
    /**
     * Stays -1 until a frame is chosen; check for it before indexing frames or frames_names.
     */
    protected int selected_frame = -1;

    protected boolean stickers_initilised = false;
    protected String[] stickers;
    protected String[] stickers_names;
    /**
     * Stays -1 until a sticker is chosen; check for it before indexing stickers or stickers_names.
     */
    protected int selected_sticker = -1;
    protected View frames_list;
    protected View stickers_list;


    // undo_history
    protected TabsView<?> actions;
    protected TabsView<?> saved_actions;


    protected SQLoh db = null;
    protected Cursor row = null;


    // browser
    protected BeBrowser beBrowser;
    protected LinearLayout browser;
    protected String browser_mode = "";
    BEWorker.SaveFormat browseSaveFormat;
    int browseSaveFormatQuality;
    protected int saveDialogQualityValue;
    Runnable1<Boolean> onSaveAsPictureRequestListener;

    protected View contextMenuView = null;



    protected BELayer copy_layer = null;
    protected BEDocument copy_layer_doc = null;
    AbstractCommand copyCommand = null;

    public BELayer.State prevLayerState;
    protected HashMap<BELayer, BELayer.State> prevLayerStates;
    BELayer previousSelectedLayer;


    protected LinearLayout footerBottom;
    protected LinearLayout footer;
    protected LinearLayout editor_body_drawer;
    protected ViewGroup editor_body;
    protected LayersDrawerLayout editor_layout;
    protected FloatingActionButton fabDone;

    // editor - screen1
    public RelativeLayout body;
    protected RelativeLayout toolbar_holder;
    protected RelativeLayout mainLayout;
    protected LinearLayout layersContainer;
    LinearLayout mLayersShadow;
    public View actions_options;
    public View shape_options;
    public ActionMode mnuTitle;
    public TabsView<ListItem> layersView;


    public MenuItem mnuMainSave, mnuMainSubSave, mnuMainDone, mnuMainUndo, mnuMainRedo;
    protected MenuItem mnuEffectsShowAdvanced;
    protected MenuItem mnuEffectsShowSlow;

    public MenuItem mnuEffectsPreview;
    protected MenuItem mnuEffectsOptions;
    public MenuItem mnuOptionsUndo;
    public MenuItem mnuOptionsRedo;
    public MenuItem mnuLayerChangeText;
    protected MenuItem miOptionsReset;
    protected MenuItem miOptionsPencilErase;
    protected MenuItem mnu_show_more;
    MenuItem showEffectsNamesMenuItem;
    protected MenuItem mnuShowEffectsNames;
    protected ActionModeListener layersAM;
    protected ActionModeListener optionsAM;
    protected LinearLayout frames_holder;
    protected LinearLayout stickers_holder;

    protected PersistentAlphaAnimation statusFader;
    protected TextView statusText;

    protected PersistentAlphaAnimation statusProgressFader;
    protected ProgressBar statusProgress;
    protected PersistentAlphaAnimation statusTextFader;
    protected View statusView;
    protected long lastSplashShownTime = 0;

    protected Toast lastMsg;
    /**
     * Volatile for the same reason: the flag may be set and read on different threads.
     */
    protected volatile boolean isInLongProgress;
    protected ProgressManager progressManager;
    AlertDialog progress_dialog;
    AlertDialog numpad_dialog;

    protected boolean _ignoreActionbarTabEvents = false;


    protected MenuItem mnuShowLayers = null;
    protected boolean layersVisible = false;
    protected Boolean userManualLayersShow = null;


    protected TransformTool toolTransform;
    protected StickersTool toolStickers;
    protected ZoomTool toolZoom;
    public TextTool toolText;
    protected FillTool toolFill;
    protected PencilTool toolPencil;
    protected CropTool toolCrop;
    protected ShapeTool toolShape;
    protected _TO_DELETE_ColorsTool toolColors;
    public FiltersTool toolFilters;
    protected FramesTool toolFrames;
    protected AlignTool toolAlign;
    protected LayerPropertiesTool toolLayerProperties;



    protected ArrayList<String> __menuTraces = new ArrayList<>();


    protected int __menuGroupId = -1;

    protected BufferedImage effectThumbPreview;

    protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager();
    protected ThumbPreviewManager effectPresetsThumbPreviewManager = new ThumbPreviewManager();

    /**
     * Volatile, so a write on one thread is seen by reads on another without extra locking.
     * Compound updates still need their own coordination.
     */
    protected volatile int effectThumbPreviewId = 0;
    protected volatile boolean effectsPresetsViewFullyVisible = false;
    protected Event onceEffectsPresetsViewFullyVisible = new Event();

    protected ActivityResultData postponedActivityResultData = null;

    protected boolean isErrorDialogShown = false;
    boolean forceNoSeekProgressEvent = false;

    protected boolean browserLoadingFile = false;

    protected boolean longPressed = false;
    protected boolean keepRunCloseOptionsCleanup = false;


    int curr_action = 0;
    boolean runCloseOptionsCleanup = false;



    String dlg_info_message = "";
    String dlg_info_title = "";
    boolean browser_newProject = true;
    String browser_lastUrl = null;

    boolean firstActionBarAutoSelect = true;
    int mLayerSwipeSpeed = 100;


    ToolType prevAType = null;
    View curr_action_btn = null;
    boolean show_more_crop = false;
    boolean show_more_resize = false;
    boolean show_more_pencil = false;
    boolean show_more_text = true;
    boolean fontsListInitialised = false;
    long lastTimeShownNumpad = 0;
    boolean ignoreFocusChanges = false;
    TabButton renameActionBtn = null;


    // collage
    protected DialogCollageFragment collageDialog;
    List<String> clgAtlasEntries;
    String clgAtlasPattern;
    String clgAtlasPatternEntry;
    String clgAtlasPatternEntry9P;
    String clgDstPath;
    List<ChecksList.Item> clgItems;
    /**
     * The collage index starts at -1, before the first item in clgItems is handled.
     */
    int clgIndex = -1;
    int clgW = 0;
    int clgH = 0;
    int clgX = 0;
    int clgY = 0;
    int clgLineH = 0;
    int clgWLMax = 0;
    int clgHLMax = 0;
    /**
     * The collage image size factor defaults to 1.0, which leaves image sizes unchanged.
     */
    float clgImagesSize = 1.0f;
    BELayer clgLayer = null;


    public BEFragment() {
        // Tab buttons in this fragment are created without icons.
        tabsHaveIcons = false;
    }


    /**
     * Uses the holder returned by getToolbarView for this tool type; the other overload lets
     * callers pass a different holder.
     */
    private void _buildToolPanel(final ToolType toolType, final boolean reset) {
        RelativeLayout toolbar = (RelativeLayout)this.getToolbarView(toolType);
        this._buildToolPanel(toolType, reset, toolbar);
    }
    private void _buildToolPanel(final ToolType toolType, final boolean reset, final RelativeLayout toolbarHolder) {
        final ToolbarMenu tb = new ToolbarMenu(activity, false);
        // The third argument is false only for the Effects tool. The menu is not built here; the
        // getter below runs whenever ToolbarMenu asks for it, so it must rely on fields such as
        // toolText and toolFilters being set by then.
        this.showToolbar(tb, toolbarHolder, toolType != ToolType.Effects, new ToolbarMenu.MenuBuilderGetter() {
            @Override
            public MenuBuilder getMenuBuilder() {
                MenuBuilder menuBuilder = new MenuBuilder();
                // These checks are independent ifs, not else-ifs. A tool type that matches more
                // than one predicate gets every matching tool's items added to the same
                // MenuBuilder.
                if(toolType == ToolType.Text)
                    BEFragment.this.toolText.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if(toolType == ToolType.Shapes)
                    BEFragment.this.toolShape.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if(BEFragment.this.isTransformToolType(toolType))
                    BEFragment.this.toolTransform.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if(BEFragment.this.isSelectionToolType(toolType))
                    BEFragment.this.toolCrop.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if(BEFragment.this.isFillAreaTool(toolType))
                    BEFragment.this.toolFill.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if(BEFragment.this.isPencilTool(toolType))
                    BEFragment.this.toolPencil.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if(toolType == ToolType.Effects) {
                    // Only one effects toolbar is kept. The previous one is removed from this
                    // holder before the field is replaced, so rebuilding Effects does not stack
                    // toolbars.
                    if(effectsMenuToolbar != null)
                        toolbarHolder.removeView(effectsMenuToolbar);
                    effectsMenuToolbar = tb;
                    toolFilters.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                }
                if (toolType == ToolType.Align)
                    toolAlign.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if (toolType == ToolType.Zoom)
                    toolZoom.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                if(toolType == ToolType.LayerProperties)
                    toolLayerProperties.buildMenu(BEFragment.this, tb, menuBuilder, reset);
                return menuBuilder;
            }
        }, new View.OnClickListener() { @Override public void onClick(final View v) { doAction(ToolAction.CloseOptionsCancel, curAType, null); } });
    }








    public static ColorMenu.OnShowColorPopupWindowListener getOnShowColorPopupWindowListener(final BEDocument tab) {
        return new ColorMenu.OnShowColorPopupWindowListener() {
            @Override
            public Bitmap getPickerBitmap() {
                // Only visible layers are rendered, at FAST quality. Colors picked from the canvas
                // therefore match what is on screen, not hidden layers.
                LogBitmap canvas = tab.getPainter().renderVisLayers(tab.getLayers(), BELayer.RenderType.FAST);
                if (canvas == null)
                    throw new Error("invalid pickerBitmap=" + canvas);
                return LogBitmap.getBitmap(canvas);
            }
        };
    }


    public static void showCollageImageSelectionActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 8, R.string.Select_app_to_browse_for_picture);
    }

    public static void showFolderSelectionActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 7, R.string.Select_app_to_browse_for_picture);
    }


    static void showImageActivityChooser(final Activity activity, final int requestCode, final int titleId) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(i, activity.getString(titleId)), requestCode);
    }

    public static void showImageCaptureActivity(final Activity activity, final boolean externalRequest) {
        File f = new File(BESettings.STORAGE_VM_PATH+"/"+BEActivity.STORAGE_VM_CAMERA_FILENAME);
        // Any earlier capture file is deleted first, so a file found at this path afterwards was
        // written for this request.
        if(f.exists()) f.delete();

        Uri media = Uri.fromFile(f);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, media);
        // The camera result uses code 4 for an external request and 83 otherwise, so the two can
        // be handled differently. Both write to the same fixed file.
        activity.startActivityForResult(intent, externalRequest ? 4 : 83);

    }

    public static void showImageImportActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 3, R.string.Select_Picture);
    }




    public static void showImageOpenActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 1, R.string.Select_app_to_browse_for_picture);
    }


    /**
     * Opens with the default display size and DEFAULT_NEW_BACKGROUND_COLOR. onCreateNew receives
     * (width, height, ARGB color) only after both sizes pass validation.
     */
    public static void showNewImageDialog(final Activity activity, final Runnable3<Integer, Integer, Integer> onCreateNew) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DisplayMetrics metrics = AH.getDefaultDisplayMetrics(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_new, null);
        final EditText widthEdit = (EditText)view.findViewById(R.id.width);
        widthEdit.setText(""+metrics.widthPixels);
        final EditText heightEdit = (EditText)view.findViewById(R.id.height);
        heightEdit.setText(""+ metrics.heightPixels);
        final Button backgroundBtn = (Button)view.findViewById(R.id.background);
        backgroundBtn.setBackgroundResource(R.drawable.color_preview_background);
        WidgetHelper.setColorPreviewBackground(backgroundBtn, DEFAULT_NEW_BACKGROUND_COLOR);
        // The button's tag holds the chosen color as an Integer. Both the popup and the New
        // handler read it from there, so every color change must update the tag.
        backgroundBtn.setTag(DEFAULT_NEW_BACKGROUND_COLOR);
        backgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The popup starts from the tag's current value, so reopening it shows the last
                // color picked, not the default.
                new ColorPopupWindow(activity, (Integer)backgroundBtn.getTag(), null, new ColorSelectorView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(final int color, final boolean fromUser) {
                        D.w("color=#"+Integer.toHexString(color));
                        D.printCallers();
                        WidgetHelper.setColorPreviewBackground(backgroundBtn, color);
                        // The tag is updated together with the preview, so what is shown and what
                        // is submitted stay the same.
                        backgroundBtn.setTag(color);
                    }
                }).showAsDropDown(backgroundBtn);
            }
        });
        builder.setView(view).
                setPositiveButton(R.string.New, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        int width, height;
                        try {
                            // The range is 1 to 50000. Non-numeric text raises
                            // NumberFormatException and out-of-range values raise
                            // InputMismatchException, each with its own toast.
                            width = AH.parseEditInt(widthEdit, 1, 50000);
                        }
                        catch(final NumberFormatException e) {
                            AH.toast(activity, "Invalid width value, please enter a number value");
                            // The positive button closes the dialog even on this early return.
                            // Invalid input leaves no dialog open and creates nothing.
                            return;
                        }
                        catch(final InputMismatchException e) {
                            AH.toast(activity, "Invalid width value, please enter a value between 1 and 50000");
                            return;
                        }
                        // Height is checked only after width passes, so when both are bad the user
                        // sees only the width message.
                        try {
                            height = AH.parseEditInt(heightEdit, 1, 50000);
                        }
                        catch(final NumberFormatException e) {
                            AH.toast(activity, "Invalid height value, please enter a number value");
                            return;
                        }
                        catch(final InputMismatchException e) {
                            AH.toast(activity, "Invalid height value, please enter a value between 1 and 50000");
                            return;
                        }
                        // With a null callback the input is still validated, but nothing is
                        // created.
                        if(onCreateNew != null)
                            onCreateNew.run(width, height, (Integer)backgroundBtn.getTag());
                    }
                }).
                setNegativeButton(R.string.Cancel, null).setCancelable(true).show();
    }
}
