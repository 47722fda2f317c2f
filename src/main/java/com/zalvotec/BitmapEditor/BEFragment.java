/*
 * Hosts the image editor's main screen: it owns the open BEDocument tabs, the tool option panels,
 * the effects browser, the layers drawer, saved action macros and the status bar, and routes menu,
 * drawer, intent and activity-result events into them. Most tool work passes through doAction,
 * which creates a tool on the current document and starts an options action mode, then commits a
 * command on Ok or restores MoveTool on Cancel. Shared fields such as curAType,
 * selected_filter_id, chosen_details_filter_id and selected_filter_cat carry effects and tool
 * state between calls, with -1 meaning none. Thumbnail and progress work runs off the UI thread
 * and is posted back with runOnUiThread.
 */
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import androidx.appcompat.view.ActionMode;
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
import com.zalvotec.components.holocompat.TabButton;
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
import com.zalvotec.BitmapEditor.tool.ColorsTool;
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
import com.zalvotec.debug.DIM;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import android.graphics.drawable.BitmapDrawable;
import androidx.core.view.MenuItemCompat;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.ImageButton;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.widgets.ThumbPreview;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.BitmapEditor.commands.LayerDepthCommand;
import com.zalvotec.BitmapEditor.utils.BEAction;
import android.Manifest;
import android.graphics.drawable.Drawable;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.BitmapEditor.commands.AutocropCommand;
import com.zalvotec.BitmapEditor.commands.LayerAddCommand;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.helpers.Str;
import java.io.IOException;
import android.content.ContentValues;
import com.zalvotec.BitmapEditor.commands.LayerPasteCommand;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import java.util.Locale;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.helpers.Geom;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.BitmapEditor.commands.FramesCommand;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.tool.EraseAreaTool;
import com.zalvotec.analytics.A;
import com.zalvotec.helpers.Num;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Action1;
import com.zalvotec.BitmapEditor.commands.ColorsCommand;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.commands.FillCommand;
import com.zalvotec.BitmapEditor.commands.MergeCommand;
import com.zalvotec.BitmapEditor.commands.ResizeCommand;
import com.zalvotec.BitmapEditor.commands.RotateCommand;
import com.zalvotec.BitmapEditor.commands.SelectionSeparateCommand;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.commands.StickersCommand;
import com.zalvotec.BitmapEditor.commands.TransformCommand;
import android.content.ActivityNotFoundException;
import android.graphics.Typeface;
import android.os.Looper;
import androidx.core.util.Pools;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import com.zalvotec.BitmapEditor.commands.LayerImportCommand;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.appchooser.AppChooser;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.zalvotec.BitmapEditor.commands.LayerDeleteCommand;
import com.zalvotec.BitmapEditor.commands.LayerDuplicateCommand;
import com.zalvotec.appchooser.IFilter;
import java.util.Arrays;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuInflater;
import java.io.Serializable;
import android.text.ClipboardManager;
import android.widget.RatingBar;
import com.solvelin.appsupport.dialogs.DialogFeedbackFragment;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.helpers.AMH;
import com.zalvotec.BitmapEditor.data.FilterOptionData;
import android.view.MotionEvent;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.BitmapEditor.commands.AlignCommand;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import com.zalvotec.BitmapEditor.dialogs.DialogCloseFragment;
import com.zalvotec.BitmapEditor.dialogs.DialogExitConfirmationFragment;
import com.zalvotec.BitmapEditor.dialogs.DialogExitFragment;
import com.zalvotec.BitmapEditor.exceptions.BEFragmentRecycledError;
import com.zalvotec.BitmapEditor.tool.Tool;
import androidx.fragment.app.FragmentTransaction;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import android.content.res.Resources;
import android.text.Html;
import android.view.InflateException;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable2;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Abstract base: subclasses must supply getSearchActivityClass and showBottomMenuNames, and can
 * override hooks such as isEffectsBarAlwaysVisible, getExtraFilterCategories, applySettings or
 * getSplashAdCode to change layout and categories. The class is registered as a seek bar listener,
 * but its own SeekBar callbacks only run the action-allowed checks and return; the effect property
 * sliders get their own listeners from prepareFilterSeek instead.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BEFragment
    extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?>>, BEState>>
    implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Enum of existing tool types
     */
    /**
     * All tool types.
     */
    public enum ToolType {
        /**
         * LayerProperties opens LayerPropertiesTool on the selected layer and shows move_options.
         * It refuses to open without a selected layer, and on Ok commits x, y, alpha and overlay
         * through the document's doAction.
         */
        LayerProperties,
        /**
         * Align opens AlignTool and align_options; like LayerProperties it needs a selected layer,
         * and its result is previewed (previewAlign) and committed with applyPreviewCommand on Ok.
         */
        Align,
        /**
         * Zoom opens ZoomTool, remembering the view zoom in toolZoom.prevZoom so that cancelling
         * can put the previous zoom back.
         */
        Zoom,
        /**
         * Flip is one of the four transform tool types: isTransformToolType groups it with
         * Transform, Rotate and Resize, so it opens a TransformTool and uses transform_options.
         */
        Flip,
        /**
         * Effects is the filter browser; with isEffectsBarAlwaysVisible true its list is also the
         * permanent bottom bar, so closing it does not hide effects_options.
         */
        Effects,
        Frames,
        Stickers,
        /**
         * Crop and Select both use CropTool and are grouped by isSelectionToolType; Select builds
         * it with SelectionType.Delete and shows select_options instead of crop_options.
         */
        Crop,
        /**
         * Pencil and Eraser share PencilTool and pencil_options; Eraser differs only by setting
         * pencilEraseDefault on the new tool.
         */
        Pencil,
        Eraser,
        /**
         * FillArea and EraseArea share fill_options and both need a selected layer; EraseArea
         * builds an EraseAreaTool, FillArea a plain FillTool.
         */
        FillArea,
        EraseArea,
        Shapes,
        Text,
        Select,
        /**
         * Actions shows the saved actions list and the command tiles of the undo history or of a
         * saved action, with a MoveTool active meanwhile.
         */
        Actions,
        /**
         * Browser is opened through doAction with a values array {Boolean newProject, String url};
         * it switches curScreen to Screen.Browser and on Ok loads the typed address as an image.
         */
        Browser,
        Transform,
        Rotate,
        Resize
    }

    /**
     * Action Type, used to send action events (like button pressed).
     */
    /**
     * Actions that can be done on a tool's options.
     */
    public enum ToolAction {
        /**
         * OpenOptions creates the tool for the given type on the current document, shows its panel
         * and starts an options action mode for it.
         */
        OpenOptions,
        /**
         * CloseOptionsOk commits the open tool's result (as a command or through the document's
         * doAction), restores MoveTool and the main toolbars, then clears curAType.
         */
        CloseOptionsOk,
        /**
         * CloseOptionsCancel drops the tool's work and returns to MoveTool; for Effects one call
         * may only step back a level, which is why cancelCurrentAction repeats it.
         */
        CloseOptionsCancel,
        /**
         * ResetOptions maps the tool type to a key string and calls reset, which restores that
         * tool's defaults; Frames, Stickers and Browser have no reset.
         */
        ResetOptions
    }

    // curScreen switches to Browser in showBrowser and back to Editor in show_main_toolbars;
    // isBrowserMode reads it so back and long-back keys can drive the browser history.
    public enum Screen {
        Editor,
        Browser
    }

    /**
     * for debugging a particular issue
     */
    protected String __startActionModeTrace;

    // Action handed to createNew; onAddLayer runs it once, when the new document's first layer has
    // been added, and then clears it so later layers do not rerun it.
    Runnable startAction;

    // Prefix stripped from the current tool's class name by getExceptionInfo, so error reports
    // show short tool names.
    public static String packagePrefix = "com.zalvotec.BitmapEditor.";
    // Custom actions recognised by _isImportableIntent (which compares the same strings as
    // literals). An intent carrying any of them imports into the current document when one is
    // open; GET_FRAME and EDIT_WITH_FRAME also turn on frame mode, and GET_BITMAP opens the
    // Transform tool after the import.
    public static final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
    public static final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";
    public static final String INTENT_EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";
    public static final String INTENT_EDIT_WITH_STICKER = "imageeditor.intent.action.EDIT_WITH_STICKER";
    // Background used by the new-image dialog, the drawer's just-draw item and NEW intents that
    // carry no BACKGROUND_COLOR extra.
    public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xFFF3E4CE;

    // Ids passed to showDialogFragment and switched on in onCreateDialog; DLG_RENAME renames a
    // saved action, DLG_INFO shows dlg_info_title and dlg_info_message.
    protected static final int DLG_RENAME = 2;
    protected static final int DLG_INFO = 3;


    /**
     * Available fonts
     */
    public ArrayList<FontInfo> fontInfos = new ArrayList<>();
    /**
     * Flag to control whether fonts are initialized or not
     */
    public boolean fontsInitialised = false;
    // Font names in the same order as fontInfos, built by initFonts; addFontFromFile appends to
    // both lists and notifies fontNamesListAdapter, so that adapter must exist before a font file
    // is imported.
    public List<String> fontNamesList;
    public ArrayAdapter<String> fontNamesListAdapter;

    public boolean resize_more = false;
    public boolean resize_ratio = true;
    // Pending request to set the next opened image as wallpaper: onAddLayer consumes it on the
    // first added layer, and _processActivityResult clears it when an unmatched request code
    // returns a non-OK result.
    public boolean autorun_set_wallpaper = false;
    /** Id of the filter the user has just chosen (or -1). */
    /**
     * Index into allFilters, not a tab position; -1 means nothing is selected.
     */
    // -1 means no filter is selected or chosen.
    public int selected_filter_id = -1;
    // Preset index inside the selected filter's presets. selectFilter starts it at 0 and
    // selectFiltersCategory resets it to -1; applyEffects copies the chosen preset's parameters,
    // and _readChosenFilterProps compares panel values against it.
    public int selected_filter_preset_id = -1;
    // Filter whose property panel is open (set by setChosenFilter). When it is not -1 it takes
    // precedence over selected_filter_id in applyEffects and CloseOptionsOk, and its values come
    // from toolFilters instead of a preset.
    public int chosen_details_filter_id = -1;
    // Set when FillArea/EraseArea opens or a frame or sticker is chosen, and cleared when those
    // tools or Effects close.
    public boolean staticView = false;
    // Set true when Transform, Crop, Pencil or Text options open and false when Align opens.
    public boolean previewMode = false;
    /**
     * Whether or not the Application must use light theme
     */
    public boolean settLightTheme = true;
    // Copied from the application settings in onAttach and inflateMenu, next to settLightTheme.
    public boolean settDarkActionBarTheme = true;
    /**
     * Current Tool/Action of the Options menu (to be cleaned up on exit, close
     * options etc...)
     */
    /**
     * Current active tool type
     */
    /** Currently open tool */
    public ToolType curAType = null;
    // When set, a colour picked on the canvas (the document worker's onColorChange event) goes to
    // this picker and deactivates it, instead of becoming the pencil colour.
    public ColorPickerView activeColorPicker = null;

    // These memory counters are read by getExceptionInfo when describing out-of-memory errors; a
    // time of -1 means the event never happened, otherwise times are System.nanoTime values.
    public List<Integer> __lastOnTrimMemoryLevels = new ArrayList<>();
    public long __lastOnLowMemoryTime = -1;
    public long __lastMemoryTrimmed = -1;
    public long __memoryTrims = 0;


    // Property slot counts; the rest of the class uses a literal 17 for filter value arrays and
    // stored command blobs, which equals MAX_PROPS.
    protected static final int MAX_PROPS_SCHEMA_V6 = 9;
    protected static final int MAX_PROPS = 17;


    // Which full screen is shown; see the Screen enum for where it changes.
    protected Screen curScreen = Screen.Editor;
    /** True if new images are created transparent. */
    protected boolean new_transparent = false;
    /** Value of the color selected for toolPencil. */
    protected int currColor = Color.RED;
    protected int prevColor = currColor;

    // Edit fields of the new-image panel. reset("new") fills them with the screen size,
    // createNewJustDraw() parses them, and hideKeyboard() borrows new_width's window token.
    protected EditText new_width;
    protected EditText new_height;

    // AssetManager given to FontInfo; initFontsList assigns it from getAssets before listing the
    // fonts folder, and addFontFromFile passes it for imported fonts.
    AssetManager am;
    // Companion app descriptors built by init_integrated_apps and passed to AppChooser for sticker
    // collections, frame collections and the save-as file manager.
    protected List<App> apps;
    // The process default uncaught-exception handler saved in onCreate; the replacement handler
    // reports through handleProcessError and then delegates to it, and onDestroy puts it back.
    Thread.UncaughtExceptionHandler mDefaultHandler;


    // Option panels found in _initViewVars; getToolbarView maps each ToolType to one of them and
    // hideAllOptions hides them all.
    protected View pencil_options;
    public View text_options;
    protected View fill_options;
    protected View transform_options;
    protected View crop_options;
    protected View select_options;
    protected View zoom_options;
    protected View frames_options;
    protected View align_options;
    // The Undo history entry created by refresh_saved_actions (tag 0); when it is the current
    // entry, the command list shows the document's history and its tiles get the history context
    // menu.
    View undo_history = null;
    // TOOLBAR OPTIONS
    protected View new_options;
    // Browser and collection panels; browser_options is looked up in _initViewVars and returned by
    // getToolbarView for the Browser type.
    protected View browser_options;
    protected View stickers_options;
    protected View effects_options;
    protected View move_options;
    //######################################################################################
    //########################### FIELDS ###################################################
    public View no_tool_options;

    // END TOOLBAR OPTIONS
    protected boolean filters_initilised = false;
    // Selected filter category as a category index, not a pager position: negative values address
    // the extra categories that getFilterCategories puts first, so page = index +
    // filterCategoriesStartId.
    protected int selected_filter_cat = 0;
    // page offset of the first filter category in the effects list pager
    protected int filterCategoriesStartId;
    /**
     * List of all the filters that can be applied to the image.
     */
    /** All available filters */
    public ArrayList<Filter> allFilters;


    // effects_options
    /** Container of presets list */
    protected LinearLayout effects_presets_container;
    // Checkable menu entry kept in sync by _toggleEffectsPreview whenever it is non-null.
    public CheckMenu effectsPreviewMnu;
    // True while the effect preview is shown; applyEffects turns it on, and a committed effect
    // turns it off when the effects bar stays visible.
    public boolean effects_preview;
    /** Tabs with the filter categories */
    protected TabsView<?> effects_list_cat;
    /** Preset tabs of the selected filter */
    protected TabsView<?> effects_presets_list;
    /** Pager with the filter list of each category */
    // body
    public ViewPager effectsListPager;
    // Pager adapter of the per-category CategoryFragment pages; _initLayout recreates it, and
    // clearEffectsPager and resetFilters empty lists found in its cachedItems.
    CategoryFSPagerAdapter categoryFSPagerAdapter;
    // Last toolbar built for Effects. _buildToolPanel removes the previous one from its holder
    // before storing the new one, and setChosenFilter(-1) and _updateLayout detach it from
    // effects_options.
    ToolbarMenu effectsMenuToolbar;

    /** True if the "Frames" list is initialised. */
    protected boolean frames_initilised = false;
    // Parallel resource arrays; a frame's index is stored as a string tag on its list item and
    // parsed back when the item is tapped.
    protected String[] frames;
    protected String[] frames_names;
    /** Index of the chosen frame. */
    protected int selected_frame = -1;

    /** True if the "Stickers" list is initialised. */
    protected boolean stickers_initilised = false;
    // Parallel sticker arrays; stickerR builds each drawable name from an entry, and selectSticker
    // looks up the chosen entry by selected_sticker.
    protected String[] stickers;
    protected String[] stickers_names;
    /** Index of the chosen sticker. */
    protected int selected_sticker = -1;
    // Containers shown when the Frames or Stickers tools open; their holders are emptied when
    // those tools close, so the lists are rebuilt on the next open.
    protected View frames_list;
    protected View stickers_list;


    // undo_history
    // Variables
    protected TabsView<?> actions;
    // List of saved actions, headed by the Undo history entry; its items carry the action id as
    // tag.
    protected TabsView<?> saved_actions;


    // Database with the saved actions ('actions') and their command rows; opened in _initLayout,
    // closed in onDestroy. If opening fails the error is reported and db stays null.
    protected SQLoh db = null;
    // Cursor reused by refresh_saved_actions and refresh_action_commands; each closes it after
    // iterating.
    protected Cursor row = null;


    // browser
    protected BeBrowser beBrowser;
    /** browser interface */
    protected LinearLayout browser;
    // 'frame' or 'sticker' when the browser was opened from those lists, '' otherwise; 'frame'
    // makes loadLayerFromUrl load in frame mode, and a successful load resets it.
    protected String browser_mode = "";
    // Format and quality chosen in the save dialog, kept until request code 2 returns; that result
    // saves with them and then clears both.
    BEWorker.SaveFormat browseSaveFormat;
    int browseSaveFormatQuality;
    // Quality last chosen by the user in the save dialog; restored when switching from PNG back to
    // a lossy format.
    protected int saveDialogQualityValue;
    // Listener of the pending save-as; request code 2 passes it to save, or calls it with false
    // when the file manager is cancelled.
    Runnable1<Boolean> onSaveAsPictureRequestListener;

    // View whose context menu was last opened; onContextItemSelected finds its list by walking
    // three parents up.
    protected View contextMenuView = null;



    // Layer picked by the layer Copy item and its document. actionPasteLayer pastes a clone of it,
    // and deleteDoc clears both fields when that document closes.
    protected BELayer copy_layer = null;
    protected BEDocument copy_layer_doc = null;
    // Command copied from an actions or history tile's context menu; the saved-action Paste item
    // stores it into that action.
    AbstractCommand copyCommand = null;

    // layer state saved when a layer tool is opened
    public BELayer.State prevLayerState;
    // Filled elsewhere than in this class's shown methods is unknown; here it is only declared.
    protected HashMap<BELayer, BELayer.State> prevLayerStates;
    // Last layer passed to a forced onTabOrDocumentLayerStateOrSelectionChanged call, used to tell
    // whether the next forced call changes the selection.
    BELayer previousSelectedLayer;


    // Ad footer; _updateAdLayout shows it only when ads are on and the ad type is 'banner'.
    protected LinearLayout footerBottom;
    protected LinearLayout footer;
    protected LinearLayout editor_body_drawer;
    protected ViewGroup editor_body;
    // Drawer layout whose right drawer holds layersView; toggleLayers opens or closes it and
    // _updateLayersLock locks it closed while a non-layers action mode is open.
    protected LayersDrawerLayout editor_layout;
    // Done button; _initFabDone may create it in subclasses, and _initListeners makes it save the
    // current document if changed and then close it.
    protected FloatingActionButton fabDone;

    // editor - screen1
    public RelativeLayout body;
    // Holder for tool toolbars; hidden at startup and again whenever a tool category is populated.
    protected RelativeLayout toolbar_holder;
    protected RelativeLayout mainLayout;
    protected LinearLayout layersContainer;
    LinearLayout mLayersShadow;
    public View actions_options;
    public View shape_options;
    /** Action mode of the current tool */
    public ActionMode mnuTitle;
    // Right-drawer list of layer thumbnails; appendLayerThumb inserts each at index 0, so
    // iterating the layers bottom to top puts the top layer first.
    public TabsView<ListItem> layersView;


    // Main menu items: addOptionsSubmenuItems assigns mnuMainSave and mnuMainRedo, and
    // updateMenuHistoryItems enables undo/redo from the layer history.
    public MenuItem mnuMainSave, mnuMainSubSave, mnuMainDone, mnuMainUndo, mnuMainRedo;
    protected MenuItem mnuEffectsShowAdvanced;
    protected MenuItem mnuEffectsShowSlow;

    // Effects preview toggle, created by addEffectsPreviewMenuItem; _toggleEffectsPreview and
    // _updateEffectsOptionsMenuItems update it when it exists.
    public MenuItem mnuEffectsPreview;
    protected MenuItem mnuEffectsOptions;
    public MenuItem mnuOptionsUndo;
    public MenuItem mnuOptionsRedo;
    public MenuItem mnuLayerChangeText;
    // Reset item from addResetMenuItem; visible only with a details panel open and enabled by
    // applyEffects only when panel values differ from the preset.
    protected MenuItem miOptionsReset;
    // Pencil erase toggle; _togglePencilErase dereferences it, so it must have been created first.
    protected MenuItem miOptionsPencilErase;
    protected MenuItem mnu_show_more;
    MenuItem showEffectsNamesMenuItem;
    protected MenuItem mnuShowEffectsNames;
    // The two action mode listeners created in _initLayout and dropped in onDetach;
    // updateActionBar, _updateLayout and the close handling compare the active listener with
    // layersAM.
    protected ActionModeListener layersAM;
    protected ActionModeListener optionsAM;
    protected LinearLayout frames_holder;
    /** Layout for stickers category */
    protected LinearLayout stickers_holder;

    // Faders of the status bar views; ProgressManager's UI update returns early while any is null,
    // which is their state after onDestroy.
    protected PersistentAlphaAnimation statusFader;
    protected TextView statusText;

    protected PersistentAlphaAnimation statusProgressFader;
    protected ProgressBar statusProgress;
    protected PersistentAlphaAnimation statusTextFader;
    protected View statusView;
    protected long lastSplashShownTime = 0;

    // Last toast shown; msg with instant set reuses it so a new message replaces the text instead
    // of queueing another toast.
    protected Toast lastMsg;
    // Set by onStartLongProgress, cleared by onEndLongProgress; while set, noNewActionAllowed
    // refuses new actions. Volatile so other threads see the change.
    protected volatile boolean isInLongProgress;
    // Created in onAttach for the attaching activity; tracks ProgressStep records and drives the
    // status bar.
    protected ProgressManager progressManager;
    // Holds the DLG_INFO dialog built in onCreateDialog.
    AlertDialog progress_dialog;
    AlertDialog numpad_dialog;

    protected boolean _ignoreActionbarTabEvents = false;


    // Checkable Show layers item; toggleLayers keeps its checked state equal to layersVisible.
    protected MenuItem mnuShowLayers = null;
    /**
     * Whether the sliding drawer layer is visible
     */
    protected boolean layersVisible = false;
    /**
     * Whether the user has manually shown the panel
     */
    /** null until the user toggles the layers */
    protected Boolean userManualLayersShow = null;


    protected TransformTool toolTransform;
    protected StickersTool toolStickers;
    protected ZoomTool toolZoom;
    public TextTool toolText;
    protected FillTool toolFill;
    /** Drawing tools. */
    protected PencilTool toolPencil;
    // Tool instances that doAction recreates each time their options open; the later Ok, Cancel
    // and reset steps read their fields, so they stay assigned while the tool is active.
    protected CropTool toolCrop;
    protected ShapeTool toolShape;
    protected ColorsTool toolColors;
    // Effects tool; reused while the effects bar is permanent, and created on demand by
    // applyEffects and setChosenFilter.
    public FiltersTool toolFilters;
    protected FramesTool toolFrames;
    protected AlignTool toolAlign;
    protected LayerPropertiesTool toolLayerProperties;



    // Appended elsewhere; listenMenuItem joins it into a debug event and reads it under its own
    // lock.
    protected ArrayList<String> __menuTraces = new ArrayList<>();


    // When 2, listenMenuItem reports clicks that arrive with no current document or no layer
    // history.
    protected int __menuGroupId = -1;

    // Small rendering of the selected layer or the canvas that every filter thumbnail is computed
    // from; built lazily by the first thumbnail job and recycled by cleanupEffectTool.
    protected BufferedImage effectThumbPreview;

    // effectsThumbPreviewManager queues filter thumbnail work; the presets manager is shut down
    // when a filter is selected and also serves as the lock for creating effectThumbPreview.
    protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager();
    protected ThumbPreviewManager effectPresetsThumbPreviewManager = new ThumbPreviewManager();

    // Generation counter: cleanupEffectTool increments it, and a thumbnail job started under an
    // older value discards the preview it built.
    protected volatile int effectThumbPreviewId = 0;
    // True once the presets strip's slide-up animation has ended; preset thumbnails that finish
    // earlier are queued on onceEffectsPresetsViewFullyVisible and run when it fires.
    protected volatile boolean effectsPresetsViewFullyVisible = false;
    protected Event onceEffectsPresetsViewFullyVisible = new Event();

    // When set, onInitFinished processes this result instead of the launch intent, then clears it.
    protected ActivityResultData postponedActivityResultData = null;

    // Limits showErrorDialog to one dialog at a time; reset when any button other than Report Bug
    // is chosen or when showing the dialog fails.
    protected boolean isErrorDialogShown = false;
    boolean forceNoSeekProgressEvent = false;

    /** true if a loading process is runing in browser */
    protected boolean browserLoadingFile = false;

    // Set by onKeyLongPress for BACK; handleBackPressed clears it and leaves the next back press
    // unhandled instead of running its default closing steps.
    protected boolean longPressed = false;
    /**
     * When set, a cancel on back press keeps runCloseOptionsCleanup set once more
     */
    protected boolean keepRunCloseOptionsCleanup = false;


    // Saved actions
    int curr_action = 0;
    /** True if closing the options runs the cleanup. */
    /**
     * Whether the active tool options must be cancelled on back press
     */
    boolean runCloseOptionsCleanup = false;



    // Text of the DLG_INFO dialog, set before showDialogFragment; onCreateDialog clears the
    // message after putting it in the dialog.
    String dlg_info_message = "";
    String dlg_info_title = "";
    // Remembered so _initLayout can reopen the browser with the same new-project flag and the last
    // visited address.
    boolean browser_newProject = true;
    String browser_lastUrl = null;

    boolean firstActionBarAutoSelect = true;
    int mLayerSwipeSpeed = 100;


    // Tool to reopen once the current action mode closes; onClosedActionMode consumes it. Effects
    // sets it so closing a filter's panel returns to the effects list.
    ToolType prevAType = null;
    // Item of the currently shown saved action; compared with undo_history to choose the history
    // or the actions context menu.
    View curr_action_btn = null;
    // Per-tool 'more options' flags written by setMoreOptionsVisibility.
    boolean show_more_crop = false;
    boolean show_more_resize = false;
    boolean show_more_pencil = false;
    boolean show_more_text = true;
    ///////////////
    // FONTS
    boolean fontsListInitialised = false;
    // System.nanoTime of the last numpad popup; the edit-field touch listener waits one second
    // between popups.
    long lastTimeShownNumpad = 0;
    // Set while CloseOptions handling hides panels, so edit fields losing focus meanwhile do not
    // run onEditTextChanged.
    boolean ignoreFocusChanges = false;
    // Saved action item being renamed; the DLG_RENAME dialog is not built while it is null.
    TabButton renameActionBtn = null;


    // collage
    protected DialogCollageFragment collageDialog;
    // Collage job state set by createCollage and consumed one item at a time by
    // addNextImageToCollage.
    List<String> clgAtlasEntries;
    String clgAtlasPattern;
    String clgAtlasPatternEntry;
    String clgAtlasPatternEntry9P;
    String clgDstPath;
    List<ChecksList.Item> clgItems;
    // Index of the item being added; -1 before the first, so the first addNextImageToCollage moves
    // it to 0.
    int clgIndex = -1;
    // ###### Manage Collage
    // --- new collage layer
    int clgW = 0;
    // clgW/clgH are the collage size, clgX/clgY the next placement point, clgLineH the tallest
    // placed item, and clgWLMax/clgHLMax half the collage size, the largest an item may be after
    // resizing.
    int clgH = 0;
    int clgX = 0;
    int clgY = 0;
    int clgLineH = 0;
    int clgWLMax = 0;
    int clgHLMax = 0;
    // Scale applied to every collage item; 1.0 keeps items that already fit unchanged.
    float clgImagesSize = 1.0f;
    BELayer clgLayer = null;


    // Document tabs are shown without icons; getNewTabAdapter passes tabsHaveIcons to the tab
    // adapter.
    public BEFragment() {
        tabsHaveIcons = false;
    }


    // Builds the tool's toolbar inside the options view getToolbarView returns for that type.
    private void _buildToolPanel(final ToolType toolType, final boolean reset) {
        RelativeLayout toolbar = (RelativeLayout)this.getToolbarView(toolType);
        this._buildToolPanel(toolType, reset, toolbar);
    }
    // Builds a ToolbarMenu asynchronously into the holder: the getter lets the tool matching
    // toolType add its items (reset passed on), and the toolbar's close control cancels the tool.
    // Only the Effects toolbar is shown without animation, since it is rebuilt whenever the chosen
    // filter changes.
    private void _buildToolPanel(final ToolType toolType, final boolean reset, final RelativeLayout toolbarHolder) {
        final ToolbarMenu tb = new ToolbarMenu(activity, false);
        this.showToolbar(tb, toolbarHolder, toolType != ToolType.Effects, new ToolbarMenu.MenuBuilderGetter() {
            @Override
            public MenuBuilder getMenuBuilder() {
                MenuBuilder menuBuilder = new MenuBuilder();
                // The type groups tested below do not overlap, so at most one tool adds items;
                // other types get an empty builder.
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
                // Only one effects toolbar is kept: the previous one is removed from the holder
                // before the new one is remembered.
                if(toolType == ToolType.Effects) {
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








    // Supplies the colour picker with a FAST render of the document's visible layers; a null
    // render throws an Error instead of handing the picker nothing.
    public static ColorMenu.OnShowColorPopupWindowListener getOnShowColorPopupWindowListener(final BEDocument tab) {
        return new ColorMenu.OnShowColorPopupWindowListener() {
            @Override
            public void getPickerBitmap(ColorMenu.OnBitmapReadyListener onBitmapReadyListener) {
                LogBitmap canvas = tab.getPainter().renderVisLayers(tab.getLayers(), BELayer.RenderType.FAST);
                if (canvas == null)
                    throw new Error("invalid pickerBitmap=" + canvas);
                onBitmapReadyListener.onBitmapReady(LogBitmap.getBitmap(canvas));
            }
        };
    }


    // Request code 8: _processActivityResult passes the chosen path to
    // collageDialog.onDstSelected.
    public static void showCollageImageSelectionActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 8, R.string.Select_app_to_browse_for_picture);
    }

    // Request code 7: the chosen path goes to collageDialog.onFolderSelected.
    public static void showFolderSelectionActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 7, R.string.Select_app_to_browse_for_picture);
    }


    // Opens a system chooser for any image via ACTION_GET_CONTENT; the pick returns to the
    // activity under requestCode, which _processActivityResult dispatches.
    static void showImageActivityChooser(final Activity activity, final int requestCode, final int titleId) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(i, activity.getString(titleId)), requestCode);
    }

    // Deletes any previous capture file first, then asks the camera app to write to that fixed
    // path. Request code 4 (externalRequest true) makes the result open a new document; 83 imports
    // the picture onto the current one.
    public static void showImageCaptureActivity(final Activity activity, final boolean externalRequest) {
        File f = new File(BESettings.STORAGE_VM_PATH+"/"+BEActivity.STORAGE_VM_CAMERA_FILENAME);
        if(f.exists()) f.delete();

        Uri media = Uri.fromFile(f);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, media);
        activity.startActivityForResult(intent, externalRequest ? 4 : 83);

    }

    // Request code 3: the picked image is imported as a layer of the current document after
    // storage permissions are granted.
    public static void showImageImportActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 3, R.string.Select_Picture);
    }




    // Request code 1: the picked image opens as a new document after storage permissions are
    // granted.
    public static void showImageOpenActivityChooser(final Activity activity) {
        showImageActivityChooser(activity, 1, R.string.Select_app_to_browse_for_picture);
    }


    // Shows width and height fields prefilled with the screen size and a background swatch whose
    // colour lives in the button's tag. On New each size is parsed in [1, 50000]; a bad value
    // toasts and returns without creating anything, otherwise onCreateNew receives width, height
    // and the tag colour.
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
        // The tag is the only store of the chosen colour; the picker callback rewrites it and New
        // reads it back.
        backgroundBtn.setTag(DEFAULT_NEW_BACKGROUND_COLOR);
        backgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new ColorPopupWindow(activity, (Integer)backgroundBtn.getTag(), null, new com.solvelin.appsupport.components.colorpicker.ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(final int color, final boolean fromUser) {
                        D.w("color=#"+Integer.toHexString(color));
                        D.printCallers();
                        WidgetHelper.setColorPreviewBackground(backgroundBtn, color);
                        backgroundBtn.setTag(color);
                    }

                    @Override
                    public void onImgTabCreated() {} // no picker bitmap here
                }).showAsDropDown(backgroundBtn);
            }
        });
        builder.setView(view).
                setPositiveButton(R.string.New, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        int width, height;
                        try {
                            // Two handlers because parseEditInt signals a non-number and an
                            // out-of-range number with different exceptions, each with its own
                            // message.
                            width = AH.parseEditInt(widthEdit, 1, 50000);
                        }
                        catch(final NumberFormatException e) {
                            AH.toast(activity, "Invalid width value, please enter a number value");
                            return;
                        }
                        catch(final InputMismatchException e) {
                            AH.toast(activity, "Invalid width value, please enter a value between 1 and 50000");
                            return;
                        }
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
                        if(onCreateNew != null)
                            onCreateNew.run(width, height, (Integer)backgroundBtn.getTag());
                    }
                }).
                setNegativeButton(R.string.Cancel, null).setCancelable(true).show();
    }

	// Builds the hidden presets strip, a weighted TabsView followed by a separator and close
	// button from addPresetsCloseButton, and inserts it as child 1 of effects_options with the
	// thumbnail height.
	protected void _createEffectsPresetsList() {

		effects_presets_container = new LinearLayout(activity);
		effects_presets_container.setBackgroundResource(R.drawable.filter_previews_background_dark);
		effects_presets_container.setVisibility(View.GONE);
		effects_presets_list = new TabsView<>(activity, null, true, false, false);
		final LinearLayout.LayoutParams LLlayoutParams_presets = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		LLlayoutParams_presets.weight = 1;
		effects_presets_container.addView(effects_presets_list, LLlayoutParams_presets);
		((ViewGroup) effects_options).addView(effects_presets_container, 1, getEffectsPresetsContainerLayoutParams());
		addPresetsCloseButton();
	}

	// Layer action-mode menu: Delete as an always-shown action, then the Multilayer actions and
	// Layer actions submenus.
	protected void _createLayerMenu(final Menu menu) {

		_setIcon(listenLayerDelete(menu.add(R.string.Delete)), R.attr.iconDelete, true);

		_createMultilayerSubmenu(menu, true);

		_createOtherSubmenu(menu);
	}

	// Order submenu; each item runs _layerOrderChangeAction, which skips moves that are impossible
	// at the stack ends.
	protected void _createOrderSubmenu(final Menu menu) {

		SubMenu sub = menu.addSubMenu(R.string.Order);
		_setIcon(sub.getItem(), R.attr.iconOrder);

		_setIcon(listenLayerOrderBTF(sub.add(R.string.Bring_to_front)), R.attr.iconBringToFront);

		_setIcon(listenLayerOrderBF(sub.add(R.string.Bring_forward)), R.attr.iconBringForward);

		_setIcon(listenLayerOrderSB(sub.add(R.string.Send_backward)), R.attr.iconSendBackward);

		_setIcon(listenLayerOrderSTB(sub.add(R.string.Send_to_back)), R.attr.iconSendToBack);
	}

	// Multilayer submenu holding Order, Merge, Duplicate, Duplicate in new project and Copy.
	protected void _createMultilayerSubmenu(final Menu menu, final boolean showAsAction) {

		SubMenu sub = menu.addSubMenu(R.string.Multilayer_actions);
		_setIcon(sub.getItem(), R.attr.iconLayers, showAsAction);
		_populateMultilayerSubmenu(sub);
	}

	// Change text is added only when the selected layer is a text layer, so the menu reflects the
	// selection at the time the action mode is created.
	protected SubMenu _createOtherSubmenu(final Menu menu) {

		SubMenu sub = menu.addSubMenu(R.string.Layer_actions);
		_setIcon(sub.getItem(), R.attr.iconActionOverflow, true);

		_setIcon(listenLayerToggleVisibility(sub.add(R.string.Toggle_visibility)), R.attr.iconPreview);

		_setIcon(listenLayerAlign(sub.add(R.string.Align)), R.attr.iconAlign);

		if (getCurTab().getSelectedLayer() != null) {
			final BELayer selectedLayer = getCurTab().getSelectedLayer();
			if (selectedLayer.isTextLayer()) {
				_setIcon(listenLayerChangeText(sub.add(R.string.Change_text)), R.drawable.ic_text_black_24dp);
			}
		}
		_setIcon(listenLayerProperties(sub.add(R.string.Properties)), R.attr.iconOverlay);

		return sub;
	}

	// Action mode shown while a layer is selected, titled with the layer name and closed with a
	// white back arrow. Each item has its own click listener, so onActionItemClicked only reports
	// the click handled.
	protected final class LayersActionMode
			extends ActionModeListener {
		public LayersActionMode(final ActionModeCompat actionMode) {
			super(actionMode, "layers");
			closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_arrow_back_black_24dp, Color.WHITE);
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			if (curTab.hasSelectedLayer())
				actionMode.setTitle(curTab.getSelectedLayer().getName());

			_createLayerMenu(menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// False tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			return true;
		}
	}

	// Adds a category tab; it carries text only when showBottomMenuNames is true, otherwise just
	// the tinted icon.
	protected void _addFilterCategoryTab(final String categoryText, final int iconId, View.OnClickListener t) {

		final TabButton tb = new TabButton(activity, showBottomMenuNames() ? categoryText : null);
		tb.setCustomPadding(new int[] {pxFromDp(2), pxFromDp(8), 0, 0});
		tb.setIcon(activity.getDrawable(iconId, R.attr.drawableTint));
		tb.setOnClickListener(t);
		effects_list_cat.addTab(tb);
	}

	// One preset button per preset of the filter, then the strip is tinted with the filter's
	// selection colour.
	protected void _addFilterPresetButtons(int filter_id) {

		Filter f = allFilters.get(filter_id);
		for (int i = 0; i < f.presets.length; i++) {
			_addFilterPresetBtn(f, i);
		}
		effects_presets_container.setBackgroundColor(_getSelectionColor(f));
	}

	// presetId < 0 labels the button with the filter title. Clicks are ignored with no filter
	// selected; tapping an unselected preset applies it, tapping the selected one opens the
	// filter's property panel.
	protected void _addFilterPresetBtn(Filter f, int presetId) {
		final String text = presetId < 0 ? f.getTitle() : f.getPresetTitle(presetId);

		final ThumbPreview btn = _getThumbView(f, text, true);
		final int preset_id = presetId;
		final Filter filter = f;
		btn.addPresetTabStyle();
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected_filter_id == -1)
					return;
				else if (!btn.isSelected()) {
					_selectEffectPreset(preset_id);
				} else {
					setChosenFilter(selected_filter_id, true);
				}
			}
		});
		effects_presets_list.addTab(btn);
		// true: the finished thumbnail waits until the presets strip is fully visible.
		_filterQueueThumbPreview(btn, filter.getPresetParams(presetId), true);
	}

	// Adds a tool item to a category list, with text only when showBottomMenuNames is true and an
	// icon only for a non-zero id.
	protected ListItem _createEffectsListItem(TabsView<?> tabsView, String text, int iconId, View.OnClickListener listener) {

		ListItem item = new ListItem(activity);
		item.setText(showBottomMenuNames() ? text : null);
		if (iconId != 0)
			item.setIcon(themeDrw(iconId, R.attr.drawableTint));
		item.setOnClickListener(listener);
		tabsView.addTab(item);
		return item;
	}

	// Hook run when an action mode closes; empty here.
	protected void _destroyApplyButton() {
	}

	// Joins each document's memory info with '|', or returns '-' with none open; used in error
	// reports.
	protected String _getDocsMemoryInfo() {

		if (tabs.size() == 0)
			return "-";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tabs.size(); i++) {
			if (i > 0)
				sb.append('|');
			sb.append(tabs.get(i).getMemoryInfo());
		}
		return sb.toString();
	}

	// 48dp button that moves the effects list to the next category, wrapping around.
	protected ImageButton _getNextCategoryButton() {

		ImageButton nextButton = new ImageButton(activity);
		nextButton.setMinimumWidth(pxFromDp(48));
		nextButton.setMinimumHeight(pxFromDp(48));
		nextButton.setImageDrawable(themeDrw(R.drawable.ic_action_next_item_black_32dp, R.attr.drawableTint));
		nextButton.setBackgroundResource(R.drawable.activated_background_holo_dark);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNextCategory();
			}
		});
		return nextButton;
	}

	// Thumbnail button at the configured thumb size; useSelectionColor paints it with the
	// selection colour instead of the filter colour.
	protected ThumbPreview _getThumbView(Filter filter, String text, boolean useSelectionColor) {

		ThumbPreview preview = new ThumbPreview(activity, getThumbWidthDp(), getThumbHeightDp());
		preview.setText(text);
		preview.setShowName(app.settShowEffectsNames);
		preview.setColor(useSelectionColor ? _getSelectionColor(filter) : _getFilterColor(filter));
		preview.setSelectionColor(_getSelectionColor(filter));
		return preview;
	}

	// Adds the always-shown Apply item to an options action mode, except for Stickers, whose
	// choice applies on tap. Pressing it fires the mode's done events, which startActionMode turns
	// into CloseOptionsOk.
	public void _initApplyButton(Menu menu) {

		if (curAType == ToolType.Stickers)
			return;
		MenuItem applyItem = menu.add(R.string.Apply);
		applyItem.setIcon(themeDrw(R.drawable.ic_check_circle_black_24dp, R.attr.drawableTintAccent));
		MenuItemCompat.setShowAsAction(applyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		applyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem clickedItem) {
				actionModeCompat.triggerOnDoneEvents();
				return false;
			}
		});
	}

	protected void _initFabDone() {
	}

	// Both colours come from the theme primary; subclasses may vary them per filter.
	public int _getFilterColor(Filter filter) {

		return activity.colorPrimary;
	}

	public int _getSelectionColor(Filter filter) {

		return activity.colorPrimary;
	}

	// Turns off state saving on the row's direct children, so the framework neither saves nor
	// restores their state; deeper descendants are unaffected.
	public View _inflateFilterOptionsRow(int layoutRes) {

		final View v = getLayoutInflater(null).inflate(layoutRes, null);

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++)
				vg.getChildAt(i).setSaveEnabled(false);
		}
		return v;
	}

	// Renders a filter thumbnail off the UI thread: once the document has loaded, a new thread
	// builds the shared preview if needed, queues the filter on effectsThumbPreviewManager and
	// posts the result to btn on the UI thread. Errors are only printed.
	public void _filterQueueThumbPreview(final ThumbPreview btn, final Object[] params, final boolean removeOnDestroy) {

		btn.textView.getText().toString();
		if (!hasCurTab())
			return;
		// Snapshot of the generation counter; if cleanupEffectTool bumps it while this job runs,
		// the job drops the preview it made.
		final int startEffectThumbPreviewId = effectThumbPreviewId;
		getCurTab().onceDocumentLoaded(new Runnable() {

			@Override
			public void run() {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Double-checked creation under the presets manager's lock, so
							// concurrent jobs build the shared preview only once.
							if (effectThumbPreview == null) {
								synchronized (effectPresetsThumbPreviewManager) {
									if (effectThumbPreview == null) {
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											return;
										int width = DIM.px(activity, getThumbWidthDp());
										int height = DIM.px(activity, getThumbHeightDp());
										// Preview source: the selected layer, else the only layer,
										// else a render of the whole canvas, each scaled to fill
										// the thumb size and cropped.
										if (getCurTab().getSelectedLayer() != null) {
											effectThumbPreview = getCurTab().getSelectedLayer().getTinyPreviewBI(width, height, BufferedImage.ScaleMode.FILL_CROPPED);
										} else {
											if (getCurTab().getLayers().size() == 1)
												effectThumbPreview = getCurTab().getLayers().get(0).getTinyPreviewBI(width, height, BufferedImage.ScaleMode.FILL_CROPPED);
											else
												effectThumbPreview = getCurTab().getPainter().renderCanvasOptimized().scale(width, height, BufferedImage.ScaleMode.FILL_CROPPED);
										}

										// discard the preview if a newer request started meanwhile
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											effectThumbPreview = null;
										// A discarded or failed preview ends this job without a
										// thumbnail.
										if (effectThumbPreview == null)
											return;
									}
								}
							}
							// The FiltersCommand is built only to obtain its image operation; a
							// null operation is reported and no thumbnail is made.
							BufferedImageOp filter = new FiltersCommand(getCurTab(), params).getFilter();
							if (filter == null) {
								BEA.sendDebugEvent("BEFragment._filterQueueThumbPreview() null filter", "getCurTab()=" + getCurTab() + ", filterParams[0]=" + (params != null ? params[0] : "?"));
							} else {
								effectsThumbPreviewManager.queueFilterWork(effectThumbPreview, filter, new Runnable1<BufferedImage>() {
									@Override
									public void run(final BufferedImage bi) {
										if (bi != null) {
											Runnable r = new Runnable() {
												@Override
												public void run() {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															LogBitmap bmp = bi.getBitmap();
															LogBitmap.named(bmp, "Fp");
															btn.setThumb(new BitmapDrawable(activity.getResources(), LogBitmap.getBitmap(bmp)));
														}
													});
												}
											};

											// Preset thumbnails (removeOnDestroy) finished before
											// the strip's slide-up ends wait for
											// onceEffectsPresetsViewFullyVisible; all others are
											// posted now.
											if (removeOnDestroy && !effectsPresetsViewFullyVisible)
												onceEffectsPresetsViewFullyVisible.addListener(r);
											else
												r.run();
										}
									}
								});
							}
						} catch (Throwable tr) {
							tr.printStackTrace();
						}
					}
				});
				t.start();
			}
		});
	}

	// Runs on every createView: rebuilds the action mode listeners and pager adapter, finds views,
	// reattaches every document's surface view, and, only on the first init of this instance
	// (initialisedFirstTime), restores the open tool, effects category, filter, preset and details
	// selection from fields that survived. Ends by letting the current tool restore its view
	// state.
	protected void _initLayout() {

		layersAM = new LayersActionMode(actionModeCompat);
		optionsAM = new OptionsActionMode(actionModeCompat);

		// The flags are cleared because the views are new; frames, stickers, fonts and filter tabs
		// are rebuilt on next use.
		firstActionBarAutoSelect = true;
		filters_initilised = false;
		frames_initilised = false;
		stickers_initilised = false;
		fontsInitialised = false;
		categoryFSPagerAdapter = new CategoryFSPagerAdapter(activity.getSupportFragmentManager(), this);

		_initViewVars();
		initBrowserView();
		initLayersView();

		// A failure to open the database is reported and layout continues with db unset.
		try {
			db = new SQLoh(activity);
		} catch (Throwable e) {
			handleProcessError(e);
		}
		init_integrated_apps();
		hideAllOptions();
		hideKeyboard();

		if (tabs != null && tabs.size() > 0) {
			// Each painter is rebuilt for the new activity and its surface view inserted at index
			// 0 so it lies under the overlays; only the current document's view is visible.
			for (BEDocument bef : tabs) {
				addActionbarTab(bef);
				bef.getPainter().rebuild(activity);
				editor_body.addView(bef.getPainter().getSurfaceView(), 0);
				bef.getPainter().getSurfaceView().setVisibility(getCurTab() == bef ? View.VISIBLE : View.GONE);
			}
		}
		updateActionbarSelectedTab();

		_initListeners();
		applySettings();

		initFiltersCategories();

		D.w("initialisedFirstTime=" + initialisedFirstTime);
		if (initialisedFirstTime) {
			tabsAdapter.activateTabs();

			// Drops the stale ActionMode reference so a new mode can start for the restored tool.
			if (actionModeCompat != null && actionModeCompat.getActionModeListener() != null)
				actionModeCompat.getActionModeListener().actionMode = null;
			if (browser != null)
				browser.setVisibility(View.GONE);

			if (hasCurTab()) {
				if (curTab.currentTool != null)
					curTab.currentTool.rebuildViews();

				if (curAType == BEFragment.ToolType.Effects || isEffectsBarAlwaysVisible()) {
					D.w("selected_filter_cat=" + selected_filter_cat);
					// Negative categories are tool categories; they are reselected only when the
					// effects bar is permanent.
					if (selected_filter_cat < 0) {
						if (isEffectsBarAlwaysVisible())
							selectFiltersCategory(selected_filter_cat);
					} else {
						// getItem makes sure the category fragment exists before its tab is
						// selected.
						categoryFSPagerAdapter.getItem(selected_filter_cat);
						effects_list_cat.selectTab(getFilterCategoriesStartId() + selected_filter_cat);

						D.w("selected_filter_id=" + selected_filter_id);
						if (selected_filter_id != -1) {
							effects_presets_container.setVisibility(View.VISIBLE);
							D.w("selected_filter_preset_id=" + selected_filter_preset_id);
							// The presets strip is rebuilt only if a preset was selected.
							if (selected_filter_preset_id != -1) {
								_addFilterPresetButtons(selected_filter_id);
								effects_presets_list.selectTab(selected_filter_preset_id);
							}
						}
						recreateLayerThumbsList();
					}
				} else if (isBottomBarAlwaysVisible())
					toggleFooterOptions(null, false);
				D.w("chosen_details_filter_id=" + chosen_details_filter_id);
				setChosenFilter(chosen_details_filter_id);
			}

			// Restoring an open tool: hide layers, restart its action mode, show its panel without
			// clearing it, then reload the list the tool's panel needs.
			if (curAType != null) {
				toggleLayers(false);
				startOptionsActionMode(curAType);
				toggleFooterOptions(curAType, false);

				if (curAType == ToolType.Frames)
					initFrames();
				if (curAType == ToolType.Stickers)
					initStickers();
				if (curAType == ToolType.Actions)
					refresh_saved_actions();
				if (curAType == ToolType.Text)
					initFonts();
				if (curAType == ToolType.Browser)
					showBrowser(browser_newProject, browser_lastUrl);
			} else {
				updateActionBar();
				showDoc(false);
				toggleLayers(layersVisible);
				recreateLayerThumbsList();
				if (hasCurTab() && getCurTab().getSelectedLayer() != null)
					startLayersActionMode();
			}
			if (hasCurTab())
				getCurTab().refreshFast();
		} else
			toggleLayers(layersVisible);

		// Runs on every init, first or not, so the active tool can restore its views.
		if (hasCurTab() && getCurTab().currentTool != null)
			getCurTab().currentTool.onViewStateRestored();
		initialisedFirstTime = false;

	}


	// The Done button saves the current document when changed and then closes it; a missing
	// document is raised as an Error and shown through handleProcessError.
	protected void _initListeners()
	{
		if (fabDone != null)
			fabDone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					D.w();
					try {
						BEA.sendBehaviorEvent("General", "Done", .001f);
						BEDocument tab = getCurTab();
						if (tab == null)
							throw new Error("invalid state: getCurTab()=" + tab
									+ ", tabs.size()=" + (tabs != null ? (Object) tabs.size() : "?"));
						saveToGalleryIfChangedAndCloseCurrentDocument();
					}
					catch (Throwable e) {
						handleProcessError(e);
					}
				}
			});

		// init interface
		if (hasCurTab() && getCurTab().currentTool != null)
			getCurTab().currentTool.initInterface(false);

		prepareEditText(new_width);
		prepareEditText(new_height);
	}

	// Looks up all panels in fragRootLayout, loads the filter list and the frame and sticker
	// arrays, builds the presets strip and wires the effects pager. A page swipe selects its
	// category without populating it, and changes are ignored until initialised is set.
	protected void _initViewVars()
	{
		_initFabDone();
		
		actions_options = findViewById(R.id.actions_options);
		new_options = findViewById(R.id.new_options);
		move_options = findViewById(R.id.move_options);
		align_options = findViewById(R.id.align_options);
		select_options = findViewById(R.id.select_options);
		zoom_options = findViewById(R.id.zoom_options);
		transform_options = findViewById(R.id.transform_options);
		effects_options = findViewById(R.id.effects_options);
		frames_options = findViewById(R.id.frames_options);
		stickers_options = findViewById(R.id.stickers_options);
		pencil_options = findViewById(R.id.pencil_options);
		fill_options = findViewById(R.id.fill_options);
		shape_options = findViewById(R.id.shape_options);
		text_options = findViewById(R.id.text_options);
		crop_options = findViewById(R.id.crop_options);
		browser_options = findViewById(R.id.browser_options);
		new_width = (EditText) findViewById(R.id.new_width);
		footer = (LinearLayout) findViewById(R.id.footer);
		footerBottom = (LinearLayout) findViewById(R.id.footer_bottom);
		layersContainer = (LinearLayout) findViewById(R.id.layers_container);
		adHolder = (LinearLayout) findViewById(R.id.adHolder);
		toolbar_holder = (RelativeLayout) findViewById(R.id.toolbar_holder);
		no_tool_options = findViewById(R.id.no_tool_options);

		// Tool toolbars stay hidden until a tool builds one.
		toolbar_holder.setVisibility(View.GONE);

		allFilters = Filter.getFilters(activity);

		frames = activity.getResources()
				.getStringArray(R.array.frames_values);
		frames_names = activity.getResources()
				.getStringArray(R.array.frames_names);
		stickers = activity.getResources()
				.getStringArray(R.array.stickers_values);
		stickers_names = activity.getResources()
				.getStringArray(R.array.stickers_names);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

		actions = (TabsView<?>) findViewById(R.id.actions);
		saved_actions = (TabsView<?>) findViewById(R.id.saved_actions);
		body = (RelativeLayout) findViewById(R.id.body);
		editor_layout = (LayersDrawerLayout) findViewById(R.id.editor_layout);
		editor_body = (ViewGroup) findViewById(R.id.editor_body);
		editor_body_drawer = (LinearLayout) findViewById(R.id.editor_body_drawer);
		new_height = (EditText) findViewById(R.id.new_height);


		effects_list_cat = (TabsView<?>) findViewById(R.id.effects_list_cat);
		_createEffectsPresetsList();

		frames_holder = (LinearLayout) findViewById(R.id.frames_holder);
		frames_list = findViewById(R.id.frames_list);
		stickers_holder = (LinearLayout) findViewById(R.id.stickers_holder);
		stickers_list = findViewById(R.id.stickers_list);

		statusView = findViewById(R.id.status_bar);
		statusText = (TextView) findViewById(R.id.status_text);
		statusProgress = (ProgressBar) findViewById(R.id.status_progress);
		statusFader = new PersistentAlphaAnimation(statusView);
		statusProgressFader = new PersistentAlphaAnimation(statusProgress);
		statusTextFader = new PersistentAlphaAnimation(statusText);

		effectsListPager = (ViewPager) findViewById(R.id.effects_list_pager);
		effectsListPager.setAdapter(categoryFSPagerAdapter);
		effectsListPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				D.w("position=" + position);
				D.w("initialised=" + initialised);
				D.w("initialisedFirstTime=" + initialisedFirstTime);
				if (!initialised)
					return;
				selectFiltersCategory(position - filterCategoriesStartId, false);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		// Pins the pager to the bottom of its RelativeLayout at 48dp height.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) effectsListPager.getLayoutParams();
		lp.height = DIM.px(activity, 48f);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		effectsListPager.setLayoutParams(lp);

	}

	// Loads the image when the intent is an import or the file is not yet open: as a new document,
	// unless importing while a document is current. An already open file that is not an import
	// only selects its document. Example: GET_BITMAP with a document open gives addTabOnNotNew
	// true and newImage false, so the image becomes a layer and Transform opens.
	protected void _openImage(final Intent i, String uri, final Integer activityRequest)
	{
		final String action = i.getAction();

		final boolean newImage;
		final boolean frameMode;
		final String title;
		final boolean addTabOnNotNew = _isImportableIntent(i, activityRequest);

		BEDocument doc = isFileOpened(uri);
		if (addTabOnNotNew || doc == null) {
			show_main_toolbars();

			newImage = !addTabOnNotNew || !hasCurTab();

			frameMode = "imageeditor.intent.action.GET_FRAME".equals(action)
					|| "imageeditor.intent.action.EDIT_WITH_FRAME".equals(action);

			title = addTabOnNotNew
					? t(R.string.Untitled)
					: null;

			// load
			importImage(uri, newImage, frameMode, title, new BEAction()
			{
				@Override
				public void run()
				{
					D.w("newImage=" + newImage + ", action=" + action);
					D.printCallers();
					// After a GET_BITMAP layer import the long progress is ended on the main
					// thread before Transform opens on the new layer.
					if (!newImage && "imageeditor.intent.action.GET_BITMAP".equals(action)) {
						D.w("opening transform tool now");

						getCurTab().runOnMainThread(new Runnable()
						{
							@Override
							public void run()
							{
								getCurTab().onEndLongProgress();

								doAction(BEFragment.ToolAction.OpenOptions,
										BEFragment.ToolType.Transform,
										BEFragment.MenuType.LayerMenu
								);
							}
						});
					}
				}
			});
		}
		else if (doc != null)
			selectDocument(doc);
	}

	// Request 257 (the search activity from openSearchImages) or any of the four custom actions
	// marks the intent as an import into the current document.
	protected boolean _isImportableIntent(Intent i, Integer activityRequest)
	{
		return ((activityRequest != null && activityRequest == 257)
				|| "imageeditor.intent.action.GET_BITMAP".equals(i.getAction())
				|| "imageeditor.intent.action.GET_FRAME".equals(i.getAction())
				|| "imageeditor.intent.action.EDIT_WITH_STICKER".equals(i.getAction())
				|| "imageeditor.intent.action.EDIT_WITH_FRAME".equals(i.getAction())
		);
	}

	// Moving up (bring forward/to front) needs the layer below the top, index < size-1; moving
	// down needs index > 0. Example: three layers with the selected one at index 2, bring forward
	// is skipped. After the command the thumbnails are rebuilt.
	protected Runnable _layerOrderChangeAction(final LayerDepthCommand.DepthChange depthChange)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				final BELayer layer = getCurTab().getSelectedLayer();
				boolean valid = layer != null &&
						((depthChange == LayerDepthCommand.DepthChange.bringForward
								|| depthChange == LayerDepthCommand.DepthChange.bringToFront)
								? getCurTab().getLayers().indexOf(layer) < getCurTab().getLayers().size() - 1
								: getCurTab().getLayers().indexOf(layer) > 0);
				if (valid) {
					getCurTab().executeCommand(new LayerDepthCommand(getCurTab(), depthChange), new Runnable()
					{
						@Override
						public void run()
						{
							recreateLayerThumbsList();
						}
					});
				}
			}
		};
	}


	/** Menu kinds */
	// Handling action modes
	public static enum MenuType
	{
		/**
		 * Used by doAction only to choose which menu the log event names, and by done events to
		 * label CloseOptionsOk.
		 */
		MainMenu, LayerMenu, OptionsMenu;
	}


	// Switches the transform mode, redraws, and sets the group item's icon to the chosen mode.
	MenuItem.OnMenuItemClickListener _listenTransformType(final TransformTool.TransformType transformType, final MenuItem transformTypeGroupMenuItem, final int iconResId)
	{
		return new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				toolTransform.setTransformType(transformType);
				BEFragment.this.getCurTab().refreshFast();
				transformTypeGroupMenuItem.setIcon(themeDrw(iconResId, R.attr.drawableTintMenuAction));
				return true;
			}
		};
	}

	// Order submenu first, then merge, duplicate, duplicate in new project and copy.
	protected void _populateMultilayerSubmenu(SubMenu layer_multi)
	{
		_createOrderSubmenu(layer_multi);

		_setIcon(listenLayerMergeDown(layer_multi.add(R.string.Merge_layers)), R.attr.iconMerge);
		_setIcon(listenLayerDuplicate(layer_multi.add(R.string.Duplicate)), R.attr.iconCopy);// duplicate on same bitmap
		_setIcon(listenLayerDuplicateInNewProject(layer_multi.add(R.string.Duplicate_in_new_project)), R.attr.iconCopyNewProject);// create a new bitmap with only the selected layer
		_setIcon(listenLayerCopy(layer_multi.add(R.string.Copy)), R.attr.iconMark);
	}

	// Only the hide-advanced-effects flag is read here, defaulting to true when unset.
	public void _loadSettings()
	{
		_loadSettings(false, null);

		app.settHideAdvancedEffects = getSettings().getBoolean("sett_hideadvancedeffects", true);
	}

	// Hook for subclasses; empty here.
	public void _loadSettings(boolean restarting, Integer requestCode)
	{

	}

	/** The result of an activity that AppChooser starts, handed to _processActivityResult under requestCode. */
	protected StaticRequestCallback<BaseActivity> resultTo(final int requestCode) {
		// The callback ignores the activity argument and forwards only the codes and data.
		return new StaticRequestCallback<BaseActivity>() {
			@Override
			public void onComplete(BaseActivity a, int resultCode, Intent data) {
				_processActivityResult(requestCode, resultCode, data);
			}
		};
	}

	// Dispatches results by request code and returns whether the code was handled. 257/258 pass
	// the data to _processIntent; 1000 reloads settings and restarts on a theme change; 1 and 3
	// open or import after permissions; 2 completes a save-as; 4 and 83 use the camera file; 96
	// imports a font; 5 and REQUEST_CODE_FRAME are processed as open intents; 7 and 8 feed the
	// collage dialog.
	protected boolean _processActivityResult(int requestCode, int resultCode, final Intent intent) {
		boolean result;

		if (requestCode == 257 || requestCode == 258) {
			if (resultCode == Activity.RESULT_OK)
				_processIntent(intent, requestCode);
			result = true;
		} else {
			if (requestCode == 1000) {
				String settTheme = app.settTheme;
				_loadSettings();
				// A theme change needs a restart; safelyThemeRestartApp asks first when documents
				// are unsaved.
				if (!settTheme.equals(app.settTheme)) {
					safelyThemeRestartApp(new Runnable() {
						@Override
						public void run() {
							restartActivity();
						}
					});
					return true;
				}
				applySettings();
			}

			if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
				final Uri data = intent.getData();
				if (data != null) {
					activity.runWithPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
						@Override
						public void onPermissionsGranted(boolean permissionsGranted, int[] grantResults) {
							if (permissionsGranted) {
								String path = AH.getPath(activity, data);
								if (path != null)
									importImage(path, true);
							} else {
								AH.msg(activity, "Permission denied to open image");
							}
						}
					});
				}
			}

			// Save-as result: the chosen path becomes the document's file with overwrite allowed,
			// then the format and quality from the save dialog are used once and cleared. A
			// cancelled pick tells the listener false.
			if (requestCode == 2) {
				if (resultCode == Activity.RESULT_OK) {
					Uri data = intent.getData();
					String filepath = AH.getPath(activity, data);
					if (filepath != null)
						if (hasCurTab() && getCurTab().worker != null) {
							getCurTab().filepath = filepath;
							getCurTab().canOverwrite = true;
							save(browseSaveFormat, browseSaveFormatQuality, false, onSaveAsPictureRequestListener);
							browseSaveFormat = null;
							browseSaveFormatQuality = 0;
						}
					return true;
				}
				if (onSaveAsPictureRequestListener != null)
					onSaveAsPictureRequestListener.run(false);
			}

			if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
				activity.runWithPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
					@Override
					public void onPermissionsGranted(boolean permissionsGranted, int[] grantResults) {
						if (permissionsGranted) {
							String path = AH.getPath(activity, intent.getData());
							if (path != null)
								importImage(path, false);
						} else {
							AH.msg(activity, "Permission denied to open image");
						}
					}
				});
			}
			// Camera for a new document: a cancelled capture only restores the main toolbars;
			// success creates an Untitled document with the move tool and adds the capture file as
			// its layer.
			if (requestCode == 4) {
				if (resultCode != Activity.RESULT_OK) { // canceled or ERROR
					show_main_toolbars();
					return true;
				}
				try {
					BEDocument doc = addDoc(t(R.string.Untitled), null, true);
					selectDocument(doc);
					updateTitle();
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().addLayerFromFile(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME, true, false, null, null);
					return true;
				} catch (final Throwable e) {
					handleProcessError(e);
				}
			}
			// Camera onto the current document; with no document open the user is told and a debug
			// event sent.
			if (requestCode == 83 && resultCode == Activity.RESULT_OK) {
				if (hasCurTab()) {
					try {
						getCurTab().addLayerFromFile(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME, false, false, null, null);
					} catch (Throwable e) {
						handleProcessError(e);
					}
				} else {
					dialog("There is no opened image to import the taken picture over.\n\nThis can happen if you have run out of memory.", "Import Error");
					BEA.sendDebugEvent("BEFragment._processActivityResult() take-picture import with null current-tab", "");
				}
				result = true;
			} else if (requestCode == 96 && resultCode == Activity.RESULT_OK) {
				D.e("getCurTab().currentTool=" + (hasCurTab() ? getCurTab().currentTool : "?"));
				if (hasCurTab() && getCurTab().currentTool instanceof TextTool) {
					addFontFromFile(AH.getPath(activity, intent.getData()));
				} else {
					dialog("There is no opened image with text tool to import the font into.\n\nThis can happen if you have run out of memory.", "Import Error");
					BEA.sendDebugEvent("BEFragment._processActivityResult() text-tool font import with null current-tab", "getCurTab().currentTool=" + (getCurTab() != null ? getCurTab().currentTool : "?"));
				}
				result = true;
			} else if ((requestCode == 5 || requestCode == REQUEST_CODE_FRAME) && resultCode == Activity.RESULT_OK) {
				_processIntent(intent, requestCode);
				result = true;
			} else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
				if (collageDialog != null)
					collageDialog.onFolderSelected(AH.getPath(activity, intent.getData()));
				result = true;
			} else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
				if (collageDialog != null)
					collageDialog.onDstSelected(AH.getPath(activity, intent.getData()));
				result = true;
			} else {
				// Unmatched codes return false; a non-OK result here also cancels a pending
				// wallpaper request.
				if (autorun_set_wallpaper && resultCode != Activity.RESULT_OK && requestCode != 4)
					autorun_set_wallpaper = false; // cancelled
				result = false;
			}
		}

		return result;
	}

	// NEW creates a blank document sized from WIDTH and HEIGHT extras (screen size by default) and
	// may open a TOOL or sticker collections once its layer exists; PASS_ACTIVITY_RESULT replays a
	// forwarded result; COLLAGE_DIALOG shows the collage dialog. Anything else is treated as an
	// image to open.
	protected void _processIntent(Intent intent) {
		if (intent != null) {
			if ("com.zalvotec.PhotoEditor.action.NEW".equals(intent.getAction())) {
				Runnable _intentOnCreatedFixup = null;

				if (intent.hasExtra("TOOL")) {
					// valueOf throws for a name that is not a ToolType.
					final ToolType toolType = ToolType.valueOf(intent.getStringExtra("TOOL"));
					_intentOnCreatedFixup = new Runnable() {
						@Override
						public void run() {
							doAction(ToolAction.OpenOptions, toolType, null);
						}
					};
				} else {
					String custom = intent.getStringExtra("START_ACTION_CUSTOM");
					if ("stickers_collections".equals(custom)) {
						_intentOnCreatedFixup = new Runnable() {
							@Override
							public void run() {
								openStickerCollections();
							}
						};
					}
				}

				DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);
				int width = intent.getIntExtra("WIDTH", dm.widthPixels);
				int height = intent.getIntExtra("HEIGHT", dm.heightPixels);
				int background_color = intent.getIntExtra("BACKGROUND_COLOR", DEFAULT_NEW_BACKGROUND_COLOR);
				String custom = intent.getStringExtra("START_ACTION_CUSTOM");
				// just_draw ignores the TOOL fixup and opens the pencil instead.
				if ("just_draw".equals(custom))
					createNewJustDraw(width, height, background_color);
				else
					createNew(width, height, background_color, _intentOnCreatedFixup);
			} else if ("com.zalvotec.PhotoEditor.action.PASS_ACTIVITY_RESULT".equals(intent.getAction())) {
				_processActivityResult(intent.getIntExtra("requestCode", 0), intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("intent"));
			} else if ("com.zalvotec.PhotoEditor.action.COLLAGE_DIALOG".equals(intent.getAction())) {
				collageDialog = new DialogCollageFragment();
				collageDialog.show(activity.getSupportFragmentManager(), null);
			} else
				_processIntent(intent, null);
		}
	}

	// Takes paths from SEND_MULTIPLE streams, a SEND stream or the data URI and opens each; MAIN
	// carries none and is ignored. Every non-empty multiple entry is opened, and 'No image to
	// open' appears when none exists on disk. Any error becomes a toast.
	protected void _processIntent(Intent intent, Integer requestCode) {
		if (intent != null) {
			try {
				String filepath = null;
				if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
					ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (uris != null) {
						boolean found = false;
						for (Uri uri : uris) {
							filepath = AH.getPath(activity, uri);
							if (!Str.isEmpty(filepath)) {
								if (!found && new File(filepath).exists())
									found = true;
								_openImage(intent, filepath, requestCode);
							}
						}
						if (!found) {
							msg("No image to open.");
							D.e("ERROR no filepath");
						}
					}
				} else {
					if (Intent.ACTION_MAIN.equals(intent.getAction()))
						return; // no filepath
					if (Intent.ACTION_SEND.equals(intent.getAction())) {
						Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
						if (uri != null)
							filepath = AH.getPath(activity, uri);
					} else
						filepath = intent.getData() == null ? null : AH.getPath(activity, intent.getData());

					if (!Str.isEmpty(filepath)) {
						new File(filepath).exists();
						_openImage(intent, filepath, requestCode);
					} else {
						msg("No image to open.");
						D.e("ERROR no filepath=" + filepath);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				msg("Error reading image: " + e.getMessage());
			}
		}
	}

	// Copies the 17 slots from toolFilters, typed by the chosen filter's properties; slots past
	// its properties become ''. Returns whether any value differs from the selected preset: LIST
	// compares with the property minimum, floats use a 0.0001 tolerance. applyEffects uses the
	// result to enable Reset. Example: a float at 0.5 against preset '0.5' is unchanged.
	protected boolean _readChosenFilterProps(Object[] pobjFilterDetailsValues) {
		Filter dFilter = allFilters.get(chosen_details_filter_id);

		FilterProperty[] pfiProperties = dFilter.properties;
		boolean modified = false;
		Object[] pobjTmp = toolFilters.getValues();
		for (int idx = 0; idx < 17; idx++) {
			if (idx < pfiProperties.length) {
				Object objValue = pobjTmp[idx];

				FilterProperty dProperty = pfiProperties[idx];
				String strPreset = dFilter.getPresetParamAsString(selected_filter_preset_id, idx);

				if (dProperty.type == FilterProperty.Type.BOOL) {
					boolean bValue = (Boolean) objValue;
					pobjFilterDetailsValues[idx] = bValue;
					// XOR: true only when the boolean differs from the preset string's truthiness.
					modified |= bValue ^ FilterProperty.isTruthy(strPreset);
				} else if (dProperty.type == FilterProperty.Type.COLOR) {
					int iValue = (Integer) objValue;
					pobjFilterDetailsValues[idx] = iValue;
					modified |= iValue != Integer.parseInt(strPreset);
				} else if (dProperty.type == FilterProperty.Type.LIST) {
					int iValue = (Integer) objValue;
					pobjFilterDetailsValues[idx] = iValue;
					modified |= iValue != (int) dProperty.min;
				} else { // float
					float fValue = (Float) objValue;
					pobjFilterDetailsValues[idx] = fValue;
					modified |= Math.abs(fValue - Float.parseFloat(strPreset)) > 0.0001f;
				}
			} else // dummy property
				pobjFilterDetailsValues[idx] = "";
		}

		return modified;
	}

	// Logs a change of preset, selects its tab and reapplies the effect with that preset's
	// parameters.
	protected void _selectEffectPreset(int preset_id) {
		if (selected_filter_id != -1 && preset_id != selected_filter_preset_id) {
			Filter filter = allFilters.get(selected_filter_id);
			BEA.sendBehaviorEvent("filter presets selected", filter.getPresetLogName(preset_id), .05f);
		}
		selected_filter_preset_id = preset_id;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		effects_presets_list.selectTab(preset_id);
		applyEffects();
	}


	protected void _setIcon(MenuItem mi, int idResIcon) {
		_setIcon(mi, idResIcon, false);
	}

	// Action-bar items get the menu-action tint and are forced to always show; dropdown items get
	// the dropdown tint.
	protected void _setIcon(MenuItem mi, int idResIcon, boolean isMenuAction) {
		int idAttrColor;
		if (isMenuAction)
			idAttrColor = R.attr.drawableTintMenuAction;
		else
			idAttrColor = R.attr.drawableTintMenuDropdown;

		mi.setIcon(activity.getDrawable(idResIcon, idAttrColor));
		if (isMenuAction)
			MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	// Slide up makes the strip visible first so it can animate in, and at the end marks it fully
	// visible and flushes queued preset thumbnails. Slide down clears the flag at once and hides
	// the strip when the animation ends. clearAnimation drops any animation still running.
	protected void _slideFilterPresets(boolean slide_up) {
		effects_presets_container.clearAnimation();
		Animation slide;
		if (slide_up) {
			effects_presets_container.setVisibility(View.VISIBLE);
			slide = AnimationUtils.loadAnimation(activity, R.anim.filter_presets_slide_up);
			slide.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					effectsPresetsViewFullyVisible = true;
					onceEffectsPresetsViewFullyVisible.callAndClear();
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
		} else {
			effectsPresetsViewFullyVisible = false;
			slide = AnimationUtils.loadAnimation(activity, R.anim.filter_presets_slide_down);
			slide.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					effects_presets_container.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
		}
		effects_presets_container.setAnimation(slide);
	}

	// The dark theme loads the resource named '<res_id>_light'; the light theme tints the base
	// drawable.
	public Drawable _themeDrwBkg(String res_id) {
		if (!activity.app.settLightTheme)
			return activity.getResourceDrawable(res_id + "_light");
		else {
			int idAttrColor = R.attr.drawableTint;
			return activity.getDrawable(res_id, idAttrColor);
		}
	}

	// The icon switches between the visible and hidden eye drawables; the CheckMenu, if any,
	// follows the same state.
	public void _toggleEffectsPreview(boolean value) { // enables / disables the preview of effects
		effects_preview = value;
		if (mnuEffectsPreview != null) {
			// the menu item shows the opposite checked state of the preview
			mnuEffectsPreview.setChecked(!effects_preview);
			mnuEffectsPreview.setIcon(themeToggle(R.drawable.ic_visibility_black_24dp, R.drawable.ic_visibility_off_black_24dp, effects_preview, R.attr.drawableTintMenuAction));
		}
		if (effectsPreviewMnu != null) {
			effectsPreviewMnu.setChecked(activity, effects_preview);
		}
	}

	// Sets the pencil's erase mode and mirrors it in the menu item's check and icon.
	void _togglePencilErase(boolean pencilErase) {
		toolPencil.pencilErase = pencilErase;
		miOptionsPencilErase.setChecked(pencilErase);
		miOptionsPencilErase.setIcon(themeToggle(R.drawable.ic_erase_black_24dp, R.drawable.ic_erase_off_black_24dp, pencilErase, R.attr.drawableTintMenuAction));
	}


	protected void _unsetListeners() {
	}

	// The ad footer shows only when ads are enabled and the ad type is 'banner'.
	protected void _updateAdLayout() {
		boolean show = ((BEApplication) app).settShowAds && ((BEApplication) app).settAdType.equals("banner");

		footerBottom.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	// Options shows only while a filter is picked but its panel is not open, Preview while either
	// is set, and Reset only with the panel open.
	protected void _updateEffectsOptionsMenuItems() {
		if (mnuEffectsOptions != null)
			mnuEffectsOptions.setVisible(chosen_details_filter_id == -1 && selected_filter_id != -1);
		if (mnuEffectsPreview != null)
			mnuEffectsPreview.setVisible(chosen_details_filter_id != -1 || selected_filter_id != -1);
		if (miOptionsReset != null)
			miOptionsReset.setVisible(chosen_details_filter_id != -1);
	}

	// The layers drawer can be swiped while it is open or while no action mode is open; otherwise
	// it is locked closed.
	protected void _updateLayersLock() {
		editor_layout.setDrawerLockMode(layersVisible || !actionModeCompat.isActionModeOpened() ?
				DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
	}

	// With a permanent bottom bar it shows when no action mode, the layers mode, or permanent-bar
	// Effects is active; while shown, the effects toolbar is detached from effects_options.
	protected void _updateLayout() {
		if (isBottomBarAlwaysVisible()) {
			boolean show_bottom = actionModeCompat.getActionModeListener() == null || actionModeCompat.getActionModeListener() == layersAM;
			if (isEffectsBarAlwaysVisible() && curAType == ToolType.Effects)
				show_bottom = true;
			getBottomBar().setVisibility(show_bottom ? View.VISIBLE : View.GONE);
			if (show_bottom) {
				if (isEffectsBarAlwaysVisible() && effectsMenuToolbar != null)
					((ViewGroup) effects_options).removeView(effectsMenuToolbar);
			}
		}
		_updateAdLayout();
		_updateLayersLock();
	}

	// Autocrop runs as an undoable command on the current document.
	protected void actionAutocrop() {
		getCurTab().executeCommand(new AutocropCommand(getCurTab()));
	}

	// Adds a blank layer of the document's size and selects it once the command has run.
	protected void actionNewLayer() {
		if (noNewActionAllowed())
			return;

		logMainMenuSelected("New_empty_layer");

		try {
			BufferedImage img = new BufferedImage(getCurTab().getWidth(), getCurTab().getHeight(), getCurTab().worker);
			final LayerAddCommand layerAddCmd = new LayerAddCommand(getCurTab(), new BELayer(img, getCurTab()));
			getCurTab().executeCommand(layerAddCmd, new Runnable() {
				@Override
				public void run() {
					getCurTab().layersHistory.setSelectedLayer(layerAddCmd.lastExecutionInfo.newLayer);
				}
			});
		} catch (IOException e) {
			handleProcessError(e);
		}
	}

	// Without a layer copied in the editor the clipboard is tried; the copied layer is cloned
	// before pasting, and the pasted layer is selected after the command runs.
	protected void actionPasteLayer()
	{
		if (copy_layer == null)
		{
			// nothing copied inside the editor, try the clipboard
			if (!paste())
				msg(t(R.string.select_copy_layer_first));
		}
		else
		{
			logMainMenuSelected("Paste");
			try
			{
				final LayerPasteCommand pasteCmd = new LayerPasteCommand(getCurTab(), copy_layer.cloneLayer(true));
				getCurTab().executeCommand(pasteCmd, new Runnable()
				{
					@Override
					public void run()
					{
						getCurTab().layersHistory.setSelectedLayer(pasteCmd.lastExecutionInfo.newLayer);
					}
				});
			}
			catch (Throwable e)
			{
				handleProcessError(e);
			}
		}
	}

	// Inserts a tile for the command at the top of the actions list. The tag holds the command,
	// the icon is the drawable named after the command when one exists, and tapping toggles
	// selection for Save and Run.
	protected void addAction(AbstractCommand command, boolean select)
	{
		try
		{
			final ListItem tabAction = new ListItem(ct);
			tabAction.setText(command != null ? command.name : "(invalid action)");
			tabAction.setTag(command);
			if (select)
				tabAction.setSelected(true);
			String drwName = command != null && app.getDrawableId(command.name) != 0 ? command.name : "ic_brush_magic_black_32dp";
			tabAction.setIcon(_themeDrwBkg(drwName));
			tabAction.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
			tabAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					v.setSelected(!v.isSelected());
				}
			});

			registerForContextMenu(tabAction);
			actions.addTab(tabAction, 0);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw e;
		}
	}

	// Tabs come from the adapter's view of tabs, so a change notification is enough.
	protected void addActionbarTab(BEDocument doc)
	{
		tabsAdapter.notifyDataSetChanged();
	}

	protected void addCenterMenuItem(Menu menu)
	{
	}

	// Cancels any open tool, builds the document's views into editor_body, marks it saved when
	// opened from a path, appends it with id = previous tab count and installs worker events.
	// Selects it if asked and rebuilds the options menu. Example: with two tabs open, the new
	// document gets id 2.
	protected BEDocument addDoc(String title, String path, boolean select)
	{
		if (curAType != null)
		{
			// An open tool with no documents (other than the browser) is reported before being
			// cancelled.
			if (tabs.size() == 0 && curAType != ToolType.Browser)
				BEA.sendDebugEvent(
					"unclosed tool",
					"addDoc(" + title + ", " + path + ", " + select
						+ "), info=" + ErrorDescriptor.getStandardInfo()
						+ ", tabs.size()=" + tabs.size() + ", curAType=" + curAType
						+ ", __startActionModeTrace=" + __startActionModeTrace
				);
			cancelCurrentAction();
		}

		BEDocument doc = new BEDocument(ct, path, this);

		D.w();
		doc.rebuildViews(editor_body, true);

		if (path != null && path.length() > 0)
		{
			doc.saved = true;
		}
		if (!select)
			doc.setVisibility(View.GONE);
		doc.id = tabs.size();
		doc.name = title;
		tabs.add(doc);

		addActionbarTab(doc);
		updateActionBar();

		doc.worker.setEvents(new BEViewEvents(null)
		{
			@Override
			public void onZoom(float zoom)
			{
			}

			@Override
			public void onDeleteLayer(BELayer layer)
			{
				if (layersView != null && layer != null && layer.listItem != null)
					layersView.removeTab(layer.listItem);
			}

			// A picked colour goes to an active colour picker if any; otherwise it becomes the
			// pencil colour and is announced as transparent or as '#' plus upper-case hex, e.g.
			// 0xff112233 gives #FF112233.
			@Override
			public void onColorChange(int pickedColor)
			{
				if (activeColorPicker != null)
				{
					activeColorPicker.setColor(pickedColor);
					activeColorPicker.setPickerActive(false);
				}
				else
				{
					if (toolPencil != null)
					{
						currColor = pickedColor;
						toolPencil.setColor(currColor);
						if (currColor == Color.TRANSPARENT)
							msg(t(R.string.Color_changed_to) + " " + t(R.string.transparent));
						else
							msg(
								t(R.string.Color_changed_to) + " #" + Integer.toHexString(currColor).toUpperCase(Locale.US)
							);
					}
				}
			}
		});

		if (select)
			selectDocument(doc);

		if (activity.menu != null)
		{
			activity.menu.clear();
			inflateMenu();
		}
		return doc;
	}

	// Opens the picked filter's property panel or asks the user to pick one. Returns false so
	// default menu handling still runs.
	protected void addEffectsOptionsMenuItem(Menu menu)
	{
		mnuEffectsOptions = menu.add(t(R.string.Options));
		mnuEffectsOptions.setIcon(themeDrw(R.drawable.ic_tune_black_24dp, R.attr.drawableTintMenuAction));
		MenuItemCompat.setShowAsAction(mnuEffectsOptions, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mnuEffectsOptions.setCheckable(true);
		mnuEffectsOptions.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (!noNewActionAllowed())
				{
					if (chosen_details_filter_id == -1)
					{
						// alert no filter selected
						if (selected_filter_id == -1)
							msg(t(R.string.alert_select_desired_effect));
						else
							setChosenFilter(selected_filter_id, true);
					}
					logOptionsMenuSelected("Options");
				}
				return false;
			}
		});
	}

	// Toggles the effect preview and redraws; refuses while no filter is picked or chosen.
	protected void addEffectsPreviewMenuItem(Menu menu)
	{
		mnuEffectsPreview = menu.add(t(R.string.Preview));
		mnuEffectsPreview.setIcon(themeToggle(
			R.drawable.ic_visibility_black_24dp,
			R.drawable.ic_visibility_off_black_24dp,
			effects_preview,
			R.attr.drawableTintMenuAction
		));
		MenuItemCompat.setShowAsAction(mnuEffectsPreview, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mnuEffectsPreview.setCheckable(true);
		mnuEffectsPreview.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (!noNewActionAllowed())
				{
					if (!(chosen_details_filter_id != -1 || selected_filter_id != -1))
						msg(t(R.string.alert_select_desired_effect));
					else
					{
						_toggleEffectsPreview(!effects_preview);
						getCurTab().refreshFast();
					}
					logOptionsMenuSelected("Preview");
				}
				return false;
			}
		});
		// Syncs the new item with the current preview state.
		_toggleEffectsPreview(effects_preview);
	}

	// The font name is the file name without its last extension, e.g. 'My.Font.ttf' becomes
	// 'My.Font'; the font is added only if a Typeface can be made from the file.
	protected void addFontFromFile(String fontPath)
	{
		String fontName = new File(fontPath).getName().replaceFirst("[.][^.]+$", "");
		FontInfo fi = new FontInfo(am, fontName, fontPath);
		if (fi.tryGetTypeface() != null)
		{
			fontInfos.add(fi);
			fontNamesList.add(fontName);
			fontNamesListAdapter.notifyDataSetChanged();
		}
		else
		{
			dialog("The following file did not contain a valid font:\n\n" + fontPath, "Invalid font");
			BEA.sendDebugEvent("Invalid custom font", "filepath=" + fontPath);
		}
	}

	@Override
	public void addNewDocument()
	{
		super.addNewDocument();
	}

	// Moves to the next collage item and adds it as a layer named by the file name up to the first
	// dot; a name containing '.9.' is flagged 9-patch. Example: 'button.9.png' becomes layer
	// 'button'. When items run out, the canvas is saved to clgDstPath, deselected and the atlas
	// written.
	protected void addNextImageToCollage()
	{
		clgIndex++;
		if (clgIndex < clgItems.size())
		{
			ChecksList.Item it = clgItems.get(clgIndex);
			int dotIndex = it.name.indexOf(".");
			boolean is9patch = it.name.indexOf(".9.") > -1;
			final String layName = it.name.substring(0, dotIndex);
			final boolean fIs9patch = is9patch;
			getCurTab().addLayerFromFile(it.path, false, false, layName, new BEAction()
			{
				@Override
				public void run(Object[] args)
				{
					try
					{
						// The layer just added is taken to be the last of the document's layers.
						clgLayer = getCurTab().getLayers().get(getCurTab().getLayers().size() - 1);
						clgLayer.is9patch = fIs9patch;
						processNewCollageLayerResize();
					}
					catch (IOException e)
					{
						handleProcessError(e);
					}
				}
			});
		}
		else
		{
			// finish
			getCurTab().save(clgDstPath, null, -1, false, new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean a1)
				{
					getCurTab().selectCanvas(true);
					saveAtlas();
				}
			});
		}
	}

	// Toggles more options for the current tool; the icon shows whether they are on.
	protected void addOptionsMenuItem(Menu menu, boolean state)
	{
		final MenuItem mnuOptions = menu.add(t(R.string.Options));
		mnuOptions.setIcon(themeToggle(
			R.drawable.ic_tune_black_24dp,
			R.drawable.ic_tune_off_black_24dp,
			state,
			R.attr.drawableTintMenuDropdown
		));
		MenuItemCompat.setShowAsAction(mnuOptions, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		mnuOptions.setCheckable(true);
		mnuOptions.setChecked(state);
		mnuOptions.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				logOptionsMenuSelected("Options");

				setMoreOptionsVisibility(curAType, !getMoreOptionsVisibility(curAType));

				return false;
			}
		});
		mnu_show_more = mnuOptions;
	}

	// Fills the overflow submenu with Redo, Zoom, the Advanced submenu, optional Save and
	// Overwrite, Close (which asks before closing unsaved work) and a checkable Show layers.
	protected void addOptionsSubmenuItems(SubMenu mnuOverflow, boolean addSave)
	{
		mnuOverflow.getItem();

		// redo
		final MenuItem mnuRedo = mnuOverflow.add(R.string.Redo);
		MenuItem miRedo = listenRedo(mnuRedo);
		_setIcon(miRedo, R.attr.actionRedoIcon);
		mnuMainRedo = miRedo;

		// zoom listener
		_setIcon(listenZoom(mnuOverflow.add(R.string.Zoom)), R.attr.actionZoomIcon);

		// advanced
		createAdvancedSubmenu(mnuOverflow);

		// save
		if (addSave)
		{
			MenuItem miSave = listenSave(mnuOverflow.add(R.string.Save));
			_setIcon(miSave, R.attr.actionSaveIcon);
			mnuMainSave = miSave;

			// quicksave
			mnuMainSave = listenQuickSave(mnuOverflow.add(R.string.Overwrite));
		}

		// close
		MenuItem miClose = listenClose(mnuOverflow.add(R.string.Close), true);
		_setIcon(miClose, R.attr.actionCloseIcon);

		// show layers
		MenuItem mnuShowLay = listenShowLayers(mnuOverflow.add(R.string.Show_layers));
		mnuShowLay.setCheckable(true);
		mnuShowLayers = mnuShowLay;
	}

	// Overflow submenu with the standard three-dots icon, always shown.
	protected SubMenu addOverflowMenuItem(Menu menu)
	{
		SubMenu mnuOverflow = menu.addSubMenu(R.string.Options);
		MenuItem mi = mnuOverflow.getItem();
		mi.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return mnuOverflow;
	}

	// The close button clears the selected filter and closes the action mode.
	protected void addPresetsCloseButton()
	{
		View sep = effects_presets_list.getSeparator();
		effects_presets_container.addView(sep);
		ImageButton cls = new ImageButton(activity);
		Drawable normal = activity.getResourceDrawable(R.drawable.ic_close_black_24dp);
		cls.setImageDrawable(DH.tintDrawable(normal, Color.WHITE));
		cls.setBackgroundResource(
			R.drawable.activated_background_holo_dark
		);
		cls.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeFilterPresetsList();
			}
		});
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(pxFromDp(48), ViewGroup.LayoutParams.MATCH_PARENT);
		lllp.gravity = Gravity.CENTER;
		effects_presets_container.addView(cls, lllp);
	}

	// Reset item in the overflow; it sends ResetOptions for the current tool.
	protected void addResetMenuItem(Menu menu)
	{
		miOptionsReset = menu.add(t(R.string.Reset));
		miOptionsReset.setIcon(themeDrw(R.drawable.ic_backspace_black_24dp, R.attr.drawableTintMenuDropdown));
		MenuItemCompat.setShowAsAction(miOptionsReset, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		miOptionsReset.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				doAction(ToolAction.ResetOptions, curAType, MenuType.OptionsMenu);
				return false;
			}
		});
	}


	// Saves the selected tiles of the actions list as a new action named 'Action N', N being the
	// current saved_actions count including the Undo history entry; with history plus two actions
	// the name is 'Action 3'. Each command becomes a row linked to the new action id.
	protected void addSaveMenuItem(Menu menu)
	{
		MenuItem mnuSave = menu.add(t(R.string.Save));
		mnuSave.setIcon(themeDrw(R.drawable.ic_save_black_24dp, R.attr.drawableTintMenuAction));
		MenuItemCompat.setShowAsAction(mnuSave, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mnuSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (!noNewActionAllowed())
				{
					logOptionsMenuSelected("Save");
					ArrayList<AbstractCommand> aa = new ArrayList<AbstractCommand>();
					View curTab;
					for (int i = 0; i < actions.getTabCount(); i++)
					{
						curTab = actions.getTabAt(i);
						if (curTab.isSelected())
						{
							aa.add((AbstractCommand)curTab.getTag());
						}
					}
					if (aa.size() > 0)
					{
						// insert new action into database
						ContentValues cv = new ContentValues();
						cv.put("name", t(R.string.Action) + " " + saved_actions.getTabCount());
						long actionId = db.insert("actions", cv);

						// insert each action command into database
						for (AbstractCommand command : aa)
							saveCommandToAction(actionId, command);

						msg(t(R.string.New_action_has_been_saved));

						refresh_saved_actions();
					}
					else
						msg(t(R.string.alert_select_actions_to_save));
				}
				return false;
			}
		});
	}

	// True when every non-null document is saved, and also when none are open.
	public boolean allProjectsAreSaved()
	{
		boolean imsave = true;
		if (tabs != null && tabs.size() > 0)
		{
			for (BEDocument doc : tabs)
			{
				if (doc != null && !doc.saved)
				{
					imsave = false;
					break;
				}
			}
		}
		return imsave;
	}

	// Deleted layers get no thumbnail; others are inserted at the top with hover style.
	public void appendLayerThumb(BELayer layer)
	{
		if (!layer.isDeleted())
		{
			ListItem thumb = layer.getThumbItem();
			thumb.setStyle(ListItem.Style.Hover);
			layersView.addTab(thumb, 0);
		}
	}

	// Stops running progress, then fills 17 value slots: from the property panel when
	// chosen_details_filter_id is set, else from the selected preset. Adjusts zoom for the filter
	// type, turns the preview on, and hands the filter name and the first nine values to
	// toolFilters. Reset is enabled only when panel values differ from the preset.
	public void applyEffects()
	{
		try
		{
			interruptCurrentProgress();

			int selectedFilterId = chosen_details_filter_id != -1 ? chosen_details_filter_id : selected_filter_id;
			if (filters_initilised && selectedFilterId != -1)
			{
				Filter chosefilter = allFilters.get(selectedFilterId);
				Object[] filterProps = new Object[17];
				boolean stillValid = false;
				if (chosen_details_filter_id != -1)
				{
					stillValid = _readChosenFilterProps(filterProps);
				}
				else
				{
					// the preset's first entry is skipped
					Object[] props = chosefilter.getPresetParams(selected_filter_preset_id);
					// Example: a preset {p0, '0.5', 'true'} becomes slots 0 and 1 = '0.5', 'true',
					// later cast to the property types.
					System.arraycopy(props, 1, filterProps, 0, props.length - 1);
					// casting
					castChosenFilterProps(filterProps);
				}
				applyFilterZoom(chosefilter);

				if (!effects_preview)
					_toggleEffectsPreview(true);

				if (toolFilters == null)
					toolFilters = new FiltersTool(getCurTab());
				toolFilters.setValues(
					getCurTab(), allFilters.get(selectedFilterId).name,
					filterProps[0], filterProps[1], filterProps[2], filterProps[3], filterProps[4],
					filterProps[5], filterProps[6], filterProps[7],filterProps[8]
				);
				if (miOptionsReset != null)
					miOptionsReset.setEnabled(stillValid);
			}
		}
		catch (Throwable e)
		{
			handleProcessError(e);
		}
	}

	/**
	 * Adjusts the view zoom for the zoom type of the given filter.
	 */
	protected void applyFilterZoom(Filter filter) {
		// TYPE_NOZOOM zooms to 1 and keeps the view centre inside the part of the selection visible
		// on the canvas. TYPE_FITALL fits the selection. Any other type leaves the zoom unchanged.
		if (filter.type == Filter.TYPE_NOZOOM) {
			if (getCurTab().hasSelectedLayer()) {
				// check if the selection is visible on screen, if not, move
				// the view to its center
				RectF selectionXY = Geom.intersect(getCurTab()
						.getSelectionRect(), getCurTab().getPainter()
						.getCanvasRectF());
				if (!selectionXY.contains(getCurTab().getPainter().getViewX(),
						getCurTab().getPainter().getViewY()))
					getCurTab().getPainter().setView(selectionXY.centerX(),
							selectionXY.centerY());
			}
			// The 1:1 zoom is applied even with no layer selected.
			getCurTab().getPainter().setViewZoom(1f);
		} else if (filter.type == Filter.TYPE_FITALL) {
			getCurTab().zoomToFitSelection(true, false, true);
		}
	}

	// Needs the frames list initialised and selected_frame a valid index into frames.
	protected void applyFrame() {
		if (frames_initilised) {
			String frame = frames[selected_frame];
			toolFrames.setValues(getCurTab(), frame);
		}
	}

	protected void applySettings() {}

	// Needs the stickers list initialised and selected_sticker a valid index into stickers.
	protected void applySticker() {
		if (stickers_initilised) {
			String frame = stickers[selected_sticker];
			toolStickers.setValues(getCurTab(), frame);
		}
	}

	// Sets whether the next back press cancels the open tool; handleBackPressed reads it.
	public void assignBackKey(boolean should_close_options_drawer) {
		runCloseOptionsCleanup = should_close_options_drawer;
	}

	/** Returns the drawable id of the frame with the given name. */
	public int bigFrameR(String on) {
		// e.g. 'Hearts' gives 'frame_hearts'.
		return app.getDrawableId("frame_"+on.toLowerCase(Locale.US));
	}

	/** Adds the "Save" and "Reset" menu items. */
	protected void buildActionsToolTopMenu(Menu top) {
		// Save goes on the mode bar, Reset inside the overflow.
		addSaveMenuItem(top);
		addResetMenuItem(addOverflowMenuItem(top));
	}
	
	
	
	/** Convert byte[] to Parcel. */
	protected Parcel bytesToParcel(byte[] data) throws IOException, ClassNotFoundException {
		// Unmarshalls the bytes and rewinds so CREATOR reads from the start; the reverse of
		// parcelableToBytes.
		Parcel val = Parcel.obtain();
		val.unmarshall(data, 0, data.length);
		val.setDataPosition(0);
		return val;
	}

	/** Convert byte[] to Rect. */
	protected Rect bytesToRect(byte[] data) throws IOException, ClassNotFoundException {
		// Reads a Rect stored by parcelableToBytes.
		return Rect.CREATOR.createFromParcel(bytesToParcel(data));
	}

	/** Convert byte[] to RectF. */
	protected RectF bytesToRectF(byte[] data) throws IOException, ClassNotFoundException {
		// Reads a RectF stored by parcelableToBytes.
		return RectF.CREATOR.createFromParcel(bytesToParcel(data));
	}

	// Sends CloseOptionsCancel up to three times while a tool is still open, because an Effects
	// cancel can step back a level without clearing curAType. Errors are reported unless
	// ignorable, with the tool and document captured before the attempt.
	protected void cancelCurrentAction() {
        ToolType tmpa = curAType;
        BEDocument tmpc = getCurTab();
        String tmpc_trace = tmpc != null ? tmpc.__recycleTrace : "?";
        try {
            for (int i = 0; i < 3 && curAType != null; i++)
                doAction(BEFragment.ToolAction.CloseOptionsCancel, curAType, null);
        } catch (Throwable t) {
            if (!F.hasIgnorableRootError(t, tmpc))
                BEA.sendDebugEvent("BEFragment.cancelCurrentAction() error", "e=" + ErrorDescriptor.getExceptionInfo(t) +
                ", pre_curAType=" + tmpa + ", pre_getCurTab=" + tmpc + ", pre_getCurTab__recycleTrace=" + tmpc_trace);
        }
	}

	/** Casts the string values to the types of the chosen filter's properties. */
	protected void castChosenFilterProps(Object[] values) {
		// Only string slots are converted; slots past the filter's properties become null. Uses
		// selected_filter_id, so a filter must be selected.
		FilterProperty[] uiprops = allFilters.get(selected_filter_id).properties;
		for (int i = 0; i < 17; i++) {
			if (i < uiprops.length) {
				FilterProperty prop = uiprops[i];
				if (values[i] instanceof String) {
					String v = (String) values[i];
					if (prop.type == FilterProperty.Type.BOOL) {
						values[i] = Boolean.parseBoolean(v);
					} else if (prop.type == FilterProperty.Type.COLOR) {
						values[i] = Integer.parseInt(v);
					} else if (prop.type == FilterProperty.Type.LIST) {
						values[i] = Integer.parseInt(v);
					} else
						values[i] = Float.parseFloat(v);
				}
			} else {
				values[i] = null;
			}
		}
	}

	// Hides presets, stops both thumbnail queues, invalidates running jobs by bumping the
	// generation id, and recycles the shared preview.
	public void cleanupEffectTool() {
		effects_presets_container.setVisibility(View.GONE);

        effectsThumbPreviewManager.shutdownAndClearQueue();
        effectPresetsThumbPreviewManager.shutdownAndClearQueue();
        effectThumbPreviewId++;
        if (effectThumbPreview != null) {
            try {
                effectThumbPreview.recycle();
            } catch (IOException ignored) {}
            effectThumbPreview = null;
        }
	}

	// Empties the browser and interrupts its progress.
	protected void clearBrowser() {
		beBrowser.clear();
		progressManager.interrupt();
	}

	// Empties every initialised category list and scrolls it to the start.
	protected void clearEffectsPager() {
        D.w();
		for (CategoryFragment f : categoryFSPagerAdapter.cachedItems) {
			if (f != null && f.initialised) {
				TabsView<?> lv = f.effects_list;
                lv.removeAllTabs();
                lv.scrollTo(0, 0);
			}
		}
	}

	// After deletion the first remaining document is selected; closing the last calls
	// onClosedLastTab, which exits.
	public void closeActiveDoc() {
		try {
			deleteDoc(getCurTab());
	
			if (tabs.size() > 0)
				selectDocument(tabs.get(0));
			else
                onClosedLastTab();
		} catch (Throwable e) {
			handleProcessError(e);
		}
	}

	// Deselects the filter and preset, then closes the action mode.
	public void closeFilterPresetsList() {
		selectFilter(-1, -1);
		actionModeCompat.closeActionMode();
	}

	// Safe closing asks first when the document is unsaved.
	protected void closeWithSafetyIfRequired(boolean close_from_select) {
		if (close_from_select)
			safelyCloseActiveDoc();
		else
			closeActiveDoc();
	}

	// Returns to the move tool and main toolbars, hides select_options and closes the mode.
	protected void close_select_options() {
		if (hasCurTab())
			getCurTab().setTool(new MoveTool(getCurTab())); // back to the move
															// tool

		show_main_toolbars();
		select_options.setVisibility(View.GONE);
		actionModeCompat.closeActionMode();
	}

	// Advanced submenu: Revert, Merge layers, Actions and three checkable settings. The slow and
	// advanced toggles save the setting and refresh the list; the category is reselected only when
	// no filter is picked.
	protected void createAdvancedSubmenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(R.string.Advanced);
		_setIcon(sub.getItem(), R.attr.actionGroupAdvanced);
		_setIcon(listenRevert(sub.add(R.string.Revert)), R.attr.actionRevertIcon);
		listenMergeAllLayers(sub.add(R.string.Merge_layers));
		listenActions(sub.add(R.string.Actions));

		{ // show names
			final MenuItem item = sub.add(R.string.Show_filters_names);
            showEffectsNamesMenuItem = item;
			item.setCheckable(true);
			item.setChecked(app.settShowEffectsNames);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item1) {
					// setShowEffectsNames updates the item's checked state.
					setShowEffectsNames(!item.isChecked());
					return false;
				}
			});
		}

		{ // show slow effects
			final MenuItem item = sub.add(R.string.Show_slow_filters);
			item.setCheckable(true);
			item.setChecked(!app.settHideSlowEffects);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item1) {
					item.setChecked(!item.isChecked());
					app.settHideSlowEffects = !item.isChecked();
					getSettings().edit().putBoolean("sett_hidesloweffects", app.settHideSlowEffects).commit();
					if (selected_filter_cat >= 0 && selected_filter_id == -1)
						selectFiltersCategory(selected_filter_cat);
					refreshEffectsList();
					return false;
				}
			});
		}

        { // show advanced effects
            final MenuItem item = sub.add(R.string.Show_advanced_filters);
            item.setCheckable(true);
            item.setChecked(!app.settHideAdvancedEffects);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item1) {
                    item.setChecked(!item.isChecked());
                    app.settHideAdvancedEffects = !item.isChecked();
                    getSettings().edit().putBoolean("sett_hideadvancedeffects", app.settHideAdvancedEffects).commit();
                    if (selected_filter_cat >= 0 && selected_filter_id == -1)
                        selectFiltersCategory(selected_filter_cat);
                    refreshEffectsList();
                    return false;
                }
            });
        }
	}

	/**
	 * Starts building a collage of the given items in a new document.
	 */
	public void createCollage(List<ChecksList.Item> list, int w,
							  int h, String dstPath, float items_size, String atlas_pattern,
			String atlas_pattern_entry, String atlas_pattern_9p_entry
	) {
		// Each item is later capped to half the collage per side; e.g. a 1000x800 collage caps
		// items at 500x400.
		clgItems = list;
		clgIndex = -1;
		clgW = w;
		clgH = h;
		clgX = 0;
		clgY = 0;
		clgLineH = 0;
		clgWLMax = w / 2;
		clgHLMax = h / 2;
		clgImagesSize = items_size;
		clgDstPath = dstPath;
		clgAtlasPattern = atlas_pattern;
		clgAtlasPatternEntry = atlas_pattern_entry;
		clgAtlasPatternEntry9P = atlas_pattern_9p_entry;
		clgAtlasEntries = new ArrayList<String>();

		toggleLayers(true);

		// add this first document
		addDoc(t(R.string.Untitled), null, true);
		try {
			getCurTab().setSizeAndCenterView(w, h);
			getCurTab().worker.init();

			updateTitle();

			addNextImageToCollage(); // go for the first image, at -1
		} catch (Throwable e) {
			msg("ERROR creating new collage. " + e.getMessage());
			handleProcessError(e);
		}
	}

	protected void createMenu() {
        createOptionsSubmenu(menu_2);
	}

	/**
	 * Creates a new document with one layer of the given size and background
	 * color, and keeps the action to start afterwards.
	 */
	public void createNew(final int width, final int height, final int bg_color, Runnable startAction) {
		// The bitmap is filled with bg_color unless new_transparent. startAction is stored before
		// the layer is added, so onAddLayer can run it. On failure the half-built document is
		// closed and out-of-memory gets its own message.
		final BEDocument doc = addDoc(t(R.string.Untitled), null, true);
		LogBitmap img = null;
		try {
			img = LogBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (!new_transparent)
				img.eraseColor(bg_color);

            doc.setZoom(1f, false);

            // update the title in the topbar
            updateTitle();
            this.startAction = startAction;
			doc.addLayer(new BufferedImage(img, getCurTab().worker), true, 0, 0);
		} catch (Throwable e) {
			if (img != null)
				img.recycle();
			closeActiveDoc();
			if (e instanceof OutOfMemoryError)
				msg("Not enough memory available to create new image of size " + width + " x " + height);
			else
				msg("Error creating new image: " + e.getMessage());
			handleProcessError(e);
		}
	}

	/**
	 * Creates a new document from the given layer.
	 */
	public void createNew(BELayer layer) {
		// add this first doc and its layer
		addDoc(layer.getName(), null, true);
		// Builds the new document from the layer's bitmap; on error it is reported, the wrapper
		// recycled and a message shown.
		BufferedImage img = null;
		try {
            img = new BufferedImage(layer.getBitmap(), getCurTab().worker);
            getCurTab().setZoom(1f, false);
            getCurTab().addLayer(img, true, 0, 0);
            updateTitle();
            getCurTab().filepath = ""; // unsaved file
        } catch (Throwable e) {
            handleProcessError(e);
            if (img != null)
				try {
                    img.recycle();
                } catch (IOException ex) {
                    handleProcessError(ex);
                }
			msg("ERROR creating new sheet. " + e.getMessage());
		}
	}

	// Parses the new-image fields, which throws NumberFormatException for non-numbers; background
	// from HSV hue 35, saturation 0.15, value 0.95.
	public void createNewJustDraw() {
		createNewJustDraw(Integer.parseInt(String.valueOf(new_width.getText())), Integer.parseInt(String.valueOf(new_height.getText())),
                Color.HSVToColor(new float[]{35, .15f, .95f}));
	}

	// Once the blank layer exists, opens the pencil tool and then installs a fresh PencilTool with
	// rgb(33,33,33) colour and a 3dp brush.
	public void createNewJustDraw(int w, int h, int bg_color) {
		createNew(w, h, bg_color, new Runnable() {
			@Override
			public void run() {
				// open the pencil tool
				doAction(ToolAction.OpenOptions, ToolType.Pencil, null);
				toolPencil = new PencilTool(getCurTab());
				currColor = Color.rgb(33, 33, 33);
				toolPencil.setDefaultColor(currColor);
				toolPencil.setDefaultPencilSize(pxFromDp(3));

				getCurTab().setTool(toolPencil);
			}
		});
	}
	
	// Options submenu with Save included.
	protected void createOptionsSubmenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(R.string.Options);
		_setIcon(sub.getItem(), R.attr.actionMoreOverflowIcon, true);
		addOptionsSubmenuItems(sub, true);
	}

	@Override
	protected void createView(LayoutInflater inflater, ViewGroup container) {
		super.createView(inflater, container);
		_initLayout();
	}

	/** Removes the document with its tab and surface view, and recycles it. */
	protected void deleteDoc(BEDocument doc) {
		// Clearing the current tab goes through setCurTab, which cancels an open tool; the copied
		// layer is forgotten when its document closes. The options menu is rebuilt unless exiting.
		if (doc != null) {
			boolean is_cur_tab = getCurTab() == doc;
			tabs.remove(doc);

			if (is_cur_tab)
				setCurTab(null);
	
			if (copy_layer_doc == doc) {
				copy_layer = null;
				copy_layer_doc = null;
			}
	
			if (is_cur_tab)
				layersView.removeAllTabs();
	
			removeActionbarTab(doc);
			updateActionBar();

			BESurfaceView surfaceView = doc.getSurfaceView();
			if (surfaceView.getParent() instanceof ViewGroup)
				((ViewGroup)surfaceView.getParent()).removeView(surfaceView);

			doc.recycle();
		}
		System.gc();
		progressManager.interrupt();
		if (menu_2 != null) {
			menu_2.clear();
			if (!exiting)
				inflateMenu();
		}
	}

	protected void deselectAllFrames() {
		for (int i = 0; i < frames_holder.getChildCount(); i++) {
			frames_holder.getChildAt(i).setSelected(false);
		}
	}

	// Info dialog with a single Ok button.
	public void dialog(String msg, String title) {
		DialogInfo.show(activity, title, msg, t(R.string.Ok), null);
	}

	public void dialogNotEnoughMemory() {
		dialog("There is not enough RAM memory to complete this operation.\n\nPlease try again, " +
						"and if the issue persists try restarting the app.",
				"Out of RAM memory");
	}

	public void dialogNotEnoughSpace() {
		dialog("There is not enough space left on the sd-card to complete this operation.\n\n"
				+ "Please free up some device memory and try again.",
				"Out of device memory");
	}

	// Only back-key releases while an action mode is shown are handled here.
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (actionModeCompat.getActionModeListener() != null
				&& actionModeCompat.getActionModeListener().actionMode != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return handleBackPressed();
		}
		return false;
	}

	public void doAction(ToolAction type, ToolType toolType, MenuType menuType) {
		doAction(type, toolType, menuType, null);
	}


	// Central tool state machine. OpenOptions creates the tool for atype on the current document,
	// shows its panel and finally starts an options action mode. CloseOptionsCancel restores
	// MoveTool and the main toolbars, then clears curAType and closes the mode. CloseOptionsOk
	// commits the tool's result before the same teardown. ResetOptions resets the tool. Most
	// branches first bail out through noNewActionAllowed.
	protected void doAction(ToolAction action,final ToolType atype,MenuType mmenu,Object[] values) {
		// {{ mark action as used
		if (action == ToolAction.OpenOptions
				|| action == ToolAction.CloseOptionsOk
				) {
			if (mmenu == MenuType.MainMenu) logMainMenuSelected(action + " "
					+ atype);
			if (mmenu == MenuType.LayerMenu) logLayerMenuSelected(action + " "
					+ atype);
			if (mmenu == MenuType.OptionsMenu) logOptionsMenuSelected(action
					+ " " + atype);
		}
		// }} mark action as used

            if (action == ToolAction.OpenOptions) {
                A.sendScreen("/Options/" + atype);

				// Needs a selected layer; otherwise the layers drawer opens with a hint. The layer
				// state is cloned before the tool changes it.
				if (atype == ToolType.LayerProperties) {
					if (noNewActionAllowed())
						return;

					if (getCurTab().getSelectedLayer() == null) {
						toggleLayers(true);
						msg(t(R.string.alert_select_layer_to_position));
						return;
					}

					prevLayerState = getCurTab().getSelectedLayer().getState()
							.clone();
					toolLayerProperties = new LayerPropertiesTool(getCurTab());
					getCurTab().setTool(toolLayerProperties);

					toggleFooterOptions(ToolType.LayerProperties);
					assignBackKey(true);
				}
				// Needs a selected layer; its state is cloned and previewMode cleared.
				if (atype == ToolType.Align) {
					if (noNewActionAllowed())
						return;

					if (getCurTab().getSelectedLayer() == null) {
						toggleLayers(true);
						msg(t(R.string.alert_select_layer_to_align));
						return;
					}
					toolAlign = new AlignTool(getCurTab());
					getCurTab().setTool(toolAlign);

					toggleFooterOptions(ToolType.Align);
					prevLayerState = getCurTab().getSelectedLayer().getState()
							.clone();
					reset("align");
					previewMode = false;
					assignBackKey(true);
				}
                if (atype == ToolType.Zoom) {
					if (noNewActionAllowed())
						return;
					toolZoom = new ZoomTool(getCurTab());
					getCurTab().setTool(toolZoom);

					toggleFooterOptions(ToolType.Zoom);
					toolZoom.prevZoom = getCurTab().getViewZoom();
					reset("zoom");
					assignBackKey(true);
				}
				// Zooms to fit the selection before resetting the transform.
				if (isTransformToolType(atype)) {
					D.w();
					if (noNewActionAllowed())
						return;

					previewMode = true;
					toolTransform = new TransformTool(getCurTab(), atype);
					getCurTab().setTool(toolTransform);

					toggleFooterOptions(atype);
					assignBackKey(true);
					getCurTab().zoomToFitSelection(true, true, false);
					reset("transform");
					D.w("end");
				}
				// Opening effects always starts from the list, since setChosenFilter(-1) closes
				// any panel; the first category is loaded when the bar is not permanent and no
				// filter is selected.
				if (atype == ToolType.Effects) {
					if (noNewActionAllowed())
						return;
					if (!isEffectsBarAlwaysVisible() || toolFilters == null) {
						toolFilters = new FiltersTool(getCurTab());
					}
					getCurTab().setTool(toolFilters);
					toggleFooterOptions(ToolType.Effects);
					setChosenFilter(-1);
					if (!isEffectsBarAlwaysVisible() && selected_filter_id == -1)
						initFilters();

					if (chosen_details_filter_id != -1) {
						prevAType = ToolType.Effects;
						D.w("prevAType="+ prevAType);
						assignBackKey(true);
					} else
						assignBackKey(false);
				}
				if (atype == ToolType.Frames) {
					if (noNewActionAllowed())
						return;
					toolFrames = new FramesTool(getCurTab());
					getCurTab().setTool(toolFrames);

					toggleFooterOptions(ToolType.Frames);
					frames_list.setVisibility(View.VISIBLE);
					// Frame 0 is preselected and applied at once.
					selected_frame = 0;
					if (!frames_initilised)
						initFrames();
					selectFrame(selected_frame);
					assignBackKey(true);
				}
				if (atype == ToolType.Stickers) {
					if (noNewActionAllowed())
						return;
					toolStickers = new StickersTool(getCurTab());
					getCurTab().setTool(toolStickers);

					toggleFooterOptions(ToolType.Stickers);
					stickers_list.setVisibility(View.VISIBLE);
					if (!stickers_initilised)
						initStickers();
					// No sticker is preselected; Ok needs a tap first.
					selected_sticker = -1;
					assignBackKey(true);
				}
				if (atype == ToolType.Crop) {
					if (noNewActionAllowed())
						return;
					previewMode = true;
					toolCrop = new CropTool(getCurTab());
					getCurTab().setTool(toolCrop);
					reset("crop");
					assignBackKey(true);
					toggleFooterOptions( ToolType.Crop);
					getCurTab().zoomToFitSelection();
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					if (noNewActionAllowed())
						return;
					toolPencil = new PencilTool(getCurTab());
					previewMode = true;
					toolPencil.setColor(currColor);
					toolPencil.pencilEraseDefault = atype == ToolType.Eraser;
					getCurTab().setTool(toolPencil);

					toggleFooterOptions( ToolType.Pencil);
					reset("pencil");
					assignBackKey(true);
				}
				// Needs a selected layer.
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					if (noNewActionAllowed())
						return;
					if (getCurTab().getSelectedLayer() == null) {
						toggleLayers(true);
						msg(t(R.string.no_layer_selected));
						return;
					}
					staticView = true;
					if (atype == ToolType.EraseArea)
						toolFill = new EraseAreaTool(getCurTab());
					else
						toolFill = new FillTool(getCurTab());
					toolFill.setColor(currColor);
					getCurTab().setTool(toolFill);

					toggleFooterOptions( atype);
					reset("fill");
					if (getCurTab().getSelectedLayer() == null) {
						try {
							if (getCurTab().getWidth() <= 0
									|| getCurTab().getHeight() <= 0) {

								BEA
										.sendDebugEvent(
												"document width and height = 0",
												"info="
														+ ErrorDescriptor
														.getStandardInfo()
														+ ", docs="
														+ _getDocsMemoryInfo());
								msg("Error: canvas width or height are 0. Project will be closed");
								deleteDoc(getCurTab());
								return;
							}
							getCurTab()
									.addLayer(
											new BufferedImage(
													getCurTab().getWidth(),
													getCurTab().getHeight(), getCurTab().worker),
											false, 0, 0);
						} catch (final Throwable e) {
							handleProcessError(e);
						}
					}
					assignBackKey(true);
				}
				if (atype == ToolType.Shapes) {
					if (noNewActionAllowed())
						return;
					toolShape = new ShapeTool(getCurTab());
					toolShape.color = currColor;
					getCurTab().setTool(toolShape);

					toggleFooterOptions( ToolType.Shapes);
					reset("shape");
					assignBackKey(true);
				}
				// A non-text selected layer is deselected first, so the text tool does not work on
				// it.
				if (atype == ToolType.Text) {
					if (noNewActionAllowed())
						return;
					if (getCurTab().getSelectedLayer() != null
							&& !getCurTab().getSelectedLayer().isTextLayer()) {
						getCurTab().selectCanvas(false);
					}
					previewMode = true;
					toolText = new TextTool(getCurTab(), body,
							new SelectionListener() {

								@Override
								public void onSelectionChanged(Rect rect) {
									D.w();
									getCurTab().refreshFast();
								}
							});

					getCurTab().setTool(toolText);
					toggleFooterOptions( ToolType.Text);
					reset("text");
					assignBackKey(true);
				}
				// select options
				if (atype == ToolType.Select) {
					if (noNewActionAllowed())
						return;
					toolCrop = new CropTool(getCurTab(), CropTool.SelectionType.Delete);
					toggleFooterOptions( ToolType.Select);
					reset("select");
					getCurTab().setTool(toolCrop);
					assignBackKey(true);
					getCurTab().zoomToFitSelection();
				}
				// select actions
				if (atype == ToolType.Actions) {
					if (noNewActionAllowed())
						return;
					refresh_saved_actions();
					toggleFooterOptions( ToolType.Actions);
					reset("actions");
					getCurTab().setTool(new MoveTool(getCurTab()));
					assignBackKey(true);
				}

				// values must be {Boolean newProject, String url}.
				if (atype == ToolType.Browser) {
					showBrowser((Boolean) values[0], (String) values[1]);
					toggleFooterOptions(ToolType.Browser);
				}

                startOptionsActionMode(atype);
            }
            // ignoreFocusChanges stays set while panels hide, so fields losing focus do not run
            // onEditTextChanged.
            if (action == ToolAction.CloseOptionsCancel) {
                ignoreFocusChanges = true;
				if (atype == ToolType.LayerProperties) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					move_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
					reset("layer_properties");
				}
				if (atype == ToolType.Align) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					align_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
					reset("align");
				}
                if (atype == ToolType.Zoom) {
                    // Restores the zoom saved when the tool opened.
                    getCurTab().setZoom(toolZoom.prevZoom, false);
                    getCurTab().setTool(new MoveTool(getCurTab()));
                    show_main_toolbars();
                    zoom_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
                }
				if (isTransformToolType(atype)) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					transform_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				// Steps back one level per call: from a filter's panel to the list (back key still
				// armed), or, when the bar is not permanent, from a selected filter to none; both
				// return early without teardown. Only with nothing selected does the tool close.
				if (atype == ToolType.Effects) {
					staticView = false;
					D.w("chosen_details_filter_id="+ chosen_details_filter_id);
					if (chosen_details_filter_id != -1) {
						setChosenFilter(-1);
						applyEffects();
						mnuTitle.setTitle(getOptionsTitle(atype));
						if (isEffectsBarAlwaysVisible()) {
							show_main_toolbars();
							actionModeCompat.closeActionMode();
						}
						assignBackKey(true);
						keepRunCloseOptionsCleanup = true;
						return;
					} else {
						D.w("selected_filter_id="+ selected_filter_id);
						if (selected_filter_id != -1) {
							selectFilter(-1, -1);
							if (!isEffectsBarAlwaysVisible()) {
								assignBackKey(true);
								prevAType = ToolType.Effects;
								D.w("prevAType="+ prevAType);
								return;
							}
						}
					}
					prevAType = null;
					D.w("prevAType="+ prevAType);
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					if (!isEffectsBarAlwaysVisible()) {
						getCurrentPagerEffectsList().removeAllTabs();
						effects_options.setVisibility(View.GONE);
					}
					runCloseOptionsCleanup = false;
					cleanupEffectTool();
				}
				// The frame list is emptied so the next open rebuilds it.
				if (atype == ToolType.Frames) {
					frames_holder.removeAllViews();
					frames_initilised = false;
					staticView = false;
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					frames_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Stickers) {
					stickers_holder.removeAllViews();
					stickers_initilised = false;
					staticView = false;
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					stickers_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Crop) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					crop_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					pencil_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					staticView = false;
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					fill_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Shapes) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					shape_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Text) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					text_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				// select options
				if (atype == ToolType.Select) {
					close_select_options();
					getCurTab().invalidateSurfaceView();
					runCloseOptionsCleanup = false;
				}

				if (atype == ToolType.Actions) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					actions_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}

				if (atype == ToolType.Browser) {
					browser.setVisibility(View.GONE);
					clearBrowser();
					runCloseOptionsCleanup = false;
					show_main_toolbars();
				}
				// After teardown the document is redrawn from cleared buffers.
				curAType = null;

                if (actionModeCompat.isActionModeOpened())
                    actionModeCompat.closeActionMode();
                ignoreFocusChanges = false;

				if (hasCurTab()) {
                    getCurTab().clearBuffers();
                    getCurTab().refreshFull();
                }
            }

            if (action == ToolAction.CloseOptionsOk) {
                ignoreFocusChanges = true;
				if (atype == ToolType.LayerProperties) {
					if (noNewActionAllowed())
						return;
					// Commits x, y, alpha and overlay from the tool.
					getCurTab()
							.doAction(
									getCurTab().currentTool,
									false,
									new Object[] { toolLayerProperties.x,
											toolLayerProperties.y,
											toolLayerProperties.alpha,
											toolLayerProperties.overlay });

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					move_options.setVisibility(View.GONE);
				}
				if (atype == ToolType.Align) {
					if (noNewActionAllowed())
						return;
					getCurTab().applyPreviewCommand();
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					align_options.setVisibility(View.GONE);
				}
                if (atype == ToolType.Zoom) {
					if (noNewActionAllowed())
						return;
                	try {
                        getCurTab().setTool(new MoveTool(getCurTab()));
                        updateTitle();
                        show_main_toolbars();
                        zoom_options.setVisibility(View.GONE);
						updateTitle();
                    } catch (NumberFormatException ex) {
                        msg(t(R.string.invalid_value_for) + " " + t(R.string.Zoom));
                        return;
                    }
                }

				if (isTransformToolType(atype)) {
					if (noNewActionAllowed())
						return;

					// A non-identity transform becomes the simplest command: without rotation
					// (0.01 tolerance), unit scale gives a LayerPropertiesCommand by the
					// translation, and a sign flip on one or both axes gives FlipCommand 2, 1 or
					// 3. With unit scale and rotation 90, 180 or 270 it gives FlipCommand 4, 6 or
					// 5. Anything else goes through doAction with the matrix.
					boolean executed = false;
					TransformTool.Transform transform = toolTransform.getSafeTransform();
					if (!transform.isIdentity()) {
						float scaleX = transform.scaleX;
						float scaleY = transform.scaleY;
						float rotation = transform.rotation;
						float tx = transform.translateX;
						float ty = transform.translateY;

						// Maps any angle into [0, 360): -90 gives ((-90 % 360) + 360) % 360 = 270,
						// and 450 gives 90.
						float normRotation = ((rotation % 360f) + 360f) % 360f;
						// Only treat as flip+translate if rotation is approximately 0 (or 360)
						if (Num.isWithin(normRotation, 0f, 0.01f) || Num.isWithin(normRotation, 360f, 0.01f)) {
							// Identity scale → translate only
							if (Num.isWithin(scaleX, 1f, 0.01f) && Num.isWithin(scaleY, 1f, 0.01f)) {
								getCurTab().executeCommand(new LayerPropertiesCommand(
										getCurTab(),
										(int) tx,
										(int) ty,
										null,
										null,
										true
								));
								executed = true;
							} else if (Num.isWithin(scaleX, 1f, 0.01f) && Num.isWithin(scaleY, -1f, 0.01f)) {
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 2, tx, ty));
								executed = true;
							} else if (Num.isWithin(scaleX, -1f, 0.01f) && Num.isWithin(scaleY, 1f, 0.01f)) {
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 1, tx, ty));
								executed = true;
							} else if (Num.isWithin(scaleX, -1f, 0.01f) && Num.isWithin(scaleY, -1f, 0.01f)) {
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 3, tx, ty));
								executed = true;
							}
						} else {
							// Only support 90-degree increments with scaleX, scaleY == 1
							if (Num.isWithin(scaleX, 1f, 0.01f) && Num.isWithin(scaleY, 1f, 0.01f)) {
								if (Num.isWithin(normRotation, 90f, 0.01f)) {
									getCurTab().executeCommand(new FlipCommand(getCurTab(), 4, tx, ty));
									executed = true;
								} else if (Num.isWithin(normRotation, 180f, 0.01f)) {
									getCurTab().executeCommand(new FlipCommand(getCurTab(), 6, tx, ty));
									executed = true;
								} else if (Num.isWithin(normRotation, 270f, 0.01f)) {
									getCurTab().executeCommand(new FlipCommand(getCurTab(), 5, tx, ty));
									executed = true;
								}
							}
						}

						if (!executed) {
							// Fallback: full transform matrix apply
							getCurTab().doAction(
									getCurTab().currentTool,
									false,
									new Object[] { toolTransform.getTransformMatrixValues() }
							);
						}
					}

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					transform_options.setVisibility(View.GONE);
					updateTitle();
                }

				if (atype == ToolType.Effects) {
					if (noNewActionAllowed())
						return;
					// A chosen details-filter id (not -1) takes precedence over the filter picked
					// from the list. Otherwise the list selection is used, and -1 means nothing was
					// picked.
					final int fid = chosen_details_filter_id != -1 ? chosen_details_filter_id
							: selected_filter_id;
					// Nothing picked: closes like a cancel without applying.
					if (fid == -1) {
						getCurTab().setTool(new MoveTool(getCurTab()));
						show_main_toolbars();
						if (!isEffectsBarAlwaysVisible()) {
							getCurrentPagerEffectsList().removeAllTabs();
							effects_options.setVisibility(View.GONE);
						}
						runCloseOptionsCleanup = false;
						cleanupEffectTool();
					} else {
						final Filter filter = allFilters.get(fid);
						BEA.sendBehaviorEvent("filter applications",
								filter.name, 0.025f);
						BEA.sendBehaviorEvent(
								"filter applications [cat "
										+ filter.category + "]",
								filter.name, 0.025f);
						// Logs the preset used, or the panel values stringified per property with
						// the canvas size.
						if (chosen_details_filter_id == -1) {
							BEA.sendBehaviorEvent(
									"filter preset applications",
									filter.getPresetLogName(selected_filter_preset_id),
									0.25f);
						} else {
							final Object[] filterValues = new Object[17];
							_readChosenFilterProps(filterValues);
							final StringBuilder vals = new StringBuilder();
							for (int i = 0; i < filter.properties.length; i++)
								vals.append((i > 0 ? ", " : "") + filter.properties[i].stringify(filterValues[i]));
							BEA.sendBehaviorEvent(
									"filter application settings",
									filter.name + " [" + vals + "], size="+ getCurTab().getWidth() + "x" + getCurTab().getHeight());
						}

						// The previewed result is applied, then the tool, thumbnails and list are
						// torn down.
						staticView = false;
						getCurTab().applyPreviewCommand();
						getCurTab().setTool(new MoveTool(getCurTab()));
						show_main_toolbars();
						cleanupEffectTool();
						getCurrentPagerEffectsList().removeAllTabs();
						prevAType = null;
						D.w("prevAType="+ prevAType);
						if (isEffectsBarAlwaysVisible()) {
							toggleFooterOptions( ToolType.Effects);
							if (chosen_details_filter_id != -1)
								setChosenFilter(-1);
							_toggleEffectsPreview(false);
						} else {
							effects_options.setVisibility(View.GONE);
						}
					}
                }
				if (atype == ToolType.Frames) {
					if (noNewActionAllowed())
						return;
					// Requires a chosen frame.
					if (selected_frame == -1) {
						msg(t(R.string.alert_select_desired_effect));
						return;
					}
					frames_holder.removeAllViews();
					frames_initilised = false;
					staticView = false;
                    getCurTab().executeCommand(new FramesCommand(getCurTab(), frames[selected_frame]));
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					frames_options.setVisibility(View.GONE);
				}

				// selectSticker adds the sticker and restores the move tool; on failure the method
				// returns before curAType is cleared.
				if (atype == ToolType.Stickers) {
					if (noNewActionAllowed())
						return;
					if (!selectSticker())
						return;
				}

				// Crop goes through the document's doAction with the tool; Delete, Separate and
				// Duplicate first close the select panel and pass two flags.
				if (isSelectionToolType(atype)) {
					if (noNewActionAllowed())
						return;
					if (toolCrop.type == CropTool.SelectionType.Crop) {
						getCurTab().doAction(getCurTab().currentTool, false,
								null);
					} else {
						close_select_options();
						if (toolCrop.type == CropTool.SelectionType.Delete)
							getCurTab().doAction(toolCrop, false,
									new Object[] { true, false });
						if (toolCrop.type == CropTool.SelectionType.Separate)
							getCurTab().doAction(toolCrop, false,
									new Object[] { true, true });
						if (toolCrop.type == CropTool.SelectionType.Duplicate)
							getCurTab().doAction(toolCrop, false,
									new Object[] { false, true });
					}
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					crop_options.setVisibility(View.GONE);
					updateTitle();
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					if (noNewActionAllowed())
						return;
					show_main_toolbars();
					pencil_options.setVisibility(View.GONE);
					// Only a drawn stroke is committed.
					if (toolPencil.hasDrawn())
						getCurTab().doAction(getCurTab().currentTool, false,
								null);
					getCurTab().setTool(new MoveTool(getCurTab()));
				}
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					if (noNewActionAllowed())
						return;
					staticView = false;
					getCurTab().applyPreviewCommand();
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					fill_options.setVisibility(View.GONE);
				}
				if (atype == ToolType.Shapes) {
					if (noNewActionAllowed())
						return;
					// cornerRoundness is a percent turned into a fraction, e.g. 25 gives 0.25.
					getCurTab()
							.doAction(
									getCurTab().currentTool,
									false,
									new Object[] { toolShape.type,
											toolShape.strokeWidth,
											toolShape.startAngle,
											toolShape.sweepAngle, false,
											toolShape.color,
											(float) (toolShape.cornerRoundness / 100.0),
											toolShape.strokeColor });
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					shape_options.setVisibility(View.GONE);
				}
				if (atype == ToolType.Text) {
					if (noNewActionAllowed())
						return;
					final String fontName = toolText.fontName;
					BEA.sendBehaviorEvent("text application fonts",
							fontName, 0.1f);
					// Commits the text with all its style and shadow values.
					final String text = String.valueOf(toolText.text);
					getCurTab()
							.doAction(
									getCurTab().currentTool,
									false,
									new Object[] { text, fontName,
											toolText.getColor(),
											toolText.size, toolText.bold,
											toolText.italic,
											toolText.strikethru,
											toolText.underline,
											toolText.alignment,
											toolText.autofit,
											toolText.lineSpacing,
											toolText.shadowCast,
											toolText.shadowRadius,
											toolText.shadowOffsetX,
											toolText.shadowOffsetY,
											toolText.getShadowColor() });
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					text_options.setVisibility(View.GONE);
				}

				// select options
				if (atype == ToolType.Actions) {
					// Runs the selected tiles on the current document; with none selected it warns
					// and leaves the panel open.
					if (noNewActionAllowed())
						return;
					final ArrayList<AbstractCommand> selected = new ArrayList<>();
					for (int i = 0; i < actions.getTabCount(); i++) {
						View v = actions.getTabAt(i);
						if (v.isSelected())
							selected.add((AbstractCommand) v.getTag());
					}
					if (selected.size() > 0) {
						getCurTab().runActions(selected);
						getCurTab().setTool(new MoveTool(getCurTab()));
						show_main_toolbars();
						select_options.setVisibility(View.GONE);
					} else {
						msg(t(R.string.alert_select_actions_to_run));
						return;
					}
				}

				// Loads the typed address; loadLayerFromUrl closes the browser itself on success,
				// so the common teardown is skipped.
				if (atype == ToolType.Browser) {

                    loadLayerFromUrl(beBrowser.getText(), browser_newProject);
                    return;
				}

				// Common teardown after a confirmed tool.
				curAType = null;
				actionModeCompat.closeActionMode();
				ignoreFocusChanges = false;
				getCurTab().refreshFull();
			}
			if (action == ToolAction.ResetOptions) {
				if (atype == ToolType.LayerProperties) {
					if (noNewActionAllowed())
						return;
					reset("layer_properties");
				}
				if (atype == ToolType.Align) {
					if (noNewActionAllowed())
						return;
					reset("align");
				}
				if (atype == ToolType.Zoom) {
					if (noNewActionAllowed())
						return;
					reset("zoom");
					getCurTab().refreshFull();
				}
				if (isTransformToolType(atype)) {
					if (noNewActionAllowed())
						return;
					reset("transform");
				}

				if (atype == ToolType.Effects) {
					if (noNewActionAllowed())
						return;
                    // Needs a panel open and the filter to have properties.
                    if (chosen_details_filter_id == -1)
                        msg(t(R.string.alert_select_desired_effect));
                    else {
                        if (allFilters.get(chosen_details_filter_id).properties.length > 0)
                            reset("effects");
                        else
                            msg(t(R.string.alert_effect_has_no_properties));
                    }
				}
				if (atype == ToolType.Frames) {
				}
				if (atype == ToolType.Stickers) {
				}
				if (atype == ToolType.Crop) {
					if (noNewActionAllowed())
						return;
					reset("crop");
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					if (noNewActionAllowed())
						return;
					reset("pencil");
				}
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					if (noNewActionAllowed())
						return;
					reset("fill");
				}
                if (atype == ToolType.Shapes) {
                    if (noNewActionAllowed())
                        return;
                    reset("shape");
                }
                if (atype == ToolType.Text) {
                    if (noNewActionAllowed())
                        return;
                    reset("text");
                }
				// select options
                if (atype == ToolType.Select) {
                    if (noNewActionAllowed())
                        return;
                    reset("select");
                }
				if (atype == ToolType.Actions) {
					if (noNewActionAllowed())
						return;
					reset("actions");
				}
			if (atype == ToolType.Browser) {
				// nothing here.
			}
			}
	}

	// Searches only inside the fragment's root layout.
	public View findViewById(int id) {
		return fragRootLayout.findViewById(id);
	}

	// The permanent effects bar replaces the no-tool bar when isEffectsBarAlwaysVisible.
	protected View getBottomBar() {
		return isEffectsBarAlwaysVisible() ? effects_options : no_tool_options;
	}

	// Adds a segment along x at y=col (swap false) or along y at x=col (swap true); equal ends
	// become 5..6 for (5, 5).
	void drawLine(SerializablePath p, int line0, int line1, int col, boolean swap) {
		// force a 1px line when both ends are equal
		if (line0 == line1) {
			line1 = line0 + 1;
		}
		if (!swap) {
			p.moveTo(line0, col);
			p.lineTo(line1, col);
		} else {
			p.moveTo(col, line0);
			p.lineTo(col, line1);
		}
	}

	// isInvertCol swaps coordinates so the same loop can walk a column: i becomes y and oth x.
	int getPixel(BufferedImage bmp, int i, int oth, boolean isInvertCol) {
		if (isInvertCol)
			return bmp.getPixel(oth, i);
		else
			return bmp.getPixel(i, oth);
	}

	// scans one edge line for the first opaque black pixel and returns its distance from the scan start, minus one
	int getPadInfo(BufferedImage bmp, boolean atFarEdge, boolean isInvertCol, boolean isInvertRow) {
		// isInvertCol scans down the height at column othIdx, else along the width at row othIdx;
		// atFarEdge uses the last row or column, isInvertRow scans from the far end. Returns the
		// distance to the first opaque black pixel minus one, or 0 with none. Example: row 0 with
		// first black at x=3 gives 2.
		int iStart, iEnd;
		int othIdx;
		if (isInvertCol) {
			iEnd = bmp.getHeight() - 1;
		} else {
			iEnd = bmp.getWidth() - 1;
		}
		iStart = 0;
		// The far index uses the other dimension: width-1 for a column, height-1 for a row.
		if (atFarEdge) {
			int w, h;
			if (isInvertCol) {
				h = bmp.getWidth();
				othIdx = h - 1;
			} else {
				w = bmp.getHeight();
				othIdx = w - 1;
			}
		} else {
			othIdx = 0;
		}
		int black = 0xFF000000;
		if (!isInvertRow) {
			for (int i = iStart; i <= iEnd; i++) {
				int c = getPixel(bmp, i, othIdx, isInvertCol);
				if (c == black) {
					return i - iStart - 1;
				}
			}
		} else {
			for (int i = iEnd; i >= iStart; i--) {
				int c = getPixel(bmp, i, othIdx, isInvertCol);
				if (c == black) {
					return iEnd - i - 1;
				}
			}
		}
		return 0;
	}

	// Reports an exit during a long process, sets exiting so later UI work bails out, and finishes
	// the activity.
	public void exit() {
		D.w();
		if (isInLongProgress) {
			BEA.sendDebugEvent("BEFragment.exit() during long progress",
					"progressManager=" + progressManager + ", trace=" + ErrorDescriptor.getTrace());
		}
		exiting = true;
		activity.finish();
	}

	// Always true here; subclasses may keep per-tool state.
	protected boolean getMoreOptionsVisibility(ToolType t) {
		return true;
	}

	// Title of the options action mode; a null type yields 'Unknown'.
	protected String getOptionsTitle(ToolType t) {
		return (t == ToolType.Actions) ? t(R.string.Actions)
				: (t == ToolType.Align) ? t(R.string.Align)
				: (t == ToolType.Browser) ? t(R.string.Open_url)
				: (t == ToolType.Crop) ? t(R.string.Crop)
				: (t == ToolType.Effects) ? getEffectsTitle()
				: (t == ToolType.FillArea) ? t(R.string.Fill_Area)
				: (t == ToolType.EraseArea) ? t(R.string.Erase_Area)
				: (t == ToolType.Flip) ? t(R.string.Flip)
				: (t == ToolType.Frames) ? t(R.string.Frames)
				: (t == ToolType.LayerProperties) ? t(R.string.Layer_properties)
				: (t == ToolType.Pencil) ? t(R.string.Draw)
				: (t == ToolType.Eraser) ? t(R.string.Eraser)
				: (t == ToolType.Resize) ? t(R.string.Resize)
				: (t == ToolType.Rotate) ? t(R.string.Rotate)
				: (t == ToolType.Transform) ? t(R.string.Transform)
				: (t == ToolType.Resize) ? t(R.string.Resize)
				: (t == ToolType.Select) ? t(R.string.Select)
				: (t == ToolType.Shapes) ? t(R.string.Shapes)
				: (t == ToolType.Stickers) ? t(R.string.Stickers)
				: (t == ToolType.Text) ? t(R.string.Text)
				: (t == ToolType.Zoom) ? t(R.string.Zoom)
				: "Unknown";
	}

	protected String getEffectsTitle() {
		return t(R.string.Effects);
	}

	// 68dp square thumbnails.
	public Size getLayerThumbSize() {
		return new Size(DIM.pxFromDp(activity, 68), DIM.pxFromDp(activity, 68));
	}

	// Largest scale fitting w x h into newW x newH with the aspect kept; e.g. 200x100 into 60x48
	// gives min(0.3, 0.48) = 0.3.
	public float fitZoom(int w, int h, int newW, int newH) {
		float zW = (float) newW / w;
		float zH = (float) newH / h;
		return Math.min(zW, zH);
	}

	// e.g. 'Sepia' gives 'effect_sepia_128'.
	public int filterR(String whichEffect) {
		String name = "effect_" + whichEffect.toLowerCase(Locale.US) + "_128";
		int id = app.getDrawableId(name);
		return id;
	}

	// Rebuilds a stored command from its name, comma-separated layer ids and up to 17 blobs,
	// decoding each slot with unser or, for Rect and RectF, from parcel bytes, in
	// saveCommandToAction's order. Unknown names become filter commands with every blob
	// deserialized. Any failure shows a message and returns null.
	protected AbstractCommand getCommandByName(String name, String layerData, byte[][] argvData) {
		D.w("name=" + name);
		List<Integer> layers = readLayers(layerData);

		AbstractCommand cm = null;
		try {
			if (name.equals("autocrop")) {
				cm = new AutocropCommand(getCurTab());
			} else if (name.equals("merge")) {
				cm = new MergeCommand(getCurTab(), layers);
			} else if (name.equals("colors")) {
				Float hue = (Float) unser(argvData[0]);
				Float saturation = (Float) unser(argvData[1]);
				Float brightness = (Float) unser(argvData[2]);
				cm = new ColorsCommand(getCurTab(), hue, saturation, brightness);
			} else if (name.equals("crop")) {
				Rect cropToSize = bytesToRect(argvData[0]);
				Boolean onlyDeleteRest = (Boolean) unser(argvData[1]);
				cm = new CropCommand(getCurTab(), cropToSize, onlyDeleteRest);
			} else if (name.equals("pencil")) {
				ArrayList<SerializablePath> paints = (ArrayList<SerializablePath>) unser(argvData[0]);
				cm = new DrawPathCommand(getCurTab(), paints);
			} else if (name.equals("text")) {
				cm = new DrawTextCommand(getCurTab(), bytesToRect(argvData[0]), (String) unser(argvData[1]),
						(String) unser(argvData[2]), (Integer) unser(argvData[3]), (Float) unser(argvData[4]),
						(Boolean) unser(argvData[5]), (Boolean) unser(argvData[6]), (Boolean) unser(argvData[7]),
						(Boolean) unser(argvData[8]), (Integer) unser(argvData[9]), (Boolean) unser(argvData[10]),
						(Float) unser(argvData[11]), (Boolean) unser(argvData[12]), (Float) unser(argvData[13]),
						(Float) unser(argvData[14]), (Float) unser(argvData[15]), (Integer) unser(argvData[16])
				);

			} else if (name.equals("fill")) {
				Integer startX = (Integer) unser(argvData[0]);
				Integer startY = (Integer) unser(argvData[1]);
				Integer color = (Integer) unser(argvData[2]);
				Float tolerance = (Float) unser(argvData[3]);
				Boolean isEraser = (Boolean) unser(argvData[4]);
				cm = new FillCommand(getCurTab(), layers, startX, startY, color, tolerance, isEraser);
			} else if (name.equals("flip")) {
				Integer axis = (Integer) unser(argvData[0]);
				cm = new FlipCommand(getCurTab(), axis);
			} else if (name.equals("layer_properties")) {
				Integer layer_to = (Integer) unser(argvData[0]);
				Integer layer_from = (Integer) unser(argvData[1]);
				Float alpha = (Float) unser(argvData[2]);
				Integer blend_mode = (Integer) unser(argvData[3]);
				cm = new LayerPropertiesCommand(getCurTab(), layer_to, layer_from, alpha, blend_mode);
			} else if (name.equals("resize")) {
				Rect targetSize = bytesToRect(argvData[0]);
				Boolean nullSize = (Boolean) unser(argvData[1]);
				cm = new ResizeCommand(getCurTab(), targetSize, nullSize);
			} else if (name.equals("rotate")) {
				Rect cropToSize = bytesToRect(argvData[0]);
				Float degrees = (Float) unser(argvData[1]);
				cm = new RotateCommand(getCurTab(), cropToSize, degrees);
			} else if (name.equals("transform")) {
				float[] points = (float[]) unser(argvData[0]);
				cm = new TransformCommand(getCurTab(), new Object[] { points });
			} else if (name.equals("separate")) {
				Rect r = bytesToRect(argvData[0]);
				Boolean isCopy = (Boolean) unser(argvData[1]);
				Boolean useAltApi = (Boolean) unser(argvData[2]);

				cm = new SelectionSeparateCommand(getCurTab(), r, isCopy, useAltApi);
			} else if (name.equals("shape")) {
				Rect cropToSize = bytesToRect(argvData[0]);
				String shapeName = (String) unser(argvData[1]);
				Integer size = (Integer) unser(argvData[2]);
				Integer color = (Integer) unser(argvData[3]);
				Integer fillColor = (Integer) unser(argvData[4]);
				Boolean antialias = (Boolean) unser(argvData[5]);
				Integer alpha = (Integer) unser(argvData[6]);
				cm = new ShapeCommand(getCurTab(), cropToSize, shapeName, size, color, fillColor, antialias, alpha);
			} else if (name.equals("frame")) {
				String frameName = (String) unser(argvData[0]);
				cm = new FramesCommand(getCurTab(), frameName);
			} else if (name.equals("sticker")) {
				String stickerName = (String) unser(argvData[0]);
				RectF rect = bytesToRectF(argvData[1]);
				cm = new StickersCommand(getCurTab(), stickerName, rect);
			} else {
				Object[] argv;

				// default: every argument is deserialized as is
				argv = new Object[argvData.length];
				for (int i = 0; i < argvData.length; i++) {
					argv[i] = unser(argvData[i]);
				}

				cm = new FiltersCommand(getCurTab(), argv);
			}
		} catch (Throwable e) {
			msg("ERROR reading command " + name + ": " + e.getMessage());
			cm = null;
			handleProcessError(e);
		}

		return cm;
	}

	protected abstract Class<?> getSearchActivityClass();

	// Subclasses using splash ads must override; this throws.
	protected String getSplashAdCode() {
		throw new Error("Splash ad code method should be overridden");
	}

	// Index of the first font with that exact name, or -1.
	public int getFontIndex(String fontName) {
		for (int i = 0; i < fontInfos.size(); i++) {
			FontInfo fi = fontInfos.get(i);
			if (fi.name.equals(fontName)) {
				return i;

			}
		}
		return -1;
	}

	// Also false until initialised, so early events are ignored.
	public boolean fragNotInitialisedOrNoNewActionAllowed() {
		return !initialised || noNewActionAllowed();
	}

	@Override
	public int getFragmentLayoutId() {
		return R.layout.main_frag;
	}

	// Full width, thumbnail height.
	protected LinearLayout.LayoutParams getEffectsPresetsContainerLayoutParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				DIM.px(activity, getThumbHeightDp()));
	}

	ApplicationInfo getApplicationInfo() {
		return activity.getApplicationInfo();
	}

	AssetManager getAssets() {
		return activity.getAssets();
	}

	Intent getIntent() {
		return activity != null ? activity.getIntent() : null;
	}

	PackageManager getPackageManager() {
		return activity.getPackageManager();
	}

	public SharedPreferences getSettings() {
		return activity.getSettings();
	}

	@Override
	protected BEDocument getNewTab(TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?>>, BEState>> a,
			String name) {
		// The base-class name argument is ignored.
		return new BEDocument(ct, null, this);
	}

	@Override
	protected TabsAdapter<BEDocument> getNewTabAdapter() {
		// Tapping a tab selects its document; setStandardTitle does nothing, leaving the tab text
		// to updateTitle.
		return new ActionBarTabsAdapter<BEDocument>(tabs, tabsHaveIcons, (TabbedContentBaseActivity) activity, actionBar,
				new Action1<Integer>() {
					@Override
					public void call(Integer cur_idx) {
						selectDocument(tabs.get(cur_idx));
					}
				}, null) {
			@Override
			protected void setStandardTitle(String name) {
				// no title is set
			}
		};
	}

	@Override
	public String getNewTabName() {
		return super.getNewTabName();
	}

	protected CategoryFragment getCategoryFragment(int idx) {
		// idx is a category index; e.g. with 2 extra categories idx -2 is page 0 and idx 0 is page
		// 2.
		return (CategoryFragment) categoryFSPagerAdapter.getItem(filterCategoriesStartId + idx);
	}

	protected TabsView<?> getCurrentPagerEffectsList() {
		// The pager's current position is converted back to a category before lookup.
		int selCatId = effectsListPager.getCurrentItem();
		D.w("selCatId=" + selCatId);
		TabsView<?> effects_list = getPagerEffectsListFromDisplayCatId(selCatId);
		return effects_list;
	}

	protected TabsView<?> getPagerEffectsList(int catId) {
		// Throws Error while the page's fragment or its list does not exist yet.
		CategoryFragment cf = getCategoryFragment(catId);
		if (cf == null)
			throw new Error("invalid state cf=" + cf + " for catId=" + catId);
		if (cf.effects_list == null)
			throw new Error("invalid state cf.effects_list=" + cf.effects_list + " for catId=" + catId + "("
					+ (filterCategoriesStartId + catId) + "), cf=" + cf);
		return cf.effects_list;
	}

	protected TabsView<?> getPagerEffectsListFromDisplayCatId(int selCatId) {
		return getPagerEffectsList(selCatId - filterCategoriesStartId);
	}

	public Filter.FilterCategory[] getExtraFilterCategories() {
		return new Filter.FilterCategory[0];
	}

	// extra categories come first, followed by the standard ones
	public Filter.FilterCategory[] getFilterCategories() {
		// Also stores the extra-category count in filterCategoriesStartId, which every
		// category/page conversion reads.
		Filter.FilterCategory[] categories = Filter.getCategories(activity);
		Filter.FilterCategory[] extraCategories = getExtraFilterCategories();
		filterCategoriesStartId = extraCategories.length;
		Filter.FilterCategory[] allCategories = new Filter.FilterCategory[categories.length + filterCategoriesStartId];
		for (int i = 0; i < extraCategories.length; i++) {
			allCategories[i] = extraCategories[i];
		}
		for (int i = 0; i < categories.length; i++) {
			allCategories[filterCategoriesStartId + i] = categories[i];
		}
		return allCategories;
	}

	protected int getFilterCategoriesStartId() {
		return filterCategoriesStartId;
	}

	// Falls back to 20 when the setting is not an integer.
	public int getMaxHistoryEntries() {
		int max;
		try {
			max = Integer.parseInt(app.settHistoryEntries);
		} catch (NumberFormatException e) {
			max = 20;
		}
		return max;
	}

	// Moves one page and wraps over all pages, then converts back; e.g. 1 extra plus 5 standard,
	// category 4 is page 5, 6 % 6 = 0, giving -1.
	protected int getNextCategoryIndex() {
		int top = filterCategoriesStartId + Filter.getCategories(activity).length;
		int ind = ((selected_filter_cat + filterCategoriesStartId) + 1) % top;
		return ind - filterCategoriesStartId;
	}

	// Builds a diagnostic string: tool and its debug info, document, curAType, extra info,
	// document memory, then per error type the recycle trace, memory stats or free space. Each
	// part is guarded, so a failure while describing appends a short error instead.
	protected String getExceptionInfo(Throwable e, String info, boolean isAlive) {
		StringBuilder sb = new StringBuilder();
		String res;
		try {
			sb.append("[BEFrag]");

			sb.append(" tool=");
			if (!hasCurTab() || getCurTab().currentTool == null)
				sb.append('-');
			else {
				sb.append(
						ErrorDescriptor.unprefix(getCurTab().currentTool.getClass().getName(), packagePrefix));
				String toolInfo = getCurTab().currentTool.getDebugInfo();
				if (toolInfo != null)
					sb.append(":" + toolInfo);
			}
			sb.append(", getCurTab()=" + String.valueOf(getCurTab()));
			sb.append(", curAType=" + curAType);

			if (info != null)
				sb.append(", extra=" + info);

			try {
				sb.append(", docs=(" + _getDocsMemoryInfo() + ")");
			} catch (Throwable e2) {
				ErrorDescriptor.appendShortError(sb, "##docs:", e2);
			}

			if (e != null) {
				String msg = e.getMessage();

				try {
					if (e instanceof NullPointerException) {
						sb.append(", curTab.recycleTrace=("
								+ (getCurTab() != null ? getCurTab().__recycleTrace : "?") + ")");
					}
				} catch (Throwable e2) {
					ErrorDescriptor.appendShortError(sb, "##rec:", e2);
				}

				try {
					if (e instanceof OutOfMemoryError || (msg != null && msg.contains("exceeds the VM limit"))) {
						ActivityManager activityManager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));

						sb.append(", mem=" + AH.getFreeMemoryInfo() + ";" + activityManager.getMemoryClass());
						sb.append(", trimMem=" + (__lastOnTrimMemoryLevels.size() > 0 ? //
								Str.join(",", __lastOnTrimMemoryLevels) : "-"));
						sb.append(", lowMem=" + (__lastOnLowMemoryTime != -1 ? //
								(Num.round((System.nanoTime() - __lastOnLowMemoryTime) / 1E9f, 2) + "s") : "-"));
						sb.append(", trims=" + __memoryTrims + "/" + (__lastMemoryTrimmed != -1 ? //
								(Num.round((System.nanoTime() - __lastMemoryTrimmed) / 1E9f, 2) + "s") : "-"));
						sb.append(", bmps=(" + LogBitmap.getInfos() + ")");
					}
				} catch (Throwable e2) {
					ErrorDescriptor.appendShortError(sb, "##oom:", e2);
				}

				try {
					if (msg != null
							&& (msg.contains("Data recycling could not be completed") //
									|| msg.contains("Insufficient free space left on device") //
									|| msg.contains("open failed: EACCES"))) {
						sb.append(", space[" + BESettings.STORAGE_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_PATH));
						sb.append(", space[" + BESettings.STORAGE_VM_PATH + "]="
								+ AH.getFreeSpaceInfo(BESettings.STORAGE_VM_PATH));
					}
				} catch (Throwable e2) {
					ErrorDescriptor.appendShortError(sb, "##space:", e2);
				}
			}

			res = ErrorDescriptor.getExceptionInfo(e, sb.toString());
		} catch (Throwable e1) {
			ErrorDescriptor.appendShortError(sb, "##", e1);
			res = sb.toString();
		}
		return res;
	}
    // Request code for the frame collections picker; its result is processed as an open intent.
    protected static final int REQUEST_CODE_FRAME = 6;


    // Thumbnails are 60x48dp.
    public int getThumbHeightDp() {
        return 48;
    }

    public int getThumbWidthDp() {
        return 60;
    }


    // Hides panels, every document's views and the layers drawer, e.g. before the browser is
    // shown.
    public void hideAll() {
        hideAllOptions();
        for (BEDocument tab : tabs) {
            tab.setVisibility(View.GONE);
        }
        toggleLayers(false);
    }


    // Hides every panel but restores the bottom bar's visibility, since the bottom bar is one of
    // them; closes the app drawer once initialised.
    protected void hideAllOptions() {
        View vFooter = getBottomBar();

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

        if (initialised)
            activity.fragDrawer.closeDrawer();
    }


    /**
     * Returns the options toolbar of the given tool type
     */
    protected View getToolbarView(ToolType type) {
        // Every ToolType maps to a panel; only a null type returns null.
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

    // Order: exit if not initialised; browser history; interrupting progress; leaving an open mode
    // to handle it; cancelling the open tool; then fitting the canvas, deselecting the layer and
    // finally closing the document, or exiting with none. A back after a long press is not
    // handled.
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

        longPressed = false;
        return false;
    }

    @Override
    public void handleProcessError(Throwable e) {
        handleProcessError(e, null);
    }

    // Unless it is an interruption without extra info, the description from getExceptionInfo is
    // handed to A's calls. Unless exiting, known errors get their message, unknown ones a toast
    // when the root is an IOException or an error dialog otherwise. Progress is interrupted only
    // on the main thread.
    protected void handleProcessError(Throwable e, String extraInfo) {
        // interruptions are only reported when extra info is given
        if (!(e instanceof BEProgressInterruptedError) || extraInfo != null) {
            String info = getExceptionInfo(e, extraInfo, true);
            if (A.isOn() == null)
                A.activityStart(activity);
            A.updateScreenSuffix("exception", "   [error] " + info + " @"
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
            A.sendNonFatalException(info);
        }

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

        if (progressManager.hasSteps() && Looper.myLooper() == Looper.getMainLooper())
            progressManager.interrupt();
    }

    /**
     * Shows a message for known errors
     *
     * @return whether the error was known
     */
    public boolean informIfKnownError(Throwable e) {
        // Known roots: an interruption gives the cancelled toast, out-of-memory the RAM dialog, an
        // IOException the storage dialog.
        Throwable root = F.getRootError(e);
        if (root instanceof BEProgressInterruptedError) {
            msgCancelled();
        } else if (root instanceof OutOfMemoryError) {
            dialogNotEnoughMemory();
        } else if (root instanceof IOException) {
            dialogNotEnoughSpace();
        } else {
            return false;
        }
        return true;
    }

    // new_width's token stands for the whole window.
    protected void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(new_width.getWindowToken(), 0);
    }

    protected void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Capture result imported onto the current document (request 83).
    protected void importFromCamera() {
        if (noNewActionAllowed())
            return;

        logMainMenuSelected("Import_camera");

        takePic(false);
    }

    // A missing picker app gets an explanatory dialog.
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

    // Inflates the browser into body, hidden, and turns its loading progress into a ProgressStep;
    // the URL listener remembers the last page for restores.
    protected void initBrowserView() {
        LayoutInflater.from(activity).inflate(R.layout.browser, body);
        browser = (LinearLayout) findViewById(R.id.browser);
        beBrowser = (BeBrowser) findViewById(R.id.browser_bb);
        browser.setVisibility(View.GONE);

        D.w("app.settLightTheme=" + app.settLightTheme);
        // The browser's action modes follow the app's theme.
        beBrowser.setActionModeCompat(actionModeCompat);

        // forward the browser loading progress to the progress manager
        beBrowser.setEvents(new BeBrowser.Events() {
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
                browser_lastUrl = url;
            }
        });
    }

    // Resets the category tabs' scroll and selects the first category.
    protected void initFilters() {
        // select first category by default
        effects_list_cat.scrollTo(0, 0);
        selectFiltersCategory(0);
    }

    // One item per frame, tagged with its index and thumbnailed at the thumb size, then a
    // Collections item that closes the tool and asks companion apps for a frame, and an Open URL
    // item that opens the browser on an image search in frame mode.
    protected void initFrames() {
        frames_initilised = true;

        int i = -1;
        for (String frame : frames) {
            i++;

            ListItem li = new ListItem(activity);

            frames_holder.addView(li);

            li.setText(frames_names[i]);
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

                actionModeCompat.closeActionMode();

                // start the Open Image activity
                AppChooser.startActivity(activity, apps, pickIntent, resultTo(REQUEST_CODE_FRAME), false, false);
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
                doAction(ToolAction.OpenOptions, ToolType.Browser, null, new Object[]{false, "https://www.google.com/search?tbm=isch&q=" + "frame" + "&tbs=ift:png,isz:l,imgo:1"});
            }
        });
    }

    // Background from the theme's layersBackgroundColor, white when unset; the drawer is one
    // thumbnail wide. Opening it by hand sets userManualLayersShow to true.
    protected void initLayersView() {
        layersContainer.setVisibility(View.GONE);

        int bg = Color.WHITE;
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(
                R.attr.layersBackgroundColor, tv, true))
            bg = tv.data;
        layersView = new TabsView<>(activity, null, false, false, true);
        layersView.setBackgroundColor(bg);

        int w = getLayerThumbSize().width;
        int h = RelativeLayout.LayoutParams.MATCH_PARENT;
        editor_body_drawer.addView(layersView, new RelativeLayout.LayoutParams(w, h));

        editor_layout.setDrawerShadow(R.drawable.layers_shadow, Gravity.RIGHT);
        editor_layout.setDrawerListener(new LayersDrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                toggleLayers(true);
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
        // Only standard categories get tabs here; a tab click selects by category index without
        // populating.
        if (!filters_initilised) {
            filters_initilised = true;

            initExtraFiltersCategories();

            Filter.FilterCategory[] cats = Filter.getCategories(activity);
            for (int i = 0; i < cats.length; i++) {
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

    /**
     * Initiate all supported fonts
     */
    protected void initFontsList() {
        // Three system typefaces first, then each file in assets/fonts named by the text before
        // its first dot, e.g. 'Title.ttf' gives 'Title'.
        if (fontsListInitialised)
            return;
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
        // On failure the flag is reset so the next call retries; with no fonts at all it throws.
        if (!fontsInitialised) {
            try {
                fontsInitialised = true;
                initFontsList();
                fontNamesList = new ArrayList<>(fontInfos.size());
                for (FontInfo fInfo : fontInfos) {
                    fontNamesList.add(fInfo.name);
                }
            } catch (Throwable e) {
                fontsInitialised = false;
                handleProcessError(e);
            }
        }

        if (fontInfos.size() == 0)
            throw new Error("invalid fInfos.size()=" + fontInfos.size());
    }


    public void importImage(String path, boolean new_doc) {
        importImage(path, new_doc, false, null);
    }

    public void importImage(String path, boolean new_doc, boolean original_size, String doc_name) {
        importImage(path, new_doc, original_size, doc_name, null);
    }

    // A missing file stops with a message. new_doc opens a new document named after the file and
    // records it as last opened; otherwise the image becomes a new layer of the current document
    // through the history, with nextCommand run after.
    public void importImage(String path, boolean new_doc, boolean original_size, String doc_name, BEAction nextCommand) {
        if (!new File(path).exists()) {
            msg(t(R.string.File_does_not_exist));
            return;
        }

        if (new_doc) {
            if (doc_name == null) {
                activity.registerLastOpened(path);

                // trim the path
                int l = path.lastIndexOf("/");
                doc_name = path.substring(l + 1);
            }
            // creates new tab
            addDoc(doc_name, path, true);
        } else {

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
        // Refreshes theme flags and requires menu_2, which createMenu fills.
        ct = activity;
        settLightTheme = app.settLightTheme;
        settDarkActionBarTheme = app.settDarkActionBarTheme;

        if (menu_2 == null)
            // something is wrong
            throw new Error("invalid menu=" + menu_2);

        createMenu();
    }

    /**
     * Pooled progress record. Up to 20 released steps are kept for reuse, and the synchronized
     * pool allows acquire and release from any thread.
     */
    // status indicators
    public static class ProgressStep {
        /**
         * Polled by workers; set when ProgressManager removes the step.
         */
        protected volatile boolean cancelled;

        public String label;
        public int maxProgress;
        public int progress;

        private static Pools.SynchronizedPool<ProgressStep> pool = new Pools.SynchronizedPool<>(20);

        /**
         * Reuses a pooled instance when one is free, resetting label, maximum and the cancelled
         * flag.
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
         * Returns the step to the pool; the caller must drop its reference.
         */
        public void recycle() {
            pool.release(this);
        }

        @Override
        public String toString() {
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
        return activity.getSystemService(serviceName);
    }

    public int getThemeAttr(int attrRid) {
        return AH.getCurrentThemeAttrRid(ct, attrRid);
    }

	// Interrupts queued progress and ends any long process.
	protected void interruptCurrentProgress() {
		if (progressManager.hasSteps())
			progressManager.interrupt();
		if (isInLongProgress)
			onEndLongProgress();
	}
	public boolean isInProgress() {
		return progressManager.hasSteps();
	}
	// The effects list doubles as the permanent bottom bar in this base class.
	protected boolean isEffectsBarAlwaysVisible() {
		return true;
	}
	protected boolean isBottomBarAlwaysVisible() {
		return isEffectsBarAlwaysVisible();
	}

	// Like initFrames, but tapping a sticker adds it at once; Collections opens companion sticker
	// apps and Open URL searches images.
	protected void initStickers() {
		stickers_initilised = true;
		int i = -1;
		for (final String sticker : stickers) {
			++i;
            final ListItem view = new ListItem(activity);

            stickers_holder.addView(view);
            view.setText(stickers_names[i]);

			view.setTag(String.valueOf(i));
			view.setIcon(resizedDrawable(app.getResourceDrawable(stickerR(sticker)), pxFromDp(getThumbWidthDp()),
					pxFromDp(getThumbHeightDp()), null));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int sticker_id = Integer.parseInt((String) v.getTag());
					selectSticker(sticker_id);
				}
			});
		}

		ListItem collections = new ListItem(activity);
		stickers_holder.addView(collections);
		collections.setText(t(R.string.Collections));
		collections.setIcon(app.getResourceDrawable(R.drawable.stickers_collections_128));
		collections.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stickers_holder.removeAllViews();
				stickers_initilised = false;
				show_main_toolbars();
				getCurTab().setTool(new MoveTool(getCurTab()));
                actionModeCompat.closeActionMode();
				openStickerCollections();
			}
		});

		ListItem open_url = new ListItem(activity);
		stickers_holder.addView(open_url);
		open_url.setText(t(R.string.Open_url));
		open_url.setIcon(app.getResourceDrawable(R.drawable.ic_search_black_24dp));
		open_url
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stickers_holder.removeAllViews();
						stickers_initilised = false;
						browser_mode = "sticker";
						doAction(ToolAction.OpenOptions, ToolType.Browser, null,
								new Object[] {
								false,
								"https://www.google.com/search?tbm=isch&q=" + "hat|cap"
										+ "&tbs=ift:png,isz:ex,iszw:512,iszh:512,"
										+ "imgo:1", });
					}
				});
	}

	// Descriptors for companion apps offered by AppChooser: a file explorer for get and post
	// content, sticker packs answering GET_BITMAP and frame packs answering GET_FRAME.
	protected void init_integrated_apps() {
        apps = new ArrayList<>();
        this.apps.add(new App("Computer File Explorer", "app_computer", "com.zalvotec.Computer",
                "com.zalvotec.Apps.Computer_Activity", new IFilter[]{
                new IFilter("android.intent.action.GET_CONTENT", "android.intent.category.DEFAULT", "*/*"), new IFilter(
                "android.intent.action.POST_CONTENT", "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Masks Stickers", "app_stickers_masks",
                "com.zalvotec.ImageEditor.stickers.masks", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Scarves Stickers", "app_stickers_scarves",
                "com.zalvotec.ImageEditor.stickers.scarves", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Job Hats Stickers", "app_stickers_job_hats",
                "com.zalvotec.ImageEditor.stickers.jobhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Girl Hats Stickers", "app_stickers_girl_hats",
                "com.zalvotec.ImageEditor.stickers.girlhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Baby Hats Stickers", "app_stickers_baby_hats",
                "com.zalvotec.ImageEditor.stickers.babyhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Boy Hats Stickers", "app_stickers_boy_hats",
                "com.zalvotec.ImageEditor.stickers.boyhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Flowers Frames", "app_frames_flowers",
                "com.zalvotec.ImageEditor.frames.flowers", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_FRAME",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Hearts Frames", "app_frames_hearts",
                "com.zalvotec.ImageEditor.frames.hearts", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_FRAME",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Photo Frames", "app_frames_photo",
                "com.zalvotec.ImageEditor.frames.photo", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_FRAME",
                        "android.intent.category.DEFAULT", "*/*")}));

	}

	/**
	 * Returns the open document whose file path equals the given one, or {@code null} if none.
	 */
	protected BEDocument isFileOpened(String filepath) {
		// Documents without a worker are skipped.
		for (BEDocument document : tabs) {
			if (document != null && document.worker != null && document.filepath != null
					&& document.filepath.equals(filepath))
				return document;
		}
		return null;
	}

	// -----------------------------
	// #section TOOLS
	// -----------------------------

	boolean isPencilTool(ToolType type) {
		return type == ToolType.Pencil || type == ToolType.Eraser;
	}

	boolean isFillAreaTool(ToolType type) {
		return type == ToolType.FillArea || type == ToolType.EraseArea;
	}


	boolean isTransformToolType(ToolType toolType) {
		return toolType == ToolType.Transform || toolType == ToolType.Rotate || toolType == ToolType.Resize
				|| toolType == ToolType.Flip;
	}

	boolean isBrowserMode() {
		return curScreen == Screen.Browser;
	}

	boolean isSelectionToolType(ToolType toolType) {
		return toolType == ToolType.Crop || toolType == ToolType.Select;
	}

	protected MenuItem listenActions(MenuItem item) {
		return listenMainMenuItem(item, "Actions", new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Actions, MenuType.MainMenu);
			}
		});
	}

	protected MenuItem listenAutocrop(MenuItem item) {
		return listenMainMenuItem(item, "Autocrop", new Runnable() {
			@Override
			public void run() {
				actionAutocrop();
			}
		});
	}

	// No action-allowed check, so a busy document can still be closed; safely asks first when
	// unsaved.
	protected MenuItem listenClose(MenuItem item, final boolean safely) {
		return listenMainMenuItem(item, "Close", false, new Runnable() {
			@Override
			public void run() {
				closeWithSafetyIfRequired(safely);
			}
		});
	}

	// Same flow as the Done button.
	protected MenuItem listenDone(MenuItem item) {
		return listenMainMenuItem(item, "Done", new Runnable() {
			@Override
			public void run() {
			    try {
                    final BEDocument doc = getCurTab();
                    if (doc == null)
                        throw new Error("invalid state: getCurTab()=" + doc);
                    saveToGalleryIfChangedAndCloseCurrentDocument();
                } catch (Throwable e) {
                    handleProcessError(e);
                }
			}
		});
	}

	protected MenuItem listenLayerAlign(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Align, MenuType.LayerMenu);
			}
		});
	}

	protected MenuItem listenLayerChangeText(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				if (getCurTab().getSelectedLayer() != null && getCurTab().getSelectedLayer().isTextLayer())
					doAction(ToolAction.OpenOptions, ToolType.Text, MenuType.LayerMenu);
				else
					msg(t(R.string.alert_not_text_layer));
			}
		});
	}

	protected MenuItem listenLayerCopy(MenuItem item) {
		return listenLayerMenuItem(item, "Copy", new Runnable() {
			@Override
			public void run() {
				final BELayer layer = getCurTab().getSelectedLayer();
				copy_layer = layer;
				copy_layer_doc = getCurTab();
				msg(t(R.string.layer_copied_select_paste));
			}
		});
	}

	protected MenuItem listenLayerCrop(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
			}
		});
	}

	// The delete command is started from the document's worker thread.
	protected MenuItem listenLayerDelete(MenuItem item) {
		return listenLayerMenuItem(item, "Delete", new Runnable() {
			@Override
			public void run() {
                getCurTab().runOnWorkerThreadHandled(new BEAction() {
                    @Override
                    public void run(Object[] state) {
                        doc.executeCommand(new LayerDeleteCommand(doc));
                    }
                });
			}
		});
	}

	protected MenuItem listenLayerDuplicate(MenuItem item) {
		return listenLayerMenuItem(item, "Duplicate", new Runnable() {
			@Override
			public void run() {
				try {
					final LayerDuplicateCommand dupCmd = new LayerDuplicateCommand(getCurTab(),
							getCurTab().getSelectedLayer().cloneLayer(true));
					getCurTab().executeCommand(dupCmd, new Runnable() {
						@Override
						public void run() {
							getCurTab().layersHistory.setSelectedLayer(dupCmd.lastExecutionInfo.newLayer);
						}
					});
				} catch (IOException e) {
					handleProcessError(e);
				}
			}
		});
	}

	// Creates a new document from the selected layer.
	protected MenuItem listenLayerDuplicateInNewProject(MenuItem item) {
		return listenLayerMenuItem(item, "Duplicate_in_new_project", new Runnable() {
			@Override
			public void run() {
				createNew(getCurTab().getSelectedLayer());
			}
		});
	}

	/**
	 * Action is disabled while loading or saving ({@link #noNewActionAllowed()}).
	 * 
	 * @see #listenLayerMenuItem(MenuItem, String, boolean, Runnable)
	 */
	protected MenuItem listenLayerMenuItem(MenuItem item, final String eventLabel, final Runnable action) {
		// checkAllow is true, so the action is blocked while busy.
		return listenLayerMenuItem(item, eventLabel, true, action);
	}

	/**
	 * If checkAllow is {@code true}, the action does not run while {@link #noNewActionAllowed()} returns
	 * {@code true}.
	 * 
	 * @see #listenMenuItem(MenuItem, String, String, boolean, Runnable, float)
	 */
	protected MenuItem listenLayerMenuItem(MenuItem item, final String eventLabel, final boolean checkAllow,
			final Runnable action) {
		return listenMenuItem(item, "layer menu", eventLabel, checkAllow, action, .01f);
	}

	protected MenuItem listenMenuItem(MenuItem item, final String eventAction, final String eventLabel,
			final boolean checkAllow, final Runnable action, final float eventSamplingFrequency) {
		// Wraps a click: optional debug report, the action-allowed check when checkAllow is set, a
		// sampled behaviour event, then the action; any throwable goes to handleProcessError.
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// report a click in menu group 2 while the current tab has no layers history
				if (__menuGroupId == 2 && (!hasCurTab() || getCurTab().layersHistory == null)) {
					synchronized (__menuTraces) {
						BEA.sendDebugEvent("missing tab layers-history",
								"getCurTab()=" + getCurTab() + ", getCurTab().layersHistory="
										+ (hasCurTab() ? getCurTab().layersHistory : "?")
										+ ", getCurTab().isRecycled()="
										+ (hasCurTab() ? getCurTab().isRecycled() : "?") + ", docs="
										+ _getDocsMemoryInfo() + ", __menuTraces=" + Str.join(";", __menuTraces));
					}
				}
				try {
					if (!checkAllow || !noNewActionAllowed()) {
						if (eventAction != null)
							BEA.sendBehaviorEvent(eventAction, eventLabel, eventSamplingFrequency);
						action.run();
					}
				} catch (Throwable e) {
					handleProcessError(e);
				}
				// return false so that the default menu handling still runs
				return false;
			}
		});
		return item;
	}

	/**
	 * Action is disabled while loading or saving ({@link #noNewActionAllowed()}).
	 * 
	 * @see #listenMainMenuItem(MenuItem, String, boolean, Runnable)
	 */
	protected MenuItem listenMainMenuItem(MenuItem item, final String eventLabel, final Runnable action) {
		return listenMainMenuItem(item, eventLabel, true, action);
	}

	/**
	 * If checkAllow is {@code true}, the action does not run while {@link #noNewActionAllowed()} returns
	 * {@code true}.
	 * 
	 * @see #listenMenuItem(MenuItem, String, String, boolean, Runnable, float)
	 */
	protected MenuItem listenMainMenuItem(MenuItem item, final String eventLabel, final boolean checkAllow,
			final Runnable action) {
		return listenMenuItem(item, "main menu", eventLabel, checkAllow, action, .01f);
	}

    // Counts visible layers among the multi-selection, or among all layers with none; two or more
    // are needed. A single selected layer is released first, then the history's selected ids are
    // merged.
    protected MenuItem listenMergeAllLayers(MenuItem item) {
		return listenMainMenuItem(item, "Merge_layers", false, new Runnable() {
			@Override
			public void run() {
				// check there are at least two visible layers
				int visibleLayers = 0;
				for (BELayer layer : (getCurTab().getSelectedLayers() != null ? getCurTab().getSelectedLayers()
						: getCurTab().getLayers())) {
					if (layer.isVisible())
						visibleLayers++;
				}

				if (visibleLayers > 1) {
					if (getCurTab().hasSelectedLayer()) {
						getCurTab().selectCanvas(false);
					}
					getCurTab().executeCommand(new MergeCommand(getCurTab(), getCurTab().layersHistory.getSelectedLayerIds()));
				} else {
					msg(t(R.string.alert_merge_no_layers));
				}
			}
		});
	}

	// Merges the selected layer with the one below, e.g. index 2 merges [1, 2]; the bottom layer
	// cannot merge down.
	protected MenuItem listenLayerMergeDown(MenuItem item) {
		return listenLayerMenuItem(item, "Merge_down", new Runnable() {
			@Override
			public void run() {
				final BELayer layer = getCurTab().getSelectedLayer();
				if (getCurTab().getLayers().size() > 1) {
					int i = getCurTab().getLayers().indexOf(layer);

					if (i >= 1) {
						getCurTab().executeCommand(new MergeCommand(getCurTab(), Arrays.asList(new Integer[] { i - 1, i })));
					} else {
						msg(t(R.string.alert_merge_no_layers));
					}
				} else {
					msg(t(R.string.alert_merge_no_layers));
				}
			}
		});
	}

	protected MenuItem listenLayerOrderBF(MenuItem item) {
		return listenLayerMenuItem(item, "Bring_forward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.bringForward));
	}


	protected MenuItem listenLayerOrderBTF(MenuItem item) {
		return listenLayerMenuItem(item, "Bring_to_front",
				_layerOrderChangeAction(LayerDepthCommand.DepthChange.bringToFront));
	}


	protected MenuItem listenLayerOrderSB(MenuItem item) {
		return listenLayerMenuItem(item, "Send_backward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendBackward));
	}

	protected MenuItem listenLayerOrderSTB(MenuItem item) {
		return listenLayerMenuItem(item, "Send_to_back", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendToBack));
	}


	protected MenuItem listenLayerProperties(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.LayerProperties, MenuType.LayerMenu);
			}
		});
	}

	protected MenuItem listenLayerToggleVisibility(MenuItem item) {
		return listenLayerMenuItem(item, "Toggle_visibility", new Runnable() {
			@Override
			public void run() {
				final BELayer layer = getCurTab().getSelectedLayer();
				layer.setVisibility(!layer.isVisible());
				getCurTab().refreshFast();
			}
		});
	}

   

	protected MenuItem listenLayerTransform(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
			}
		});
	}

	protected MenuItem listenQuickSave(MenuItem item) {
		return listenMainMenuItem(item, "Quick_save", new Runnable() {
			@Override
			public void run() {
				quickSave();
			}
		});
	}

	protected MenuItem listenRedo(MenuItem item) {
		return listenMainMenuItem(item, "Redo", new Runnable() {
			@Override
			public void run() {
				getCurTab().redo();
			}
		});
	}

	// Undoes back to the start of history when at least one step can be undone.
	protected MenuItem listenRevert(MenuItem item) {
		return listenMainMenuItem(item, "Revert", false, new Runnable() {
			@Override
			public void run() {
				if (!getCurTab().layersHistory.canUndo(1))
					msg("Nothing to revert");
				else
					getCurTab().undo(getCurTab().layersHistory.getCurrentHistoryPosition());
			}
		});
	}

	protected MenuItem listenSave(MenuItem item) {
		return listenMainMenuItem(item, "Save", new Runnable() {
			@Override
			public void run() {
				showSaveDialog();
			}
		});
	}

	protected MenuItem listenSetWallpaper(MenuItem item) {
		return listenMainMenuItem(item, "Set_Wallpaper", new Runnable() {
			@Override
			public void run() {
				getCurTab().setAsWallpaper();
			}
		});
	}

	protected MenuItem listenShare(MenuItem item) {
		return listenMainMenuItem(item, "Share", new Runnable() {
			@Override
			public void run() {
				getCurTab().share();
			}
		});
	}

	// Records the manual choice so automatic showing respects it.
	protected MenuItem listenShowLayers(MenuItem item) {
		return listenMainMenuItem(item, "Show_layers", new Runnable() {
			@Override
			public void run() {
				toggleLayers(!layersVisible);
				userManualLayersShow = layersVisible;
			}
		});
	}

	protected MenuItem listenUndo(MenuItem item) {
		return listenMainMenuItem(item, "Undo", new Runnable() {
			@Override
			public void run() {
				getCurTab().undo(1);
			}
		});
	}

	protected MenuItem listenWebsite(MenuItem item) {
		return listenMainMenuItem(item, "Website", false, new Runnable() {
			@Override
			public void run() {
				try {
					F.launchUrl(activity, "http://vendor.example/product_info.php?products_id=29");
				} catch (Throwable e) {
					msg(e.getMessage());
				}
			}
		});
	}

	protected MenuItem listenZoom(MenuItem item) {
		return listenMainMenuItem(item, "Zoom", new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Zoom, MenuType.MainMenu);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		mainLayout.invalidate();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		settLightTheme = app.settLightTheme;
		settDarkActionBarTheme = app.settDarkActionBarTheme;

		progressManager = new ProgressManager(activity);

		// reattach the existing documents to the new activity
		for (BEDocument tab : tabs)
			tab.activity = (BEActivity)activity;
	}

	// Refreshes layout, drawer lock and tabs before the mode closes.
	protected void onBeforeCloseActionMode() {
		_updateLayout();
		updateActionBar();
	}

	protected void onBuildSurfaceView(BESurfaceView msv) {}

	// Reopens the tool in prevAType, cleared first so the reopen does not loop, otherwise restores
	// the layers mode when a layer is selected; any pending preview is cancelled.
	protected void onClosedActionMode() {
		_destroyApplyButton();

		if (prevAType != null) {
			ToolType toolReOpen = prevAType;
			prevAType = null;
			D.w("prevAType=" + prevAType);
			doAction(ToolAction.OpenOptions, toolReOpen, null);
		} else
			restartLayersActionModeIfLayerSelected();

		// cancel preview on action end
		if (hasCurTab() && getCurTab().layersHistory != null)
			getCurTab().cancelPreviewCommand();
	}

	protected void onClosedLastTab() {
		exit();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (contextMenuView.getParent().getParent().getParent() == saved_actions) {
			View v = contextMenuView;
			int action_id = (Integer)v.getTag();

			if(item.getItemId() == R.id.saved_action_rename){
				renameActionBtn = (TabButton)v;
				showDialogFragment(DLG_RENAME, "dlg_rename_title", "dlg_rename");
			}
			else if (item.getItemId() == R.id.saved_action_delete) {
				db.delete("actions", "id=" + action_id);
				db.delete(SQLoh.Tbl.commands.toString(), "action_id=" + action_id);
				refresh_saved_actions();
				if (curr_action == action_id)
					select_action(undo_history);
			}
			else if (item.getItemId() == R.id.saved_action_paste) {
				if (copyCommand == null)
					msg(t(R.string.select_copy_command_first));
				else {
					saveCommandToAction(action_id, copyCommand);
					select_action(v);
				}
			}
		} else if (contextMenuView.getParent().getParent().getParent() == actions) {
			View v = contextMenuView;
			AbstractCommand com = (AbstractCommand)v.getTag();

			if (item.getItemId() == R.id.action_run) {
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(com);
					getCurTab().runActions(commands);
				}

			}
			else if (item.getItemId() == R.id.action_delete) {
				db.delete(SQLoh.Tbl.commands.toString(), "id=" + com.id);
				select_action(curr_action_btn);
			}
			// history actions
			else if(item.getItemId() == R.id.history_action_run){
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(com);
					getCurTab().runActions(commands);
				}
			}
			else if (item.getItemId() == R.id.history_action_undo) {
				if (!noNewActionAllowed()) {
					int pos = actions.indexOfTab(v) + 1;
					getCurTab().undo(pos);
				}
			}
			else if (item.getItemId() == R.id.history_action_copy) {
				copyCommand = com;
				msg(t(R.string.command_copied));
			}
			else if (item.getItemId() == R.id.action_copy) {
				copyCommand = com;
				msg(t(R.string.command_copied));
			}
		} else
			msg("Context select error: parent not found");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_loadSettings();

		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Process-wide: every uncaught exception is reported with the UNCAUGHT tag before the
		// previous handler runs.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					handleProcessError(ex, "UNCAUGHT");
				} catch (Throwable e) {
					e.printStackTrace();
				}

				if (mDefaultHandler != null)
					mDefaultHandler.uncaughtException(thread, ex);
			}
		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuView = v;
		MenuInflater inflater = activity.getMenuInflater();
		if (v.getParent().getParent().getParent() == actions) {
			ListItem t = (ListItem)v;
			if (curr_action_btn != undo_history)
				inflater.inflate(R.menu.actions_context, menu);
			else
				inflater.inflate(R.menu.history_context, menu);
			menu.setHeaderTitle(t.getText());
		} else if (v.getParent().getParent().getParent() == saved_actions) {
			ListItem t = (ListItem)v;
			inflater.inflate(R.menu.saved_actions_context, menu);
			menu.setHeaderTitle(t.getText());
		} else {
			menu.setHeaderTitle("Unknown context");
			setContextListener(menu.add(0, 0, 0, "Parent not found"));
		}
	}

	// Builds DLG_INFO and DLG_RENAME and delegates 1001 to 1003 to AppChooser; an unknown id
	// throws IllegalArgumentException.
	protected Dialog onCreateDialog(int id) {
		try {
			switch (id) {
				case DLG_INFO: {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

					View info = LayoutInflater.from(activity).inflate(R.layout.dlg_info, null);

					TextView text = (TextView)info.findViewById(R.id.info_text);
					text.setText(dlg_info_message);
					dlg_info_message = "";

					alertDialogBuilder.setTitle(dlg_info_title);
					alertDialogBuilder.setView(info);
					alertDialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					progress_dialog = alertDialogBuilder.create();
					return progress_dialog;
				}
				case DLG_RENAME: {
					if(renameActionBtn == null) return null;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

					View info = LayoutInflater.from(activity).inflate(R.layout.dlg_rename, null);
					 final EditText renametext = (EditText) info.findViewById(R.id.file_name);
					renametext.setText(renameActionBtn.getText());

					alertDialogBuilder.setTitle(R.string.dlg_action_rename);
					alertDialogBuilder.setView(info);
					alertDialogBuilder.setPositiveButton(R.string.button_text_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Renames the action row whose id is the button's tag, then
									// the button.
									String action_id = String.valueOf((Integer) renameActionBtn.getTag());
									String newName = renametext.getText().toString();
									ContentValues vals = new ContentValues();
									vals.put("name", newName);
									db.update("actions", action_id, vals);
									renameActionBtn.setText(newName);
								}
							}).setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					return alertDialogBuilder.create();
				}
				case 1001:
					return AppChooser.getOpenWithDialog(activity);
				case 1002:
					return AppChooser.getInstallExtentionDialog(activity);
				case 1003:
					return AppChooser.getExtentionsListDialog(activity);
			}
		} catch (Throwable e1) {
			handleProcessError(e1);
			return null;
		}
		throw new IllegalArgumentException(
				"a strange error will be raised anyway, but reason is dialog id not found: id=" + id);
	}

	// For a new project the document is added unselected and made current before loading;
	// otherwise the image becomes a layer of the current document. Success closes the browser and
	// shows the document; failure shows the info dialog and restores the previous document. One
	// load at a time.
	protected void loadLayerFromUrl(String url, boolean newProject) {
		D.w("browserLoadingFile=" + browserLoadingFile);
		D.w("newProject=" + newProject);
		D.w("noNewActionAllowed()=" + noNewActionAllowed());
		if (newProject || !noNewActionAllowed()) {
			if (browserLoadingFile) {
				msg("File is stil opening. Please wait");
			} else {
				String filename = t(R.string.Untitled);

				int pos = filename.lastIndexOf("/");
				if (pos > -1)
					filename = filename.substring(pos + 1);
				final BEDocument lastActiveDoc = getCurTab();

				if (newProject) {
					setCurTab(addDoc(filename, null, false));
					getCurTab().resetTool();

				}

				browserLoadingFile = true;
				D.w("calling addLayerFromFileAsync=" + url);
				getCurTab().addLayerFromFile(url, newProject, browser_mode.equals("frame"), filename, new BEAction() {
					@Override
					public void run(Object[] params) {
						browserLoadingFile = false;
						boolean success = (Boolean)params[0];
						D.w("success=" + success);
						if (success) {
							doAction(ToolAction.CloseOptionsCancel, ToolType.Browser, null);
							show_main_toolbars();
							showDoc(true);
							getCurTab().resetTool();
							browser_mode = "";
						} else {
							dlg_info_title = t(R.string.Attention);
							dlg_info_message = t(R.string.alert_browser_invalid_address) + "\n\n"
									+ t(R.string.alert_browser_help_google);
							showDialogFragment(DLG_INFO, "dlg info title", "dlg info");
							setCurTab(lastActiveDoc);

						}

					}
				});

			}

		}
	}

	// Sampled behaviour events, one per menu kind.
	protected void logLayerMenuSelected(String item) {
		BEA.sendBehaviorEvent("layer menu", item, 0.01f);
	}

	protected void logMainMenuSelected(String item) {
		BEA.sendBehaviorEvent("main menu", item, 0.01f);
	}

	public void logOptionsMenuSelected(String item) {
		BEA.sendBehaviorEvent("options menu", item, 0.01f);
	}

	public void msg(final String message) {
		msg(message, false);
	}

	// Posted to the UI thread; instant reuses the last toast instead of queueing a new one.
	public void msg(final String message, final boolean instant) {
		D.w("message=" + message);
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (instant && lastMsg != null) {
						if (lastMsg != null) {
							lastMsg.setText(message);
							lastMsg.show();
						}
					} else {
						lastMsg = Toast.makeText(activity, message, Toast.LENGTH_LONG);
						lastMsg.show();
					}
				}
			});
	}

	public void msgCancelled() {
		msg("Operation cancelled", true);
	}

	// True, with an explanation, when there is no document, no worker, an uninitialised document,
	// or a running long process; the first three also send debug events.
	public boolean noNewActionAllowed() {
		Boolean error = false;
		BEDocument doc = getCurTab();
		if (doc == null) {
			msg(t(R.string.no_image_opened));
			error = true;
			BEA.sendDebugEvent("BEFragment.noNewActionAllowed() no current tab", "trace="
					+ ErrorDescriptor.getTrace());
		} else if (doc.worker == null) {
			msg(t(R.string.no_image_thread));
			error = true;
			BEA.sendDebugEvent("BEFragment.noNewActionAllowed() no worker", "trace="
					+ ErrorDescriptor.getTrace() + ", __recycleTrace=" + getCurTab().__recycleTrace);
		} else if (!doc.initialized) {
			msg(t(R.string.doc_not_initialized));
			error = true;
			BEA.sendDebugEvent("BEFragment.noNewActionAllowed() tab not initialized", "trace="
					+ ErrorDescriptor.getTrace() + ", __recycleTrace=" + getCurTab().__recycleTrace);
		} else if (isInLongProgress) {
			// a long process is still running
			error = true;
			msg(t(R.string.long_process_running));
		}
		if (error)
			D.printCallers();
		return error;
	}

	// Serializable is preferred to Parcelable; any other type gives null after a message.
	public byte[] objectToBytes(Object data) throws IOException {
		byte[] ser = null;
		if (Serializable.class.isInstance(data))
			ser = ser(data);
		else if (Parcelable.class.isInstance(data))
			ser = parcelableToBytes((Parcelable)data);
		else
			msg("ERROR: Argument must be Serializable or Parcelable, but it is " + data.getClass().getName());
		return ser;
	}

	// Runs as layers arrive: shows the layers drawer when warranted, sets a pending wallpaper,
	// then runs the one-shot startAction or restores the layers mode.
	public void onAddLayer(BELayer bLayer) {
		if (bLayer == null || !hasCurTab() || getCurTab().worker == null)
			return;
		showLayersBarsIfNecesary();

		if (autorun_set_wallpaper) {
			autorun_set_wallpaper = false;
			getCurTab().setAsWallpaper();
		}

		if (startAction != null) {
			startAction.run();
			startAction = null;
		} else
			restartLayersActionModeIfLayerSelected();

		updateTitle();
	}

	// Redraw run after a numpad edit: none, fast or full.
	public enum RefreshType {
		NONE, FAST, FULL
	}

	// Bundles an edit field with its redraw and optional listener for the numpad popup.
	public class EditTextParams {
		EditText et;
		RefreshType refreshType;
		OnEditTextChangedListener onEditTextChangedListener;

		public EditTextParams(EditText et,
				RefreshType rt,
				OnEditTextChangedListener onEditTextChangedListener) {

			this.et = et;
			refreshType = rt;
			this.onEditTextChangedListener = onEditTextChangedListener;
		}
	}

	@Override
	public void onDestroy() { 
		exiting = true;
		try {

			if (beBrowser != null)
				beBrowser.recycle();

			// Deletes from the end a fixed number of times captured up front, so indexes stay
			// valid as the list shrinks.
			for (int i = 0, n = tabs.size(); i < n; i++) {
				BEDocument doc = tabs.get(tabs.size() - 1);
				deleteDoc(doc);
			}

			if (db != null)
				db.close();

			unbindDrawables(findViewById(R.id.mainLayout));

			InAppBillingHelper.dispose();

			BESettings.clearVM();

			_unsetListeners();

			statusFader = null;
			statusProgressFader = null;
			statusTextFader = null;
			lastMsg = null;

			// reset default crash handler
			Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
			mDefaultHandler = null;

			System.gc();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {

		// Action modes and lists are dropped with the activity.
		activity = null;

		optionsAM = null;
		layersAM = null;

		actions.removeAllTabs();
		layersView.removeAllTabs();
		saved_actions.removeAllTabs();

		super.onDetach();
	}

	@Override
	public void onDrawerItemSelected(int itemId) {
		if (itemId == R.id.action_drawer_browser) {
			Intent searchActivity = new Intent(this.activity, getSearchActivityClass());
			searchActivity.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
			this.activity.startActivityForResult(searchActivity, 258);
			return;
		} else if (itemId == R.id.action_drawer_open) {
			try {
				showImageOpenActivityChooser(this.activity);
			} catch (ActivityNotFoundException e) {
				this.dialog("No apps found to open image, please install some image apps first.", "No open apps found");
			}
			return;
		} else if (itemId == R.id.action_drawer_just_draw) {
			DisplayMetrics metrics = AH.getDefaultDisplayMetrics(this.activity);
			this.createNewJustDraw(metrics.widthPixels,
					metrics.heightPixels,
					DEFAULT_NEW_BACKGROUND_COLOR);
			return;
		} else if (itemId == R.id.action_drawer_new) {
			showNewImageDialog(this.activity, new Runnable3<Integer, Integer, Integer>() {
				
				@Override
				public void run(Integer width, Integer height, Integer color) {
					createNew(width, height, color, null);
				}
			});
			return;
		} else if (itemId == R.id.action_drawer_camera) {
			try {
				showImageCaptureActivity(this.activity, true);
			} catch (ActivityNotFoundException e) {
				this.activity.toast(R.string.no_camera_app);
			} catch (Throwable e) {
				handleProcessError(e);
			}
			
			return;
		} else if (itemId == R.id.action_drawer_stickers) {
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
			doAction(ToolAction.OpenOptions, ToolType.Stickers, null);
			return;
		} else if (itemId == R.id.action_drawer_stickers_collections) {
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
			openStickerCollections();
			return;
		} else if (itemId == R.id.action_drawer_frames) {
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
			doAction(ToolAction.OpenOptions, ToolType.Frames, null);
			return;
		} else if (itemId == R.id.action_drawer_wallpaper) {
			if (hasCurTab()) {

				BEDocument doc = getCurTab();

				doc.setAsWallpaper();
			}
			return;
		}
		
		if (itemId == R.id.action_drawer_open) {
			
			try {
				showImageOpenActivityChooser(this.activity);
			} catch (ActivityNotFoundException e) {
				this.dialog("No apps found to open image, please install some image apps first.", "No open apps found");
			}

		} else if (itemId == R.id.action_drawer_wallpaper) {

			autorun_set_wallpaper = true;

			showImageOpenActivityChooser(this.activity);

		} else if (itemId == R.id.action_drawer_camera) {

			takePic(true);

		} else if (itemId == R.id.action_drawer_just_draw) {

			reset("new");
			createNewJustDraw();

		} else if (itemId == R.id.action_drawer_new) {

			reset("new");
			showNewImageDialog(this.activity, new Runnable3<Integer, Integer, Integer>() {
				
				@Override
				public void run(Integer width, Integer height, Integer color) {
					createNew(width, height, color, null);
				}
			});

		} else if (itemId == R.id.action_drawer_browser) {
			
			doAction(ToolAction.OpenOptions, ToolType.Browser, null,
					new Object[] { true, null });
			
		} else if (itemId == R.id.action_drawer_easy_version) {
			
			try {
				
				AMH.PlayCampaignParameters pcp = new AMH.PlayCampaignParameters(
						activity,
						"Drawer Button");
				
				AMH.launchMarketUrl(
						this.activity,
						"com.zalvotec.PhotoEditor",
						pcp);
				
			} catch (Throwable e) {
				Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			
		} else if (itemId == R.id.action_drawer_donate) {
			try {

				F.launchUrl(this.activity,
						"http://shop.example/product_info.php?products_id=29");

			} catch (Throwable e) {
				Toast.makeText(ct, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else if (itemId == R.id.action_drawer_no_ads) {
			
			_updateAdLayout();
			
			((BEDrawerFragment) ((BEActivity) this.activity).fragDrawer)._toggleNoAdsButton(InAppBillingHelper.knownPurchasedNoAds() ? false : true);
		} else if (itemId == R.id.actionSettings) {
			
			this.activity.openSettings();
			
		} else if (itemId == R.id.more_apps) { // open more apps
			
			this.activity.openMoreApps();
			
		} else if (itemId == R.id.rating_stars_container) {
			
			DialogFeedbackFragment.show(this.activity);
			
		}
	}

	// For an effects property field: parses the number, restoring the default on bad input, and
	// moves the matching slider. GEOM_PERC maps back through the inverse geometric mix, PERC
	// scales percent to the slider range, others offset by the minimum with 0..360 angles wrapped.
	// Example: PERC 25 on a 200 slider gives 50.
	void onEditTextChanged(View view) {
		D.w("view=" + view);
		try {
			EditText et = (EditText) view;
			if (curAType == ToolType.Effects) {
				if (chosen_details_filter_id == -1) {
					msg(t(
							R.string.alert_select_desired_effect));
				} else {
					FilterOptionData d = (FilterOptionData) et.getTag();

					Filter f = allFilters.get(chosen_details_filter_id);
					if (f == null) {
						BEA.sendDebugEvent(
								"BEFragment.onEditTextChanged() null filter",
								"chosen_filter_id="
										+ chosen_details_filter_id + ", filter="
										+ f);
					}

					FilterProperty p = f.properties[d.id];

					double val;

					try {
						val = Float.parseFloat(et.getText().toString());
					} catch (NumberFormatException nfe1) {
						// replace with default and consume
						et.setText(d.defaultEditValue);
						val = Float.parseFloat(d.defaultEditValue);
					}

					double seekVal;

					if (p.type == FilterProperty.Type.GEOM_PERC) {
						// get seekbar percent
						double percVal = F.gunmix(p.min, p.max,
								val / 100);
						seekVal = F.mix(0, d.seek.getMax(), percVal);
					} else if (p.type == FilterProperty.Type.PERC) {
						// get seekbar value
						seekVal = F.mix(0, d.seek.getMax(), val / 100);
					} else {
						int pMin = (int) p.min;
						if (p.type == FilterProperty.Type.ANGLE) {
							if (pMin == 0 && p.max == 360) {
								// e.g. -30 gives 330 and 400 gives 40.
								val = ((val % 360.0) + 360.0) % 360.0;
							}
						}
						seekVal = val - pMin;
					}

					d.seek.setProgress((int) seekVal);

					applyEffects();
				}
			}
		} catch (Throwable e) {
			handleProcessError(e);
		}
	}

	void onEditTextChanged(EditTextParams etp) {
		// A custom listener replaces the effects handling and picks the redraw.
		if (etp.onEditTextChangedListener != null) {
			etp.onEditTextChangedListener.onTextChanged();

			if (etp.refreshType == RefreshType.FAST) {
				getCurTab().refreshFast();
			}

			if (etp.refreshType == RefreshType.FULL) {
				getCurTab().refreshFull();
			}
		} else {
			onEditTextChanged(etp.et);
		}
	}

	public void onEndLongProgress() {
		isInLongProgress = false;
	}

	@Override
	public void onInitFinished() {
		super.onInitFinished();
		if (postponedActivityResultData != null) {
			// MUST be opened after internal init is finished and before intent
			// processing
			_processActivityResult(postponedActivityResultData.requestCode,
					postponedActivityResultData.resultCode,
					postponedActivityResultData.data);
			postponedActivityResultData = null;

		} else
			_processIntent(this.getIntent());

		updateActionBar();

		if (hasCurTab() && (curAType == null || curAType == ToolType.Effects)) {
			setChosenFilter(chosen_details_filter_id);// refresh effect list
		}
	}

	// Long back goes forward in the browser when possible, else asks to exit; longPressed leaves
	// the following release unhandled.
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			longPressed = true;

			if (isBrowserMode() && beBrowser.canGoForward()) {
				beBrowser.goForward();
				return true;
			}

			safelyExit();
			break;
		}
		return handled;
	}

	// Back is forwarded to handleBackPressed.
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			handled = handleBackPressed();
			break;
		}

		return handled;
	}

	public void onNewIntent(Intent intent) {
		_processIntent(intent);
	}

	// SeekBar

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			boolean fromUser) {
		if (fragNotInitialisedOrNoNewActionAllowed()) {
			return;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		RatingBar stars = (RatingBar) this.findViewById(R.id.rating_stars);
		if (stars != null)
			stars.setRating(AH.getSettings(activity).getInt("store_user_rating", 0));
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

	}

	@Override
	public void onStart() {
		super.onStart();
		if (hasCurTab())
			getCurTab().refreshFast();
	}
	
	public void onStartLongProgress() {
		D.printCallers();
		isInLongProgress = true;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (noNewActionAllowed()) {
			return;
		}
	}

	// Unforced by default, which always counts as a selection change.
	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean force) {
		onTabOrDocumentLayerStateOrSelectionChanged(force, null);
	}

	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean force,
			final BELayer selectedLayer) {

		// True for unforced calls and for forced ones whose layer differs from the last forced
		// one; computed before posting. On the UI thread the effect cache is cleared and the
		// category reloaded when needed.
		final boolean selectedLayerChanged = !force
				|| previousSelectedLayer != selectedLayer;// must be computed
															// outside runnable
		if (force)
			previousSelectedLayer = selectedLayer;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// always close
				cleanupEffectTool();

				boolean refreshEffects = selected_filter_cat >= 0
						&& hasCurTab() && selectedLayerChanged;

				if (refreshEffects)
					selectFiltersCategory(selected_filter_cat);
			}
		});
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
	}

	// With no selection but one layer, that layer is selected automatically.
	protected void openErase() {
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.Eraser,
					MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(
						getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.Eraser,
						MenuType.LayerMenu);
			} else
				msg(t(
						R.string.alert_select_layer_to_erase));
		}
	}

	protected void openEraseArea() {

		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.EraseArea,
					MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(
						getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.EraseArea,
						MenuType.LayerMenu);
			} else
				msg(t(
						R.string.alert_select_layer_to_fill));
		}
	}

	protected void openFillArea() {

		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.FillArea,
					MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(
						getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.FillArea,
						MenuType.LayerMenu);
			} else
				msg(t(
						R.string.alert_select_layer_to_fill));

		}
	}

	// Request 257: the result is imported into the current document.
	protected void openSearchImages() {
		if (noNewActionAllowed()) {
			return;
		}

		logMainMenuSelected("Search");

		Intent searchActivity = new Intent(this.activity,
				getSearchActivityClass());
		searchActivity.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
		this.activity.startActivityForResult(searchActivity,
				257);

	}

	// Request 5: the result is processed as an open intent.
	protected void openStickerCollections() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction("imageeditor.intent.action.GET_BITMAP");

		AppChooser.startActivity(this.activity, apps, i, resultTo(5), false, false);
	}

	// Clipboard text may list paths separated by '|'; each existing file is imported as a layer.
	// Returns true whenever text was present.
	protected boolean paste() {
		// Gets a handle to the clipboard service.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		if (clipboard.hasText()) {
			String txt = clipboard.getText().toString();
			String[] files;
			if (txt.indexOf("|") > -1) {
				files = txt.split("[|]");
			} else {
				files = new String[] { txt };
			}

			for (String file : files) {
				if (file.length() > 0 && new File(file).isFile()) {
					importImage(file, false);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public byte[] parcelableToBytes(Parcelable p) throws IOException {
		// The parcel is recycled after marshalling, so only the bytes leave.
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);

		byte[] bytes = parcel.marshall();

		parcel.recycle();
		return bytes;
	}

	// Negative ids are tool categories, others filter categories.
	protected void populateCategory(int cat_id, boolean resetScroll) {
		D.w("categoryId=" + cat_id);

		if (cat_id < 0) {
			populateCategoryToolsButtons(cat_id, resetScroll);
		} else {
			populateCategoryFiltersButtons(cat_id);
		}
	}

    // Adds a thumbnail for each filter of the category not hidden as advanced or slow; tabId
    // counts only included filters, so filters 3 and 7 get tabs 0 and 1. Each button toggles its
    // filter, and thumbnails use default preset parameters.
    public void populateCategoryFiltersButtons(int categoryId) {
        D.w("categoryId=" + categoryId);
        int tabId = 0;
        for(int filterId = 0; filterId < allFilters.size(); filterId++) {
            final Filter l_f = allFilters.get(filterId);
            final int l_tabId = tabId;
            final int l_filterId = filterId;
            boolean include = l_f.category == categoryId
                    && !(l_f.advanced && app.settHideAdvancedEffects)
                    && !(l_f.speed == Filter.SPEED_SLOW && app.settHideSlowEffects)
                    ;

            if(include) {
                ++tabId;
                final ThumbPreview btn = _getThumbView(l_f, l_f.getTitle(), false);
                if(l_f.type == Filter.TYPE_FITALL)
                    btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_fit_dark));
                else if(l_f.type == Filter.TYPE_NOZOOM)
                    btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_100_dark));

                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(!noNewActionAllowed()) {
                            if(btn.isSelected())
                                closeFilterPresetsList();
                            else
                                selectFilter(l_filterId, l_tabId);
                        }
                    }
                });
                TabsView<?> p = getPagerEffectsList(categoryId);
                p.addTab(btn);
                if(l_filterId == selected_filter_id)
                    p.selectTab(l_tabId, false);
                _filterQueueThumbPreview(btn, l_f.getDefaultPresetParams(), false);
            }
        }
    }


    // -2 lists insertion tools, -1 layer tools; items are added once the category fragment has its
    // views.
    protected void populateCategoryToolsButtons(final int categoryId, boolean load_external_tools) {
        effectsListPager.setVisibility(View.VISIBLE);
        toolbar_holder.setVisibility(View.GONE);

        if(load_external_tools) {
            final CategoryFragment cf = getCategoryFragment(categoryId);
            cf.runWhenInitialised(new Runnable() {
                public void run() {
                    TabsView<?> p = cf.effects_list;

                    // -2: insert/popups category, -1: layer tools category
                    if(categoryId == -2) {
                        _createEffectsListItem(p, t(R.string.Stickers), R.drawable.ic_favorite_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Stickers, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Frames), R.drawable.ic_filter_frames_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Frames, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Text), R.drawable.text_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Text, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Search), R.drawable.ic_search_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openSearchImages();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Gallery), R.drawable.ic_photo_library_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                importFromGallery();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Shapes), R.drawable.ic_shapes_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Shapes, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Camera), R.drawable.ic_camera_alt_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                importFromCamera();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Web), R.drawable.ic_web_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Browser, MenuType.MainMenu, new Object[]{false, null});
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Paste), R.drawable.ic_content_paste_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionPasteLayer();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Empty_layer), R.drawable.ic_photo_add_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionNewLayer();
                            }
                        });

                    } else if(categoryId == -1) {
                        _createEffectsListItem(p, t(R.string.Transform), R.drawable.transform_rotate_and_scale_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Crop), R.drawable.ic_crop_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Select), R.drawable.ic_photo_size_select_large_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Select, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Fill_Area), R.drawable.ic_format_color_fill_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openFillArea();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Draw), R.drawable.ic_edit_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Pencil, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Eraser), R.drawable.ic_eraser_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openErase();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Erase_Area), R.drawable.ic_content_cut_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openEraseArea();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Autocrop), R.drawable.ic_autocrop_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionAutocrop();
                            }
                        });
                    }
                }
            });
        }
    }


    public void populateDisplayedCategory(int displayedCategoryId) {
        D.w("categoryDisplayedId=" + displayedCategoryId);

        // Converts the page position to a category index.
        int categoryDbId = displayedCategoryId - filterCategoriesStartId;
        boolean keepSelection = true;
        populateCategory(categoryDbId, keepSelection);
    }

    protected void positionToolbar(ToolbarMenu toolbar) {
        // Leaves 20dp above the toolbar.
        toolbar.setPadding(0, DIM.px(ct, 20), 0, 0);
    }

    public static interface OnEditTextChangedListener {
        void onTextChanged();
    }

    public void prepareEditText(EditText et) {
        prepareEditText(et, null, null);
    }

    public void prepareEditText(EditText et, final RefreshType refreshNeeded, final OnEditTextChangedListener vcl) {
        hideKeyboard(et);
        final EditTextParams etp = new EditTextParams(et, refreshNeeded, vcl);

        // Touches never open the keyboard: they select the text and show the numpad, at most once
        // per second.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // show the numpad at most once per second
                if(System.nanoTime() - lastTimeShownNumpad > MH.nanoSec(1)) {
                    EditText et = (EditText) v;

                    lastTimeShownNumpad = System.nanoTime();

                    AH.requestFocusWithoutKeyboard(activity, v);

                    et.selectAll();
                    new NumpadPopupWindow(ct, null, app.settThemeResid, false, BEFragment.this).show(etp);

                }

                return true;
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                D.w();
                // Runs only before initialisation and when focus changes are not suppressed;
                // losing focus applies the edit.
                if(initialised || ignoreFocusChanges) return;
                EditText et = (EditText) v;

                if(v.isFocused()) {
                    et.selectAll();
                    hideKeyboard(v);
                } else onEditTextChanged(etp);
            }
        });
    }


    // Mirrors progress into the field: GEOM_PERC via the geometric mix times 100, PERC as percent
    // of max, others as min plus value. Example: PERC 50 of 200 shows '25'. Instant filters
    // reapply while dragging; all reapply on release.
    public void prepareFilterSeek(final SeekBar seekBar, final int propId, final EditText editText) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                if(!(initialised && fromUser)) return;
                if(noNewActionAllowed()) return;

                if(chosen_details_filter_id == -1) return;

                try {
                    Filter f = allFilters.get(chosen_details_filter_id);
                    FilterProperty fp = f.properties[propId];

                    final String text;
                    if (fp.type == FilterProperty.Type.GEOM_PERC) {
                        float perc = value / (float) sb.getMax();
                        text = "" + Math.round(F.gmix(fp.min, fp.max, perc) * 100.0);
                    } else if (fp.type == FilterProperty.Type.PERC)
                        text = "" + Math.round(100f * (value / (float) sb.getMax()));
                    else text = "" + ((int) fp.min + value);
                    editText.setText(text);

                    // instant filters are applied live while dragging
                    if(f.speed == Filter.SPEED_INSTANT)
                        applyEffects();
                } catch (ArrayIndexOutOfBoundsException ex) {
                    handleProcessError(ex, "selected_filter:" + chosen_details_filter_id + ",seekBar.getId():" + sb.getId() + ",propId=" + propId);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                hideKeyboard();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(noNewActionAllowed())
                    return;

                if(chosen_details_filter_id == -1) {
                    msg(t(R.string.alert_select_desired_effect));
                    return;
                }

                // Effects are applied once on release. Only SPEED_INSTANT filters also apply during the
                // drag.
                applyEffects();
            }
        });
    }

    // Previews alignment, telling the user when nothing moved.
    public void previewAlign() {
        if(noNewActionAllowed()) return;

        final AlignCommand cmd = new AlignCommand(getCurTab(), toolAlign.horizontalAlign, toolAlign.verticalAlign);
        getCurTab().previewCommand(cmd, new Runnable() {
            @Override
            public void run() {
                if(!cmd.lastExecutionResults.moved)
                    msg(t(R.string.already_aligned));
                getCurTab().refreshFull();
            }
        });
    }

    // Row packing: a layer passing the right edge wraps to x=0 one row down, the row height being
    // the tallest item so far. Example: width 1000, x 800, layer 300 wide wraps. With an atlas
    // pattern it fills $name, $w, $h, $x, $y and $9patchinfo, excluding a 9-patch's 1px border.
    // Then continues with the next item.
    protected void processNewCollageLayer() {
        BELayer layer = clgLayer;

        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());

        if(clgX + layer.getWidth() > clgW) {
            clgX = 0;
            clgY += clgLineH;
        }
        layer.setX(clgX);
        layer.setY(clgY);
        clgX += layer.getWidth();
        clgLineH = Math.max(clgLineH, layer.getHeight());

        // Append to clgAtlas for atlas txt
        if(clgAtlasPatternEntry != null) {
            BufferedImage bmp = layer.getBitmap();
            int lW = layer.getWidth();
            int lH = layer.getHeight();
            int X = layer.getX();
            int Y = layer.getY();

            int plL = getPadInfo(bmp, false, false, false);
            int plR = getPadInfo(bmp, false, false, true);
            int plT = getPadInfo(bmp, false, true, false);
            int plB = getPadInfo(bmp, false, true, true);
            int flL = getPadInfo(bmp, true, false, false);
            int flR = getPadInfo(bmp, true, false, true);
            int flT = getPadInfo(bmp, true, true, false);
            int flB = getPadInfo(bmp, true, true, true);

            String _9pinfo = "";

            if(layer.is9patch) {
                _9pinfo = clgAtlasPatternEntry9P.replace("$sl", String.valueOf(plL)).replace("$sr", String.valueOf(plR)).replace("$st", String.valueOf(plT)).replace("$sb", String.valueOf(plB)).replace("$pl", String.valueOf(flL)).replace("$pr", String.valueOf(flR)).replace("$pt", String.valueOf(flT)).replace("$pb", String.valueOf(flB));
                X++;
                Y++;
                lW -= 2;
                lH -= 2;
            }

            String e = clgAtlasPatternEntry.replace("$name", String.valueOf(layer.getName())).replace("$w", String.valueOf(lW)).replace("$h", String.valueOf(lH)).replace("$x", String.valueOf(X)).replace("$y", String.valueOf(Y)).replace("$9patchinfo", _9pinfo);

            clgAtlasEntries.add(e);
        }

        addNextImageToCollage();
    }

    // Items fitting at scale 1 are placed directly. Otherwise: strip the 9-patch border, scale by
    // clgImagesSize, shrink to half the canvas, resize, re-add the border and redraw guide lines
    // from measured pads. Commands run through the history; runActions then triggers placement.
    protected void processNewCollageLayerResize() throws IOException {
        final BELayer layer = clgLayer;
        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());
        int w = layer.getWidth();
        int h = layer.getHeight();
        if (clgImagesSize == 1.0F && w <= clgW && h <= clgH)
            processNewCollageLayer();
        else {
            ArrayList<AbstractCommand> cmds = new ArrayList<>();
            int max_w = clgWLMax;
            int max_h = clgHLMax;
            if (layer.is9patch) {
                max_w -= 2;
                max_h -= 2;
            }

            if (layer.is9patch) {
                w -= 2;
                h -= 2;
                D.i("w=" + w);
                D.i("h=" + h);

                // strip the 9-patch border
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(1, 1, w + 1, h + 1), false));
            }

            if (clgImagesSize != 1.0F) {
                // e.g. 400x300 at 0.5 gives 200x150.
                w = Math.round(w * clgImagesSize);
                h = Math.round(h * clgImagesSize);
                D.i("w=" + w);
                D.i("h=" + h);
            }

            if (w > max_w || h > max_h) {
                float zoom = BEPainter.getZoomFit(w, h, max_w, max_h);
                w = (int) (w * zoom);
                h = (int) (h * zoom);
            }

            getCurTab().layersHistory.executeNewCommand(new ResizeCommand(getCurTab(), new Rect(0, 0, w, h), false));
            if (layer.is9patch) {
                w += 2;
                h += 2;
                D.i("w=" + w);
                D.i("h=" + h);

                // add the 9-patch border back
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(-1, -1, w - 1, h - 1), false));

                BufferedImage bmp = layer.getBitmap();
                int sl, sr, st, sb, pl, pr, pt, pb;
                sl = getPadInfo(bmp, false, false, false);
                sr = getPadInfo(bmp, false, false, true);
                st = getPadInfo(bmp, false, true, false);
                sb = getPadInfo(bmp, false, true, true);

                pl = getPadInfo(bmp, true, false, false);
                pr = getPadInfo(bmp, true, false, true);
                pt = getPadInfo(bmp, true, true, false);
                pb = getPadInfo(bmp, true, true, true);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);

                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                sl = Math.round(sl * clgImagesSize);
                sr = Math.round(sr * clgImagesSize);
                st = Math.round(st * clgImagesSize);
                sb = Math.round(sb * clgImagesSize);

                pl = Math.round(pl * clgImagesSize);
                pr = Math.round(pr * clgImagesSize);
                pt = Math.round(pt * clgImagesSize);
                pb = Math.round(pb * clgImagesSize);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);

                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                ArrayList<PathProp> drawCmds = new ArrayList<>();
                SerializablePath path = new SerializablePath();
                // Guide lines one pixel inside the border: the top row and left column mark
                // stretch areas (s values), the bottom row and right column padding (p values), as
                // in the 9-patch format.
                drawLine(path, sl + 1, w - 1 - sr, 0, false);
                drawLine(path, st + 1, h - 1 - sb, 0, true);
                drawLine(path, pl + 1, w - 1 - pr, h - 1, false);
                drawLine(path, pt + 1, h - 1 - pb, w - 1, true);
                drawCmds.add(new PathProp(path, 1.0F, 0xFF000000, false, false));

                getCurTab().layersHistory.executeNewCommand(new DrawPathCommand(getCurTab(), drawCmds));
            }

            getCurTab().runActions(cmds, new BEAction()
            {

                @Override
                public void run(Object[] param)
                {
                    processNewCollageLayer();
                }
            });
        }
    }

	// Throws BEFragmentRecycledError once exiting or detached, so late callbacks fail fast instead
	// of using a null activity.
	public int pxFromDp(final float dp) {
		if((exiting) || (activity == null))
			throw new BEFragmentRecycledError();
		return DIM.pxFromDp(activity, dp);
	}

	// Saves directly without a path or when overwrite is allowed; a read-only file offers Save as,
	// a writable one asks to replace.
	protected void quickSave() {
        if (getCurTab().filepath == null)
            save();
        else if (getCurTab().canOverwrite)
			save();
            else if (! (new File(getCurTab().filepath)).canWrite())
                showReadOnlyQuickSaveDialog();
            else
                showQuickSaveDialog();
	}

	// Parses '1,2,3' into ids; empty or 'null' gives null, and bad entries are reported and
	// skipped.
	protected List<Integer> readLayers(final String layers) {
		List<Integer> layers_list = null;
		if (!Str.isEmpty(layers) && !layers.equals("null")) {
			layers_list = new ArrayList<Integer>();
			String[] layerIds = layers.split(",");
			for (final String layerId : layerIds) {
				try {
					layers_list.add(Integer.parseInt(layerId));
				} catch (Throwable e) {
					handleProcessError(e);
				}
			}
		}
		return layers_list;
	}



	public void recreateLayerThumbsList() {
		// Recycled documents are skipped.
		if (hasCurTab() && !getCurTab().recycled) {
			layersView.removeAllTabs();
			for (BELayer layer : getCurTab().getLayers())
				appendLayerThumb(layer);
		}
	}

	// Empties all lists and repopulates the selected category if its fragment is ready.
	protected void refreshEffectsList() {
		D.w();
		clearEffectsPager();
		final int categoryId = selected_filter_cat;
		D.w("categoryId=" + categoryId);
		if(categoryId > -1) {
			final CategoryFragment cf = getCategoryFragment(categoryId);
			D.w("cf.initialised=" + cf.initialised);
			if(cf.initialised)
				populateCategory(categoryId, false);
		}
	}

	// Each tile is inserted at index 0, so the newest command appears first.
	public void refreshHistoryCommands() {
		actions.removeAllTabs();
		AbstractCommand[] cmds = getCurTab().layersHistory.getAllRunCommands();
		for (int i = 0; i < cmds.length; i++) {
			addAction(cmds[i], false);
		}
	}

	@SuppressWarnings("deprecation")
	protected void refresh_action_commands(final int action_id) {
		actions.removeAllTabs();
		row = db.query("SELECT * FROM " + SQLoh.Tbl.commands + " WHERE action_id=" + action_id + " ORDER BY id asc");
		row.moveToFirst();
		if (row.getCount() > 0) {
			do {
				final int id = Integer.parseInt(row.getString(0));
				final String cmdName = row.getString(2);
				final String className = row.getString(4);
				final byte[] data[] = new byte[17][];
				for (int i = 0; i < Math.min(17, row.getColumnCount()); i++) {
					try {
						data[i] = row.getBlob(i + 5);// Offset = first 5 predefined columns
					} catch(Throwable e) {
						msg("Error reading property no. " + i +". " + e.getMessage());
						data[i] = null;
						handleProcessError(e);
					}
				}
				final AbstractCommand cmd = getCommandByName(cmdName, className, data);
				if (cmd != null) {
					cmd.id = id;
					addAction(cmd, true);
				}
			} while (row.moveToNext());
		}
		row.close();
	}

	protected void refresh_commands()
	{
		if (curr_action > 0)
			refresh_action_commands(curr_action);
		else
			refreshHistoryCommands();
	}

	// Rebuilds the list: Undo history (tag 0) first and selected, then saved actions sorted by
	// name with their ids as tags; then refreshes the command list.
	protected void refresh_saved_actions()
	{
		saved_actions.removeAllTabs();
		ListItem btn = new ListItem(ct, t(R.string.Undo_history));
		btn.setTag(0);
		btn.setSelected(true);
		btn.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				select_action(v);
			}

		});
		saved_actions.addTab(btn);
		undo_history = btn;
		curr_action_btn = undo_history;

		row = db.query("SELECT id, name FROM actions ORDER BY name");
		row.moveToFirst();
		if (row.getCount() > 0) {
			do {
				final int id = Integer.parseInt(row.getString(0));
				final String name = row.getString(1);
				ListItem actionBtn = new ListItem(ct, name);
				actionBtn.setTag(id);
				actionBtn.setFocusable(true);
				actionBtn.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
				actionBtn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						select_action(v);
					}

				});
				saved_actions.addTab(actionBtn);
				registerForContextMenu(actionBtn);
			} while (row.moveToNext());
		}
		row.close();
		refresh_commands();
	}

	@Override
	protected void registerForDrag(final View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				@SuppressLint("NewApi")
				public boolean onLongClick(View v)
				{
					String[] mimeTypes =
					{
							"text/plain", "text/uri-list"
					};
					ClipData.Item item = new ClipData.Item("Drag & Drop");
					ClipData data = new ClipData(activity.getLocalClassName(), mimeTypes, item);
					data.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder();
					return v.startDrag(data, shadowBuilder, null, 0);
				}
			});
	}

	protected void removeActionbarTab(BEDocument doc)
    {
		tabsAdapter.notifyDataSetChanged();
	}

	// With a permanent bar only an open panel reopens; otherwise a picked filter and preset also
	// do.
	protected boolean reopenEffectsActionMode() {
		boolean reopen = false;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		if (isEffectsBarAlwaysVisible())
			reopen = chosen_details_filter_id != -1;
		else
			reopen = (chosen_details_filter_id != -1) || (selected_filter_id != -1 && selected_filter_preset_id != -1);
		return reopen;
	}

	@SuppressWarnings("deprecation")
	protected void reset(final String action)
    {
		D.w("action=" + action);
		try
        {
			if (action.equals("new"))
            {
				DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);
                new_width.setText(String.valueOf(dm.widthPixels));
				new_height.setText(String.valueOf(dm.heightPixels));
				new_transparent = false;
			}
            else if (action.equals("zoom"))
            {
				toolZoom.reset(getCurTab());
			}
            else if (action.equals("layer_properties"))
				toolLayerProperties.reset(getCurTab());
			else if (action.equals("align"))
				toolAlign.reset(getCurTab());
			else if (action.equals("transform"))
				toolTransform.reset(getCurTab());
			else if (action.equals("crop"))
				toolCrop.reset(getCurTab());
			else if (action.equals("select"))
				toolCrop.reset(getCurTab());// the select action uses the crop tool
			else if (action.equals("pencil"))
				toolPencil.reset(getCurTab());
			else if (action.equals("fill"))
			{
				toolFill.fill_preserve = false;
				toolFill.reset(getCurTab());
			}
            else if (action.equals("text"))
            {
				if (toolText != null)
					toolText.reset(this, getCurTab());
			}
            else if (action.equals("shape"))
            {
				if (toolShape != null)
					toolShape.reset(getCurTab());
			}
            else if (action.equals("effects"))
            {
				updateFilterInputs(true);
				applyEffects();
			}
		}
        catch (Throwable e)
        {
			handleProcessError(e);
		}
	}

	// Empties a category's list only when requested and its fragment exists and is initialised.
	protected void resetFilters(int categoryId, boolean empty_categories)
    {
		// Reset filters
		D.w("categoryId=" + categoryId);
		if (empty_categories)
        {
			categoryId+= this.filterCategoriesStartId;
			D.w("displayCatId=" + categoryId);
			if (categoryId < categoryFSPagerAdapter.cachedItems.size())
			{
				CategoryFragment cf = categoryFSPagerAdapter.cachedItems.get(categoryId);
				if((cf != null) && cf.initialised)
				{
					TabsView< ? > el = cf.effects_list;
					D.w("#el.removeAllTabs()");
					el.removeAllTabs();
					el.scrollTo(0, 0);
				}
			}
		}
	}

	/**
	 * Create a drawable with a given width and height, with the source drawable scaled to fit and centered in it
	 * 
	 * @param sourcedr
	 *            The source drawable which will be used to create the thumbnail
	 * @param w
	 *            The width of the generated thumbnail
	 * @param h
	 *            The height of the generated thumbnail
	 * @param sizeDr
	 *            An optional drawable, scaled by the screen density and drawn in the thumbnail's bottom right corner
	 * @return The resized drawable, or null if the source is null
	 */
	public Drawable resizedDrawable(final Drawable sourcedr, final int w, final int h, final Drawable sizeDr)
    {
		// Example: a 120x60 source into 60x48 scales by 0.5 to 60x30, offset y = (48-30)/2 = 9.
		// The source must be a BitmapDrawable.
		if (sourcedr == null) {
			msg("Error: thumbnail source is null");
			return null;
		}
		LogBitmap bitmap = LogBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = LogBitmap.createCanvas(bitmap);
		LogBitmap bitmapOrg_free = LogBitmap.wrap(((BitmapDrawable) sourcedr).getBitmap(), "Fdi");
		final int originalWidth = bitmapOrg_free.getWidth();
		final int originalHeight = bitmapOrg_free.getHeight();
		float newscale = fitZoom(originalWidth, originalHeight, w, h);
		final float x = (w - originalWidth * newscale) / 2f;
		final float y = (h - originalHeight * newscale) / 2f;
		Matrix matrix = new Matrix();
		matrix.setScale(newscale, newscale);
		matrix.postTranslate(x, y);
		canvas.drawBitmap(LogBitmap.getBitmap(bitmapOrg_free), matrix, Tool.EMPTY_PAINT);

		if (sizeDr != null) {
			LogBitmap sizeBitmap = LogBitmap.wrap(((BitmapDrawable) sizeDr).getBitmap(), "Fds");
			final int sizeWidth = sizeBitmap.getWidth();
			final int sizeHeight = sizeBitmap.getHeight();
			final float density = activity.getResources().getDisplayMetrics().density;
			matrix.reset();
			matrix.setScale(density, density);
			matrix.postTranslate(w - sizeWidth * density, h - sizeHeight * density);
			canvas.drawBitmap(LogBitmap.getBitmap(sizeBitmap), matrix, Tool.EMPTY_PAINT);
		}

		BitmapDrawable result = new BitmapDrawable(activity.getResources(), LogBitmap.getBitmap(bitmap, "Fd"));
		return result;
	}

	public void restartActivity()
    {
		exiting = true;
		AH.restartActivity(activity);
	}

	// Only when a layer is selected.
	void restartLayersActionModeIfLayerSelected()
    {
		if (hasCurTab() && (getCurTab().getSelectedLayer() != null))
        {
            startLayersActionMode();
        }
	}

	protected void safelyCloseActiveDoc()
    {
        // Dialog
        if (hasCurTab())
        {
            if (! getCurTab().saved) {
                new DialogCloseFragment().show(activity.getSupportFragmentManager(), null);
            } else
                closeActiveDoc();
        } else
            closeActiveDoc();
	}

    public void safelyExit()
    {
        // Asks before exiting with unsaved documents.
        if (allProjectsAreSaved())
        {
			interruptCurrentProgress();
			exit();
		}
        else
        {
            new DialogExitFragment().show(activity.getSupportFragmentManager(), null);
        }
    }

	public void safelyThemeRestartApp(final Runnable action_after)
    {
		if (allProjectsAreSaved()) {
			action_after.run();
		}
        else
        {
            new DialogExitConfirmationFragment().setPositiveAction(action_after)
                    .show(activity.getSupportFragmentManager(), null);
        }
	}

	public void save() {
		save(null, -1, false, null);
	}

	public void save(BEWorker.SaveFormat format, final int quality, final boolean showProgress, Runnable1<Boolean> onFinished)
    {
		if (!hasCurTab() || getCurTab().worker == null)
        {
            msg("Error: can not save file. No image opened.");
            return;
        }

		if (getCurTab().filepath == null) {
			getCurTab().generateFilename(BESettings.STORAGE_PATH, null);
        }

        String filepath = getCurTab().filepath;
		updateTitle();
        final File f = new File(filepath);
		String fileName = f.getName();
		if (fileName.length() == 0)
        {
            msg(t(R.string.alert_invalid_file_path));
		}
        else if (!f.getParentFile().exists())// No folder
        {
            msg(t(R.string.alert_no_folder));
		}
        else
        {
            if (format == null)
            {
                String formatStr = BEWorker.SaveFormat.getExtension(filepath);
                if (formatStr != null)
                {
                    format = BEWorker.SaveFormat.getByExtension(formatStr);
                    if (format == null)
                    {
                        dialog("Unsupported saving format: " + formatStr + "\n\n" +
                            "Supported formats are: png, jpg" + (BEWorker.SaveFormat.WEBP.isSupported() ? ", webp" : ""), "Unsuppported format");
                        return;
                    }
                } else
                    format = BEWorker.SaveFormat.DEFAULT;
            }
			filepath = format.fixExtension(filepath);
			msg(t("Saving image to $1", filepath));
			getCurTab().save(filepath, format, quality, showProgress, onFinished);
		}
	}

    protected void saveAndCloseCurrentDocument() {
        // Closes only after a successful save.
        showSaveDialog(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean saved) {
                if(saved)
                    closeWithSafetyIfRequired(true);
            }
        });
    }
    // Writes '<collage name without extension>.atlas' beside the collage, filling $filename and
    // the joined entries.
    void saveAtlas() {
        D.i("");
        if(clgAtlasPattern == null)
            return;
        File dst = new File(clgDstPath);
        String dstPath = dst.getParent() + "/" + Str.getFileNameNoExt(dst.getName()) + ".atlas";
        D.w("dstPath="+dstPath);
        String out = clgAtlasPattern
                .replace("$filename", dst.getName())
                .replace("$entries", Str.join("", clgAtlasEntries));
        D.w("out="+out);
        F.saveToFile(dstPath, out);
    }
    // Row: name, action_id, comma-joined target layers, all_canvas flag, and prop0 to prop16 as
    // serialized bytes or NULL; getCommandByName reads them back in the same order.
    protected void saveCommandToAction(long actionId, AbstractCommand cmd) {
        D.w("");
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", cmd.name);
            cv.put("action_id", actionId);
            cv.put("layers", Str.join(",", cmd.targetLayerIds));
            cv.put("all_canvas", (cmd.applyGlobally() ? 1 : 0));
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

    // Each overload commits immediately.
    protected void saveSetting(String name, int val) {
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putInt(name, val);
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
        // Throws Error without a document.
        final BEDocument doc = getCurTab();
        if(doc == null)
            throw new Error("invalid state: getCurTab()="+ doc);

        doc.generateFilename(BESettings.STORAGE_PATH, ext);
        doc.canOverwrite = true;

        save(ext, compression, silent, callback);
    }

    // Saved documents close at once; others are saved silently as DEFAULT at quality 100 and
    // closed only if the save succeeds.
    protected void saveToGalleryIfChangedAndCloseCurrentDocument() {
        final BEDocument doc = getCurTab();
        if(doc == null)
            throw new Error("invalid state: getCurTab()="+doc);
        
        D.w();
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
        // Switching away deselects the old document's layer, stops its drawing session and cancels
        // the open tool; the new one gets its layer deselected, thumbnails rebuilt and title
        // refreshed.
        if(doc != getCurTab()) {
            if(hasCurTab()) {
                if(getCurTab().getSelectedLayer() != null)
                    getCurTab().selectCanvas(false);

                /** Don't resume a drawing session in other canvas, must be restarted */
                getCurTab().getPainter().shared.surfaceDrawn = false;
                doAction(ToolAction.CloseOptionsCancel, curAType, null);
            }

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

    // Selects filterId at tab tabId, or -1 to clear: opens Effects, resets the preset to 0, slides
    // the presets strip when moving between none and some, stops preset thumbnail work, then
    // builds preset buttons and applies preset 0.
    public void selectFilter(final int filterId, final int tabId) {
        D.w("filterId="+ filterId);

        int oldSelectedFilterId = selected_filter_id;
        selected_filter_id = filterId;
        selected_filter_preset_id = 0;
        D.w("selected_filter_preset_id=" + selected_filter_preset_id);
        if(filterId != -1)
            doAction(ToolAction.OpenOptions, ToolType.Effects, MenuType.LayerMenu, null);

        if(filterId != chosen_details_filter_id && filterId != -1)
            BEA.sendBehaviorEvent("allFilters selected", allFilters.get(filterId).name, 0.05f);
        final CategoryFragment cf = getCategoryFragment(selected_filter_cat);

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

        interruptCurrentProgress();
        /** Stop generating the preset thumbnails */
        effectPresetsThumbPreviewManager.shutdownAndClearQueue();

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

    // Clears filter, preset and panel selection, moves tabs and pager, optionally empties and
    // repopulates the list when its fragment is ready, and shuts down the thumbnail queue after 10
    // seconds.
    protected void selectFiltersCategory(int catId, boolean populate) {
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
            effectsThumbPreviewManager.shutdownAndClearQueueDelayed(10000L, true);

            if (populate) {
                CategoryFragment categoryFragment = getCategoryFragment(catId);
                D.w("categoryId="+catId);
                D.w("cf.initialised="+categoryFragment.initialised);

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

    // Needs the frames list; zooms to the whole selection before applying.
    protected void selectFrame(int frameId) {
        if(noNewActionAllowed() || !frames_initilised)
            return;

        staticView = true;
        selected_frame = frameId;
        try {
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

    // Tapping a sticker applies and adds it at once.
    protected void selectSticker(int stickersId) {
        if(!stickers_initilised)
            return;

        staticView = true;
        selected_sticker = stickersId;
        try {
            getCurTab().zoomToFitSelectionForced();
        } catch (Throwable t) { handleProcessError(t); }
        applySticker();
        selectSticker();
    }

    /** Adds the selected sticker if any, removes the sticker panel and enables the move tool */
    protected boolean selectSticker() {
        // The sticker is placed in the visible canvas area, then selected with Transform opened on
        // it.
        D.w();
        try {
            if(selected_sticker == -1) {
                msg(t(R.string.alert_select_desired_effect));
                return false;
            }

            stickers_holder.removeAllViews();

            stickers_initilised = false;
            staticView = false;

            final StickersCommand stickerCmd = new StickersCommand(getCurTab(), stickers[selected_sticker], getCurTab().getPainter().getCanvasVisRectF());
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
    // The view's tag is the action id, 0 for Undo history.
    protected void select_action(View v) {
        curr_action = (Integer) v.getTag();
        curr_action_btn = v;
        saved_actions.selectTab(v);
        refresh_commands();
    }

    // Java serialization; unser reverses it.
    public byte[] ser(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        return bos.toByteArray();
    }

    protected void setChosenFilter(int filterId) {
        setChosenFilter(filterId, false);
    }

    // -1 closes the panel and detaches the effects toolbar. Otherwise makes the filter tool
    // current, switches the bottom to the property panel, retitles the mode, and on the worker
    // thread waits until drawing is possible before clearing buffers and applying the effect.
    protected void setChosenFilter(final int filterId, final boolean updateInputs)
    {
        D.w("filterId="+ filterId);
        D.w("chosen_details_filter_id=" + chosen_details_filter_id);
        D.printCallers();

        if(filterId == -1) {
            if(effectsMenuToolbar != null)
                ((ViewGroup)effects_options).removeView(effectsMenuToolbar);
            chosen_details_filter_id = -1;
            D.w("chosen_details_filter_id=" + chosen_details_filter_id);
        } else {
            D.w();
            if(!hasCurTab())
                return;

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

            if(filters_initilised) {
                effects_presets_container.setVisibility(View.GONE);
                effects_list_cat.setVisibility(View.GONE);
                effectsListPager.setVisibility(View.GONE);

                updateFilterInputs(updateInputs);

                Filter allFilters = this.allFilters.get(filterId);

                if(mnuTitle != null)
                    mnuTitle.setTitle(allFilters.getTitle());

                updateFiltersLayout();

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
        if(doc == null && curAType != null)
            cancelCurrentAction();
        super.setCurTab(doc);
    }

    @Override
    public void setCurTabIndex(int index) {
        if(index == -1 && curAType != null)
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
        super.setCurTabIndex(index);
    }

    /** Sets effects list pager to the desired categoryId  */
    protected void setEffectsListPagerId(int cat_id) {
        // Example: two extra categories and category 1 give page 3; the pager moves only when it
        // differs, since a move fires onPageSelected.
        D.w("categoryId="+ cat_id);

        int id = cat_id + filterCategoriesStartId;
        D.w("displayCatId="+ id);
        effects_list_cat.selectTab(id);

        D.w("effectsListPager.getCurrentItem()="+ effectsListPager.getCurrentItem());

        if(effectsListPager.getCurrentItem() != id) {
            D.w("calling setCurrentItem("+id+")");
            effectsListPager.setCurrentItem(id, true);
        }
    }

    // Stores the per-tool flag and refreshes the menu item.
    protected void setMoreOptionsVisibility(ToolType tool, boolean show) {
        if(tool == ToolType.Crop)
            show_more_crop = show;
        if(tool == ToolType.Resize)
            show_more_resize = show;
        if(tool == ToolType.Pencil || tool == ToolType.Eraser)
            show_more_pencil = show;
        if(tool == ToolType.Text)
            show_more_text = show;
        updateMoreOptionsVisibility(tool);
    }

    // Saves the setting and reloads the category when no filter is picked.
    protected void setShowEffectsNames(boolean visible) {
        D.w("visible="+visible);

        app.settShowEffectsNames = visible;
        showEffectsNamesMenuItem.setChecked(visible);
        getSettings().edit().putBoolean("sett_showeffectsnames", app.settShowEffectsNames).commit();

        if(selected_filter_cat >= 0 && selected_filter_id == -1)
            selectFiltersCategory(selected_filter_cat);
    }

    protected abstract boolean showBottomMenuNames();

    // Hides the editor, shows the browser, arms back to close it and loads path.
    protected void showBrowser(boolean newProject, String path) {
        this.browser_newProject = newProject;
        hideAll();
        browser.setVisibility(View.VISIBLE);
        curScreen = Screen.Browser;
        updateMainMenuGroup();
        assignBackKey(true);
        beBrowser.setText(path);
        progressManager.interrupt();
    }

    // Shows a BEDialogFragment for the dialog id.
    public void showDialogFragment(final int dialogType, final String msg, final String tag) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        BEDialogFragment newFragment = BEDialogFragment.newInstance(dialogType, msg);

        newFragment.show(ft, tag);
    }

    // Shows and invalidates the current document's surface.
    protected void showDoc(boolean refresh) {
        if(!hasCurTab())
            return;

        getCurTab().setVisibility(View.VISIBLE);
        getCurTab().invalidateSurfaceView();
        if (refresh)
            getCurTab().refreshFast();
    }

        // One dialog at a time, posted to the UI thread; Restart asks permission first and Report
        // Bug opens a report dialog.
        protected void showErrorDialog(final Throwable exception){
                if(activity == null || isErrorDialogShown) return;
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                try {
                                        final String exceptionName = exception != null ?
                                                exception.getClass().getSimpleName() : "[null]";
                                        String message = exception != null ? exception.getMessage() : "";
                                        new DialogConfirmBuilder(BEFragment.this.activity, "An error has occurred", Html.fromHtml(
                                                "<big><big><big><big>:(</big></big></big></big>&nbsp&nbsp; We recommend restarting the app to avoid further issues, but you will lose any unsaved work." +
                                                        "<br/><br/><font color=#888888><small>" + exceptionName + ": " + message + "</small></font>" +
                                                        "<br/><br/>Restart app now?")) {
                                                {
                                                        buttons("Restart", "Report Bug", "Keep working");
                                                }

                                                @Override
                                                public boolean onButtonClick(CharSequence btn) {
                                                        BEA.sendBehaviorEvent("error dialog choice", "" + btn);
                                                        BEA.sendBehaviorEvent("error dialog choice per type",
                                                                "" + exceptionName + " - " + btn);

                                                        if ("Restart".equals(btn)) {
                                                                BEFragment.this.activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
                                                                        @Override
                                                                        public void run(Boolean p) {
                                                                                if (p) AH.restartActivity(BEFragment.this.activity);
                                                                        }
                                                                });
                                                        } else if ("Report Bug".equals(btn)) {
                                                                DialogBugReportFragment.show(BEFragment.this.activity);
                                                                return true;
                                                        }
                                                        isErrorDialogShown = false;
                                                        return false;
                                                }
                                        }.show();
                                        isErrorDialogShown = true;
                                }catch(Throwable e){
                                        boolean ignore = e instanceof Resources.NotFoundException ||
                                                e instanceof InflateException && e.getMessage().contains("Error inflating class <unknown>");
                                        if(!ignore)
                                                BEA.sendDebugEvent("BEFragment.showErrorDialog() error",
                                                        "e="+ErrorDescriptor.getExceptionInfo(e));
                                        msg("Error: "+exception.getMessage());
                                        isErrorDialogShown = false;
                                }
                        }
                });
        }


        // Positions the toolbar after showing it.
        protected void showToolbar(ToolbarMenu menu, RelativeLayout menuFrame, boolean animate, ToolbarMenu.MenuBuilderGetter mb, View.OnClickListener listener) {
                menu.showMenuAsync(mb, menuFrame, true, animate, listener);
                positionToolbar(menu);
        }


        //######################################################################################
        //########################### APP-RELATED ##############################################
        //######################################################################################

        protected void show_main_toolbars() {
                curScreen = Screen.Editor;
                updateMainMenuGroup();
                assignBackKey(false);

                hideAllOptions();

                hideKeyboard();

                showLayersBarsIfNecesary();
                recreateLayerThumbsList();

                updateActionBar();

                showDoc(false);
                getBottomBar().setVisibility(View.VISIBLE);

                if (initialised) A.sendScreen("/Editor");
        }

        // A manual choice wins; otherwise the drawer opens for documents with more than one layer.
        // Never hides it.
        protected void showLayersBarsIfNecesary() {
                if (!layersVisible) {
                        if (userManualLayersShow != null) {
                                toggleLayers(userManualLayersShow);
                        } else if (hasCurTab() && getCurTab().getLayers().size() > 1) {
                                toggleLayers(true);
                        }
                }
        }


        /**
         * trecere intre tipuri de actionbar, tabbed vs default
         */
        protected void toggleActionbarTabs(boolean tabbed) {
                // Always notifies the adapter; with more than one document the selected tab is
                // refreshed too.
                if (tabbed && tabs.size() > 1) {
                        _ignoreActionbarTabEvents = true;
                        _ignoreActionbarTabEvents = false;
                        updateActionbarSelectedTab();
                }
                tabsAdapter.notifyDataSetChanged();
        }

        // Starts or retargets a mode only when the listener or options type changes. Done gives
        // CloseOptionsOk for the options type or deselects for layers; close cancels the tool when
        // cancelled, unless layers is active, and runs onClosedActionMode once no mode remains.
        // curAType is set before starting.
        protected void startActionMode(final ToolType type, final ActionModeListener amListener) {
                if (actionModeCompat.getActionModeListener() != amListener
                        || amListener instanceof OptionsActionMode && ((OptionsActionMode) amListener).type != type) {
                        __startActionModeTrace = ErrorDescriptor.getTrace();
                        if (amListener instanceof OptionsActionMode) {
                                ((OptionsActionMode) amListener).type = type;
                        }
                        amListener.setOnStartedActionModeListener(new Runnable() {
                                @Override
                                public void run() {
                                        _updateLayout();
                                        updateActionBar();
                                }
                        });
                        amListener.setOnDoneActionModeListener(new Runnable() {
                                @Override
                                public void run() {
                                        ToolType optionsType = null;
                                        if (amListener instanceof OptionsActionMode) {
                                                optionsType = ((OptionsActionMode) amListener).type;
                                        }
                                        if (optionsType == null) {
                                                D.w("closing layers AM and selecting canvas");
                                                getCurTab().selectCanvas(true);
                                        } else {
                                                doAction(ToolAction.CloseOptionsOk, optionsType,
                                                        actionModeCompat.getActionModeListener() == layersAM
                                                                ? MenuType.LayerMenu : MenuType.OptionsMenu);
                                        }
                                }
                        });
                        amListener.setOnClosedActionModeListener(new Runnable2<ActionModeListener, Boolean>() {
                                @Override
                                public void run(ActionModeListener listener, Boolean cancelled) {
                                        // the browser favorites action mode is handled on its own
                                        if (listener == null || !listener.getName().equals("browser favorites")) {
                                                ToolType optionsType = null;
                                                if (amListener instanceof OptionsActionMode) {
                                                        optionsType = ((OptionsActionMode) amListener).type;
                                                }
                                                if (cancelled) {
                                                        if (optionsType != null) {
                                                                if (actionModeCompat.getActionModeListener() != layersAM) {
                                                                        doAction(ToolAction.CloseOptionsCancel, optionsType, null);
                                                                }
                                                        } else if (listener == null && hasCurTab()) {
                                                                getCurTab().selectCanvas(true);
                                                                D.w("canvas selected");
                                                        }
                                                }
                                                onBeforeCloseActionMode();
                                                if (listener == null) {
                                                        onClosedActionMode();
                                                }
                                        }
                                }
                        });
                        boolean typeChanged = amListener instanceof OptionsActionMode ? ((OptionsActionMode) amListener).type != type : false;
                        curAType = type;
                        actionModeCompat.startActionMode(amListener, typeChanged, false);
                }
        }

        void startLayersActionMode() {
                startActionMode(null, layersAM);
        }

        protected void startOptionsActionMode(ToolType type) {
                startActionMode(type, optionsAM);
        }

        // Replace confirms overwrite and saves.
        public void showQuickSaveDialog() {
        	BEA.sendBehaviorEvent("save dialogs", "quick save", 0.1f);

                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(t(R.string.Confirm_replace));
                bld.setMessage(t(R.string.Confirm_replace_message));
                bld.setNegativeButton(t(R.string.Cancel), null);
                bld.setPositiveButton(t(R.string.Replace_image), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
        			BEA.sendBehaviorEvent("save dialogs", "replace", 0.1f);

                		getCurTab().canOverwrite = true;
                                save();
                        }
                });
                bld.setCancelable(true);
                bld.create().show();
        }

        // A read-only file can only be saved elsewhere.
        public void showReadOnlyQuickSaveDialog() {
        	BEA.sendBehaviorEvent("save dialogs", "read-only quick save", 0.1f);

                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(t(R.string.Read_only_image));
                bld.setMessage(t(R.string.Read_only_image_message));
                bld.setNegativeButton(t(R.string.Cancel), null);
                bld.setPositiveButton(t(R.string.Save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                BEA.sendBehaviorEvent("save dialogs", "read-only save", 0.1f);
                                showSaveDialog();
                        }
                });
                bld.setCancelable(true);
                bld.create().show();
        }

        public void showSaveDialog() {
                showSaveDialog(null);
        }

        // PNG disables quality and pins it to max; JPG or WebP restores the user's value. The
        // format applies only with quality options shown; otherwise null lets save infer it from
        // the file name. Browse uses a file manager (request 2); Gallery saves to the default
        // folder.
        public void showSaveDialog(final Runnable1<Boolean> onFinishListener) {
        	BEA.sendBehaviorEvent("save dialogs", "save", 0.1f);

                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(t(R.string.Save_location));

                View dv = getActivity().getLayoutInflater().inflate(R.layout.dialog_save, null);
                final CheckBox showQualityOptions = (CheckBox) dv.findViewById(R.id.show_quality_options);
                final RadioButton formatPng = (RadioButton) dv.findViewById(R.id.format_png);
                final RadioButton formatJpg = (RadioButton) dv.findViewById(R.id.format_jpg);
                final RadioButton formatWebp = (RadioButton) dv.findViewById(R.id.format_webp);
                final SeekBar formatQuality = (SeekBar) dv.findViewById(R.id.format_quality_bar);
                final LinearLayout qualityOptions = (LinearLayout) dv.findViewById(R.id.quality_options);

                final TextView formatQualityText = (TextView) dv.findViewById(R.id.format_quality_text);

                showQualityOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                qualityOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                });
                qualityOptions.setVisibility(showQualityOptions.isChecked() ? View.VISIBLE : View.GONE);

                CompoundButton.OnCheckedChangeListener list = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                formatQuality.setEnabled(!formatPng.isChecked());
                                formatQuality.setProgress(formatPng.isChecked() ? formatQuality.getMax() : saveDialogQualityValue);
                        }
                };
                formatPng.setOnCheckedChangeListener(list);
                formatJpg.setOnCheckedChangeListener(list);
                formatWebp.setOnCheckedChangeListener(list);
                formatQuality.setEnabled(!formatPng.isChecked());
                formatQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) saveDialogQualityValue = progress;
                                formatQualityText.setText(progress + "%");
                        }
                });
                saveDialogQualityValue = formatQuality.getMax();
                formatQualityText.setText(saveDialogQualityValue + "%");

                formatWebp.setVisibility(BEWorker.SaveFormat.WEBP.isSupported() ? View.VISIBLE : View.GONE);

                final Function<BEWorker.SaveFormat> getSaveFormat = new Function<BEWorker.SaveFormat>() {
                        @Override
                        public BEWorker.SaveFormat run() {
                                return showQualityOptions.isChecked() ?
                                        formatJpg.isChecked() ? BEWorker.SaveFormat.JPG :
                                                formatWebp.isChecked() ? BEWorker.SaveFormat.WEBP : BEWorker.SaveFormat.PNG
                                        : null;
                        }
                };

                bld.setView(dv);
                bld.setCancelable(true);
                bld.setNegativeButton(t(R.string.Cancel), null);
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                                if(onFinishListener != null) onFinishListener.run(false);
                        }
                });
                bld.setNeutralButton(t(R.string.Browse) + "...", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                showFileManagerSaveAsDialog(getSaveFormat.run(), formatQuality.getProgress(), onFinishListener);
                        }
                });
                bld.setPositiveButton(t(R.string.Gallery), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
        			BEA.sendBehaviorEvent("save dialogs", "to gallery", 0.1f);
        		
                                saveToGallery(getSaveFormat.run(), formatQuality.getProgress(), false, onFinishListener);
                        }
                });
                bld.create().show();
        }

        // Proposes the current path or 'untitled.' plus the default extension, fixed to the
        // format.
        public void showFileManagerSaveAsDialog(final BEWorker.SaveFormat saveFormat, final int quality,
                                       final Runnable1<Boolean> onFinishListener) {
        	BEA.sendBehaviorEvent("save dialogs", "file-manager", 0.1f);
        

                browseSaveFormat = saveFormat;
                browseSaveFormatQuality = quality;
                onSaveAsPictureRequestListener = onFinishListener;

                String r = !Str.isEmpty(getCurTab().filepath) ? getCurTab().filepath : "untitled." + BEWorker.SaveFormat.DEFAULT.getDefaultExtension();
                if (saveFormat != null) r = saveFormat.fixExtension(r);

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction("android.intent.action.POST_CONTENT");

                intent.putExtra("operation", 2);
                intent.putExtra("filepath", r);

                AppChooser.startActivity(activity, apps, intent, resultTo(2), false, false);
        }


        // e.g. 'Hat' gives 'sticker_hat'.
        public int stickerR(String stickerName) {
                return app.getDrawableId("sticker_" + stickerName.toLowerCase(Locale.US));
        }

        public String t(int id, String... params) {
                return t(ct, id, params);
        }

        public String t(Context ctx, int id, String... params) {
                return t(ctx.getResources().getString(id), params);
        }


        // Replaces $1, $2 and so on with params in order, e.g. 'Saving image to $1' with '/a.png'.
        public String t(String s, String... params) {
                if (params.length > 0)
                        for (int i = 0; i < params.length; i++)
                                s = s.replace("$" + (i + 1), params[i]);
                return s;
        }

        // The flag is passed as externalRequest: true opens the capture as a new document (request
        // 4).
        protected void takePic(boolean frontCam) {
                try {
                        showImageCaptureActivity(activity, frontCam);
                } catch (ActivityNotFoundException anfe) {
                        msg(t(R.string.no_camera_app));
                } catch (Throwable e) {
                        handleProcessError(e);
                }
        }


        protected Drawable themeDrw(int drawableId, int tintAttrId){
                return activity.getDrawable(drawableId, tintAttrId);
        }

        protected Drawable themeToggle(int toggleOnDrawableId, int toggleOffDrawableId, boolean toggleOn){
                return themeToggle(toggleOnDrawableId, toggleOffDrawableId, toggleOn, R.attr.drawableTint);
        }

        protected Drawable themeToggle(int toggleOnDrawableId, int toggleOffDrawableId, boolean toggleOn, int tintAttrId){
                return activity.getDrawable(toggleOn ?
                        toggleOnDrawableId : toggleOffDrawableId, tintAttrId);
        }

        protected void toggleFooterOptions(ToolType atype) {
                toggleFooterOptions(atype, true);
        }

        // Tools with a toolbar always show their panel, built fresh (clearAll resets it); others
        // only when more options is on. Reopenable Effects sets prevAType. The layers drawer
        // closes, and the no-tool bar shows only when the panel is hidden.
        protected void toggleFooterOptions(ToolType atype, boolean clearAll) {
                boolean cv = getMoreOptionsVisibility(atype);

                if (atype == ToolType.Text ||
                        atype == ToolType.Shapes ||
                        isTransformToolType(atype) ||
                        isSelectionToolType(atype) ||
                        isFillAreaTool(atype) ||
                        isPencilTool(atype) ||
                        atype == ToolType.Align ||
                        atype == ToolType.Zoom ||
                        atype == ToolType.LayerProperties

                        ) {
                        cv = true;
                        _buildToolPanel(atype, clearAll);
                }

                if (cv) {
                        updateMoreOptionsVisibility(atype);
                }

                if (atype == ToolType.Effects && reopenEffectsActionMode()) {
                        prevAType = ToolType.Effects;
                        D.w("prevAType=" + prevAType);
                }

                toggleLayers(false);
                updateActionBar();
                getToolbarView(atype).setVisibility(cv ? View.VISIBLE : View.GONE);
                no_tool_options.setVisibility(!cv ? View.VISIBLE : View.GONE);
        }

        // Toggles the layer's selection and highlights its thumbnail.
        protected void toggleLayerSelect(BELayer layer) {
                if (noNewActionAllowed()) return;

                boolean b = !layer.isSelected();
                getCurTab().selectLayer(b ? layer : null);

                if (b) layersView.selectTab(layer.listItem);
        }

    // Pads the editor body by the drawer width while visible so content is not covered, and
    // relocks the drawer.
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
        final int w = editor_body_drawer.getWidth();
        editor_body.setPadding(0, 0, visible ? w : 0, 0);
        _updateLayersLock();
    }

    // The current document is trimmed only from High up; others at every level.
    public void trimMemory(BEDocument.MemoryTrimLevel level) {
        for (BEDocument b : tabs)
            if (b != getCurTab() || level.compareTo(BEDocument.MemoryTrimLevel.High) >= 0)
                b.trimMemory(level);
    }

    // Stack of ProgressSteps shown in the status bar. interrupt() marks it, and the next add or
    // update clears all steps and throws BEProgressInterruptedError in the calling thread.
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
         * Ends the step and all later ones; ending the first also clears a pending interruption.
         */
        protected void _endStep(int idx) {
            if (idx == 0) // reset interruption status
                interrupted = false;
            // also end all subsequent steps
            _removeSteps(idx);
            _checkAndUpdate(steps.size() > 0);
        }

        protected void _removeSteps(int idx) {
            for (int i = steps.size() - 1; i >= idx; i--)
                steps.get(i).markAsCancelled();
            steps.subList(idx, steps.size()).clear();
        }

        /**
         * setVisibility: true shows, false hides, null only updates the text.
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
            // Text-only updates are throttled to one per 80 ms.
            if (setVisibility == null && ns < lastUpdateNs + 80000000) // don't update
                return;
            lastUpdateNs = ns;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
         * Ends the most recent step with that label.
         */
        public synchronized void endStep(String label) {
            for (int i = steps.size() - 1; i >= 0; i--)
                if (steps.get(i).label.equals(label)) {
                    _endStep(i);
                    break;
                }
        }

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
         * e.g. step 'Loading' at 3 of 10 gives 'loading (' plus the progress text plus ')'.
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
         * Only marks; the worker throws on its next update.
         */
        public synchronized void interrupt() {
            if (steps.size() > 0) {
                interrupted = true;
                _scheduleUiUpdate(false);
            }
        }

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
        /**
         * Tool this mode serves; startActionMode compares it to decide whether to restart.
         */
        protected ToolType type = null;

        public OptionsActionMode(ActionModeCompat amc) {
            super(amc, "options");
            closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_close_black_24dp, Color.WHITE);
        }

        public boolean onActionItemClicked(ActionMode am, MenuItem item) {
            D.w();
            return true;
        }

        /**
         * Keeps the mode so the title can change later, e.g. to a filter's title.
         */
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
            return false;
        }

        @Override
        public String toString() {
            return "{OptionsActionMode name=" + name + " type=" + type + " pointer=" + super.toString() + "}";
        }
    }
    /* END ActionModes */

    protected Object unser(byte[] obytes) throws IOException, ClassNotFoundException {
        // Null blobs stay null.
        if (obytes == null)
            return null;
        ByteArrayInputStream b = new ByteArrayInputStream(obytes);
        ObjectInputStream o = new ObjectInputStream(b);
        return o.readObject();
    }

    // Detaches background callbacks and empties groups so views can be collected; AdapterViews are
    // skipped, since removeAllViews is unsupported on them.
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void updateActionBar() {
        // Tabs show only with documents and no tool mode.
        toggleActionbarTabs(tabs.size() > 0 && (actionModeCompat.getActionModeListener() == null || actionModeCompat.getActionModeListener() == layersAM));
    }

    protected void updateActionbarSelectedTab() {
        if (tabsAdapter != null)
            tabsAdapter.notifyDataSetChanged();
    }

    // List mode shows categories, pager and presets when a filter is picked; panel mode hides
    // them.
    protected void updateFiltersLayout() {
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
        // Rebuilds the panel only with a filter chosen.
        if (chosen_details_filter_id >= 0)
            _buildToolPanel(ToolType.Effects, changedFilter);
    }

    protected void updateLayersActionMode() {
        // Only while the move tool is active.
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
        // Follows the history's undo and redo state.
        if (hasCurTab()) {
            if (mnuMainUndo != null)
                mnuMainUndo.setEnabled(getCurTab().layersHistory.canUndo(1));
            if (mnuMainRedo != null)
                mnuMainRedo.setEnabled(getCurTab().layersHistory.canRedo(1));
        }
    }

    // Unsaved documents get a '*' prefix, e.g. 'photo.jpg' shows '*photo.jpg'.
    public void updateTitle() {
        try {
            if (exiting || !hasCurTab())
                return;
            String name = getCurTab().name;
            if (!getCurTab().saved)
                name = "*" + name;
            int idx = tabs.indexOf(getCurTab());
            if (idx > -1) {
                activity.tabLayout.getTabAt(idx).setText(name);
            }
        } catch (Throwable e) {
            handleProcessError(e);
        }
    }
}
