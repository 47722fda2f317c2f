/*
 * Drives an image editor on one screen. onCreate inflates a single layout, caches its panels and
 * controls in fields, and attaches listeners to the tool buttons, sliders and edits, so later code
 * mostly toggles visibility and passes values into tool objects. Open projects are IEView
 * instances kept in ies, each with a button in files_list. ie is the selected one, and the
 * IEViewEvents callback built in addIE keeps layer buttons, thumbnails, zoom fields and the title
 * in step with it. Saved actions pass through SQLoh as rows of serialized command parameters, and
 * getCommand turns them back into Command objects. Preferences hold the theme, recent files, ad
 * counters and options, and onActivityResult sends picker, camera, import and settings results on
 * to loadImage, addLayerFromFile, save or processIntent.
 */
package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zalvotec.BitmapEditor.SQLoh;
import com.zalvotec.BitmapEditor.SerializablePath;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.commands.AutocropCommand;
import com.zalvotec.ImageEditor.commands.ColorsCommand;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.CropCommand;
import com.zalvotec.ImageEditor.commands.DrawPathCommand;
import com.zalvotec.ImageEditor.commands.DrawTextCommand;
import com.zalvotec.ImageEditor.commands.FillCommand;
import com.zalvotec.ImageEditor.commands.FiltersCommand;
import com.zalvotec.ImageEditor.commands.FlipCommand;
import com.zalvotec.ImageEditor.commands.FramesCommand;
import com.zalvotec.ImageEditor.commands.MergeCommand;
import com.zalvotec.ImageEditor.commands.MoveCommand;
import com.zalvotec.ImageEditor.commands.ResizeCommand;
import com.zalvotec.ImageEditor.commands.RotateCommand;
import com.zalvotec.ImageEditor.commands.SelectionSeparateCommand;
import com.zalvotec.ImageEditor.commands.ShapeCommand;
import com.zalvotec.ImageEditor.commands.StickersCommand;
import com.zalvotec.ImageEditor.tool.ColorsTool;
import com.zalvotec.ImageEditor.tool.EraseTool;
import com.zalvotec.ImageEditor.tool.FillTool;
import com.zalvotec.ImageEditor.tool.FiltersTool;
import com.zalvotec.ImageEditor.tool.FlipTool;
import com.zalvotec.ImageEditor.tool.FramesTool;
import com.zalvotec.ImageEditor.tool.MoveTool;
import com.zalvotec.ImageEditor.tool.PencilTool;
import com.zalvotec.ImageEditor.tool.StickersTool;
import com.zalvotec.ImageEditor.tool.select.EditRectSelectionTool;
import com.zalvotec.ImageEditor.tool.select.RotateTool;
import com.zalvotec.ImageEditor.tool.select.SelectionTool;
import com.zalvotec.ImageEditor.tool.select.ShapeSelectionTool;
import com.zalvotec.ImageEditor.tool.select.TextTool;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The single editor activity. It holds every option panel, tool instance, setting and open IEView,
 * so these fields make up the whole editor state for one screen.
 *
 * Main editor screen. Each tool button hides main_options, shows that tool's options panel,
 * installs a tool in ie, and hands its cancel listener to assignBackKey. Ok and cancel bring back
 * the main toolbars, and cancel also clears back_shortcut_for_btn.
 */
public class ImageEditor_Activity extends Activity {

	/**
	 * Static and mutable, so every instance of this activity sees the same value. It ends with a
	 * slash so a bare file name such as VMpath_cam can be appended directly.
	 * The camera output file is VMpath followed by VMpath_cam.
	 */
	public static String VMpath = "/mnt/sdcard/Image Editor VM/";
	/**
	 * takePic deletes any file already at this name before it starts the camera. The
	 * TAKE_PICTURE_REQUEST_CODE branch of onActivityResult then loads it as the first layer of a
	 * new Untitled project.
	 */
	public static String VMpath_cam = "camera.jpg";

	//edit mode views
	private View main_options;
	/**
	 * Each panel below is a child of the single inflated layout. hide_all_options sets every one
	 * of them to GONE, and a tool button hides main_options and then shows exactly one panel.
	 */
	private View select_options;
	private View rotate_options;
	private View shape_options;
	private View pencil_options;
	private View text_options;
	private View fill_options;
	private View flip_options;
	private View crop_options;
	private View zoom_options;
	private View resize_options;
	private View move_options;
	private View color_options;
	private View colors_options;
	private View new_options;
	private View effects_options;
	private View align_options;
	private View actions_options;
	private View frames_options;
	private View stickers_options;

	/**
	 * showSplash shows splash_options and hideSplash hides it again through show_main_toolbars.
	 * files is the project list container that the slider resizes against the layers row.
	 */
	private View splash_options;
	private View files;

	/**
	 * onActivityResult compares requestCode by value alone, so a code here and a code below with
	 * the same number land in the same branch.
	 */
	private static final int REQ_SYSTEM_SETTINGS = 1;
	private static final int REQ_OPENFILE = 2;
	private static final int REQ_SAVEFILE = 3;

	/**
	 * Codes passed to startActivityForResult or AppChooser.startActivity. onActivityResult checks
	 * them only after it has seen RESULT_OK.
	 */
	private static final int IMPORT_PICTURE_REQUEST_CODE = 2;
	private static final int TAKE_PICTURE_REQUEST_CODE = 3;
	private static final int IMPORT_STICKER_REQUEST_CODE = 4;
	private static final int IMPORT_FRAME_REQUEST_CODE = 5;

	/**
	 * Item ids given to menu.add in onCreateOptionsMenu and compared in onOptionsItemSelected.
	 * Each id must stay distinct or two items would share one branch.
	 */
	private static final int NEW_ITEM_ID = 0;
	private static final int OPEN_MENU_ITEM_ID = 1;
	private static final int SAVE_MENU_ITEM_ID = 2;
	private static final int SAVE_AS_MENU_ITEM_ID = 3;
	private static final int EXIT_ITEM_ID = 4;
	private static final int PASTE_MENU_ITEM_ID = 6;
	private static final int PASTE_FROM_MENU_ITEM_ID = 7;
	private static final int NEW_LAYER_ITEM_ID = 8;
	private static final int SETTINGS_ITEM_ID = 9;
	private static final int NEW_FROM_CAM_ITEM_ID = 10;
	private static final int AUTOCROP_ITEM_ID = 11;
	private static final int UNDO_ITEM_ID = 12;
	private static final int REDO_ITEM_ID = 13;
	private static final int MERGE_ITEM_ID = 14;

	/**
	 * open() passes OPEN_PICTURE_REQUEST_CODE. save_as passes the literal 1 to AppChooser, and
	 * that value matches SAVE_AS_PICTURE_REQUEST_CODE, so the chosen path returns to the save-as
	 * branch.
	 */
	private static final int OPEN_PICTURE_REQUEST_CODE = 0;
	private static final int SAVE_AS_PICTURE_REQUEST_CODE = 1;

	private RelativeLayout mainLayout;

    private RelativeLayout body;
    /**
     * selectIE replaces this field, and deleteIE sets it to null when it closes the selected
     * project. The handlers reach the selected project's state through ie.ie.
     */
    private IEView ie;			// IE view
    /**
     * show_color_picker stores the panel it hides here. Color ok and cancel make it visible again,
     * so the picker returns to whichever tool opened it.
     */
    private View currView;
    private LinearLayout footer;

	private LinearLayout layers_list;
	private HorizontalScrollView layers;
	/**
	 * The touch listener set in onCreate splits the row between files and layers by layout weight
	 * while the handle is dragged.
	 */
	private View slider;

	private View titlebar;
	private View toolbar;

	//main
	public boolean autorun_set_wallpaper = false;

	//settings
	private int misStartsWithoutAd;
	/**
	 * Starting value of the ad countdown. loadSettings lowers the stored count on each start while
	 * ads are off, so with 20 the twentieth such start turns show_ads on and sets the count back
	 * to 20.
	 */
	private int misStartsWithoutAd_Default = 20;
	/**
	 * loadTheme maps ThemeBlack to R.style.ThemeBlack and any other value to ThemeWhite. After the
	 * settings screen returns, a changed value makes onActivityResult restart the activity.
	 */
	public String misTheme = "ThemeBlack";
	/**
	 * The two most recent paths, newest first. saveLastOpened moves slot 1 into slot 2, and
	 * showSplash adds a reopen button for each slot that is not empty.
	 */
	private String sett_last_opened_1 = "";
	private String sett_last_opened_2 = "";
	/**
	 * The version code at which the what's-new dialog was last shown. showWhatsNew shows the
	 * dialog again only when the installed versionCode is larger.
	 */
	private int mis_whatsnew_on = 0;
	/**
	 * Bound to the settings_optimize checkbox in onCreate, which writes every change back under
	 * the same preference key.
	 */
	public boolean sett_optimize = true;
	/**
	 * Loaded by loadSettings. select_filters_category reads it each time it lists a category.
	 */
	private boolean sett_hidesloweffects = true;

	//colors
	private EditText color_R_edit;
	private EditText color_G_edit;
	private EditText color_B_edit;
	private EditText color_HEX_edit;
	/**
	 * ARGB color handed to the pencil, fill, shape and text tools; 0xFFFF0000 is opaque red.
	 * show_color_picker copies it into prevColor, and reset("color") restores it from there.
	 */
	private int currColor = 0xFFFF0000;
	private int prevColor = currColor;
	private SurfaceView color_preview_sv;

	//color extended
	private EditText color_hue_edit;
	private SeekBar color_hue_seek;
	private EditText color_sat_edit;
	private SeekBar color_sat_seek;
	private EditText color_bri_edit;
	private SeekBar color_bri_seek;

	private EditText color_alp_edit;
	private SeekBar color_alp_seek;

	//pencil
	private SeekBar pencil_seek;
	private EditText pencil_edit;
	/**
	 * Stroke width in pixels. The pencil bar writes progress + 1, so the default progress 39 gives
	 * 40, and progress 0 gives the minimum of 1.
	 */
	private int currPencilSize = 40;//pixels

	//zoom
	private SeekBar zoom_seek;
	private EditText zoom_edit;
	/**
	 * The zoom captured when the zoom panel opens. Zoom cancel restores it, and zoom ok overwrites
	 * it with the typed percent divided by 100.
	 */
	private float prevZoom = 1.0f;

	//rotate
	private SeekBar rotate_seek;
	private EditText rotate_edit;

	//text
	private SeekBar text_size_seek;
	public EditText text_size_edit;
	public EditText text_phrase;
	public CheckBox text_bold;
	public CheckBox text_italic;
	public Spinner text_font;

	//shapes
	private SeekBar shape_sweep_angle_seek;
	public EditText shape_sweep_angle_edit;
	private EditText shape_width;
	private EditText shape_height;
	private SeekBar shape_start_angle_seek;
	public EditText shape_start_angle_edit;
	private SeekBar shape_stroke_width_seek;
	public EditText shape_stroke_width_edit;
	public Spinner shape_type;

	//move
	private EditText move_edit_x;
	private EditText move_edit_y;
	public Spinner move_overlay_spin;
	private SeekBar move_alpha_seek;
	private EditText move_alpha_edit;
	/**
	 * Position captured by backupLayerState or the align button. reset("move") copies it into the
	 * edit fields, while reset("align") writes it straight back to the layer.
	 */
	private Point prevMove;
	/**
	 * prevAlpha and prevOverlay are captured with prevMove, so a move cancel can put back opacity
	 * and blend mode as well as position.
	 */
	private float prevAlpha;
	private int prevOverlay;

	private EditText crop_left;
	private EditText crop_top;
	private EditText crop_right;
	private EditText crop_bottom;
	private EditText crop_width;
	private EditText crop_height;

	private EditText resize_width;
	private EditText resize_height;
	private CheckBox settings_optimize;

	private EditText new_width;
	private EditText new_height;
	private ToggleButton new_transparent;
	private EditText colors_bri_edit;
	private SeekBar colors_bri_seek;
	private EditText colors_con_edit;
	private SeekBar colors_con_seek;
	private EditText colors_sat_edit;
	private SeekBar colors_sat_seek;

	//fill
	private SeekBar fill_toleration_seek;
	private EditText fill_toleration_edit;
	public CheckBox fill_preserve;
	public CheckBox fill_erase;
	public TextView fill_info;

	//effects
	private LinearLayout effects_holder;
	private LinearLayout effects_holder_cat;
	private HorizontalScrollView effects_list_cat;
	private View effects_list;
	public ToggleButton effects_preview;
	private TextView effects_no_prop;
	private View effects_properties;
	private View effects_gallery;
	private FiltersTool ft;
	private ColorsTool ct;
	private FillTool fit;
	private PencilTool pt;
	private MoveTool mt;
	private EraseTool et;
	private RotateTool rt;
	private EditRectSelectionTool erst;
	private SelectionTool st;
	private TextTool textT;
	private FlipTool flipT;
	private ShapeSelectionTool sst;
	private FramesTool framesT;
	/**
	 * Filter definitions from Filter.getFilters. selected_filter is an index into this list, and
	 * the filter buttons carry the same index as their tag.
	 */
	private ArrayList<Filter> filters;
	private StickersTool stickersT;

    private Context mContext;

	AlertDialog progress_dialog;
	AlertDialog whatsnew_dialog;

	private RadioButton flip_horizontal;
	private RadioButton flip_vertical;

	private String TAG = "ImageEditor_Activity";

	private TextView didyouknow_content;

	private HorizontalScrollView actions;
	private LinearLayout actions_list;

	/**
	 * Cancel handlers are kept in fields so onKeyUp can run one through back_shortcut_for_btn when
	 * back is pressed inside a tool panel.
	 */
	View.OnClickListener new_cancel_listener;
	View.OnClickListener select_cancel_listener;
	View.OnClickListener zoom_cancel_listener;
	View.OnClickListener rotate_cancel_listener;
	View.OnClickListener pencil_cancel_listener;
	View.OnClickListener fill_cancel_listener;
	View.OnClickListener text_cancel_listener;
	View.OnClickListener shapes_cancel_listener;
	View.OnClickListener flip_cancel_listener;
	View.OnClickListener crop_cancel_listener;
	View.OnClickListener resize_cancel_listener;
	View.OnClickListener colors_cancel_listener;
	View.OnClickListener color_cancel_listener;
	View.OnClickListener move_cancel_listener;
	View.OnClickListener effects_cancel_listener;
	View.OnClickListener align_cancel_listener;
	View.OnClickListener actions_cancel_listener;
	View.OnClickListener frames_cancel_listener;
	View.OnClickListener stickers_cancel_listener;

	/**
	 * processIntent treats either action as an image to add to the current project instead of a
	 * new project, and GET_FRAME also stretches the added image to the canvas.
	 */
	final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
	final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";

	final String INTENT_EDIT_WITH_STICKER = "imageeditor.intent.action.EDIT_WITH_STICKER";
	final String INTENT_EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";

	/**
	 * processIntent opens this path even when a project already uses it, and loadImage names it
	 * Untitled without recording it among the recent files.
	 */
	public final String tmp_ie_transfer_file_path = "/mnt/sdcard/tmp_ie_transfer_file.png";

    /**
     * Filled by init_integrated_apps and passed to AppChooser for save-as and for the sticker and
     * frame collection launches.
     */
    List<App> apps;
	/**
	 * Ids for showDialog, built in onCreateDialog. They must not clash with the 1001 to 1003 ids
	 * used there for AppChooser dialogs.
	 */
	private final int DIALOG_EXIT_APP = 0;
	private final int DLG_WHATSNEW = 1;
	private final int DLG_RENAME = 2;
	private final int DLG_INFO = 3;

	public TextView status_text;

	private HorizontalScrollView saved_actions;
	private LinearLayout saved_actions_list;

	AssetManager am;

	public ProgressBar status_progress;

	public ArrayList<FontInfo> fontInfos = new ArrayList<FontInfo>();

	boolean fonts_initialised = false;
	boolean overlays_initialised = false;

	/**
	 * Number of property rows in the effects layout, named effects_seek_0 up to effects_seek_8. It
	 * also bounds how many serialized parameters a stored command writes and reads back.
	 */
	int maxProps = 9;//number of effects properties...
	private LinearLayout ad_holder;

	private AdView adView;

	/**
	 * Set by onStartProgress and cleared by onEndProgress, which handle_process_error and deleteIE
	 * also call.
	 */
	public boolean inProgress;

	/**
	 * Set once the category buttons exist. select_filter and applyEffects do nothing while it is
	 * false.
	 */
	private boolean filters_initilised = false;
	private int selected_filter = -1;

	/**
	 * Cleared whenever frames_holder is emptied, so the next visit to the frames panel rebuilds
	 * its buttons. select_frame and applyFrame return early while it is false.
	 */
	private boolean frames_initilised = false;
	private int selected_frame = -1;
	private boolean stickers_initilised = false;
	private int selected_sticker = -1;

	/**
	 * list of currently opened IE
	 */
	private ArrayList<IEView> ies = new ArrayList<IEView>();
	
	private String[] frames;
	private String[] frames_names;
	private String[] stickers;
	private String[] stickers_names;

	/**
	 * True until processIntent first runs with no intent data. That first run resets the New
	 * fields and shows the splash; later runs only refresh the selected project.
	 */
	private boolean autocreateNew = true;
	private boolean show_ads = false;
	/**
	 * Set when flip, colors, a filter, a frame or a sticker begins a preview, and cleared again by
	 * the ok and cancel handlers of those panels.
	 */
	public boolean staticView = false;

	/**
	 * row holds the cursor of the last query. refresh_saved_actions and refresh_action_commands
	 * close it before they replace it. curr_action is the id of the selected saved action, or 0
	 * for the undo history.
	 */
	SQLoh db = null;
	Cursor row = null;
	int curr_action = 0;

	/**
	 * Set when the rotate, resize and crop panels open, and cleared by their ok and cancel
	 * handlers and by the align button.
	 */
	public boolean previewMode = false;
	
	/**
	 * tells which tool button's onclick should act as back key
	 */
	View.OnClickListener back_shortcut_for_btn = null;
	String dlg_info_message = "";

	/**
	 * The first button of saved_actions_list, tagged 0. The context menu and onUndo compare
	 * curr_action_btn with it to tell the undo history from a saved action.
	 */
	CheckButton undo_history = null;

	View curr_action_btn = null;
	
	/**
	 * Layers that were redrawn during an Action and wait thumb update.
	 * Created up front so it can be added to without a null check.
	 */
	ArrayList<IELayer> redrawnLayers = new ArrayList<IELayer>();
	
	boolean colors_initialised = false;

	/**
	 * Reopen buttons added by showSplash. Its next call removes them first so they do not pile up.
	 */
	ArrayList<Button> splashRecent = new ArrayList<Button>();
	/**
	 * The view whose context menu is open. onContextItemSelected checks its parent to learn which
	 * list the chosen item belongs to.
	 */
	private View contextMenuView = null;
	/**
	 * The saved-action button being renamed. The DLG_RENAME dialog reads its text and its tag,
	 * which is the row id.
	 */
	CheckButton renameActionBtn = null;
	
	/**
	 * The layer chosen with layer_copy and the project it came from. deleteIE clears both when
	 * that project closes, and paste_layer copies the layer's bitmap into the project whose button
	 * was long-pressed.
	 */
	IELayer copy_layer = null;
	IEView copy_layer_iev = null;

	/**
	 * Set by the copy items of the actions list and written into a saved action by
	 * saved_action_paste.
	 */
	Command copyCommand = null;

	/**
	 * Set by onKeyLongPress for back. The key-up that follows clears it and is consumed, so a long
	 * press does not also toggle the splash.
	 */
	private boolean longPressed = false;

	/**
	 * Set by the effects cancel when it only steps back from the properties to the gallery.
	 * onKeyUp then keeps the effects cancel as the back shortcut for one more press.
	 */
	private boolean keep_back_shortcut = false;
	public CheckBox pencil_erase;
	public CheckBox pencil_smooth;
	
	/* FRAMES */
	private LinearLayout frames_holder;
	private View frames_list;
	
	/* STICKERS */
	private LinearLayout stickers_holder;
	private View stickers_list;
	private LinearLayout files_list;
	/**
	 * True while updateHSVseekBars moves the HSV and alpha bars, so their listeners do not write
	 * back into the edits and recompute the color.
	 */
	boolean forceNoSeekProgressEvent;
	/**
	 * Set by exit and restartApp. While it is true handle_process_error shows no toast and does
	 * not reset the progress bar.
	 */
	boolean exiting;
	/**
	 * Shows that this activity started the settings screen. onActivityResult reloads settings only
	 * when it is set, then clears it.
	 */
	private boolean settingsRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		D.activate(this);
		D.clear("activity created: " + this);
		D.e("(savedInstanceState)");
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which comes later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this.getApplicationContext();

		// clearVM runs before loadSettings, so it empties the folder at the VMpath value held at
		// that moment. loadSettings may then replace VMpath and creates that folder, and loadTheme
		// must follow it so misTheme is current before setContentView.
		clearVM();
		loadSettings();
		loadTheme();
		init_integrated_apps();
		db = new SQLoh(this);					// load DB
		
		// Filters and the frame and sticker arrays are loaded before the layout so the init
		// methods can index them. frames_names and stickers_names must match their value arrays
		// position by position.
		filters = Filter.getFilters();
		frames = getResources().getStringArray(R.array.frames_values);
		frames_names = getResources().getStringArray(R.array.frames_names);
		stickers = getResources().getStringArray(R.array.stickers_values);
		stickers_names = getResources().getStringArray(R.array.stickers_names);
		
		// If inflating the layout throws, onCreate reports the error and returns before any view
		// field is set.
		try {
			setContentView(R.layout.image_editor);
		} catch (Throwable e) {
			handle_process_error(e);
			return;
		}
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		files = findViewById(R.id.files);
		files_list = (LinearLayout) findViewById(R.id.files_list);
		splash_options = findViewById(R.id.splash_options);
		actions_options = findViewById(R.id.actions_options);
		actions = (HorizontalScrollView) findViewById(R.id.actions);
		actions_list = (LinearLayout) findViewById(R.id.actions_list);
		saved_actions = (HorizontalScrollView) findViewById(R.id.saved_actions);
		saved_actions_list = (LinearLayout) findViewById(R.id.saved_actions_list);
		slider = findViewById(R.id.slider);
		body = (RelativeLayout) findViewById(R.id.body);
		footer = (LinearLayout) findViewById(R.id.footer);
		titlebar = findViewById(R.id.titlebar);
		toolbar = findViewById(R.id.toolbar);
		ad_holder = (LinearLayout) findViewById(R.id.ad_holder);
		
		new_options = findViewById(R.id.new_options);
		new_width = (EditText) findViewById(R.id.new_width);
		new_height = (EditText) findViewById(R.id.new_height);
		new_transparent = (ToggleButton) findViewById(R.id.new_transparent);
		move_options = findViewById(R.id.move_options);
		move_edit_x = (EditText) findViewById(R.id.move_edit_x);
		move_edit_y = (EditText) findViewById(R.id.move_edit_y);
		move_alpha_seek = (SeekBar) findViewById(R.id.move_alpha_seek);
		move_alpha_edit = (EditText) findViewById(R.id.move_alpha_edit);
		move_overlay_spin = (Spinner) findViewById(R.id.move_overlay_spin);
		align_options = findViewById(R.id.align_options);
		select_options = findViewById(R.id.select_options);
		zoom_options = findViewById(R.id.zoom_options);
		zoom_seek = (SeekBar) findViewById(R.id.zoom_seek);
		zoom_edit = (EditText) findViewById(R.id.zoom_edit);
		rotate_options = findViewById(R.id.rotate_options);
		rotate_seek = (SeekBar) findViewById(R.id.rotate_seek);
		rotate_edit = (EditText) findViewById(R.id.rotate_edit);
		flip_options = findViewById(R.id.flip_options);
		flip_horizontal = (RadioButton) findViewById(R.id.flip_horizontal);
		flip_vertical = (RadioButton) findViewById(R.id.flip_vertical);
		crop_options = findViewById(R.id.crop_options);
		crop_width = (EditText) findViewById(R.id.crop_width);
		crop_height = (EditText) findViewById(R.id.crop_height);
		crop_left = (EditText) findViewById(R.id.crop_left);
		crop_top = (EditText) findViewById(R.id.crop_top);
		crop_right = (EditText) findViewById(R.id.crop_right);
		crop_bottom = (EditText) findViewById(R.id.crop_bottom);
		resize_options = findViewById(R.id.resize_options);
		resize_width = (EditText) findViewById(R.id.resize_width);
		resize_height = (EditText) findViewById(R.id.resize_height);
		effects_options = findViewById(R.id.effects_options);
		effects_holder = (LinearLayout) findViewById(R.id.effects_holder);
		effects_holder_cat = (LinearLayout) findViewById(R.id.effects_holder_cat);
		effects_properties = findViewById(R.id.effects_properties);
		effects_gallery = findViewById(R.id.effects_gallery);
		effects_list = findViewById(R.id.effects_list);
		effects_list_cat = (HorizontalScrollView) findViewById(R.id.effects_list_cat);
		effects_preview = (ToggleButton) findViewById(R.id.effects_preview);
		effects_no_prop = (TextView) findViewById(R.id.effects_no_prop);
		frames_options = findViewById(R.id.frames_options);
		frames_holder = (LinearLayout) findViewById(R.id.frames_holder);
		frames_list = findViewById(R.id.frames_list);
		stickers_options = findViewById(R.id.stickers_options);
		stickers_holder = (LinearLayout) findViewById(R.id.stickers_holder);
		stickers_list = findViewById(R.id.stickers_list);
		layers_list = (LinearLayout) findViewById(R.id.layers_list);
		layers = (HorizontalScrollView) findViewById(R.id.layers);
		colors_options = findViewById(R.id.colors_options);
		colors_bri_seek = (SeekBar) findViewById(R.id.colors_bri_seek);
		colors_con_seek = (SeekBar) findViewById(R.id.colors_con_seek);
		colors_sat_seek = (SeekBar) findViewById(R.id.colors_sat_seek);
		colors_bri_edit = (EditText) findViewById(R.id.colors_bri_edit);
		colors_con_edit = (EditText) findViewById(R.id.colors_con_edit);
		colors_sat_edit = (EditText) findViewById(R.id.colors_sat_edit);
		color_options = findViewById(R.id.color_options);
		color_bri_seek = (SeekBar) findViewById(R.id.color_bri_seek);
		color_hue_seek = (SeekBar) findViewById(R.id.color_hue_seek);
		color_sat_seek = (SeekBar) findViewById(R.id.color_sat_seek);
		color_alp_seek = (SeekBar) findViewById(R.id.color_alp_seek);
		color_bri_edit = (EditText) findViewById(R.id.color_bri_edit);
		color_hue_edit = (EditText) findViewById(R.id.color_hue_edit);
		color_sat_edit = (EditText) findViewById(R.id.color_sat_edit);
		color_alp_edit = (EditText) findViewById(R.id.color_alp_edit);
		color_R_edit = (EditText) findViewById(R.id.color_R_edit);
		color_G_edit = (EditText) findViewById(R.id.color_G_edit);
		color_B_edit = (EditText) findViewById(R.id.color_B_edit);
		color_HEX_edit = (EditText) findViewById(R.id.color_HEX_edit);
		color_preview_sv = (SurfaceView) findViewById(R.id.color_preview_sv);
		pencil_options = findViewById(R.id.pencil_options);
		pencil_seek = (SeekBar) findViewById(R.id.pencil_seek);
		pencil_edit = (EditText) findViewById(R.id.pencil_edit);
		pencil_erase = (CheckBox) findViewById(R.id.pencil_erase);
		pencil_smooth = (CheckBox) findViewById(R.id.pencil_smooth);
		fill_options = findViewById(R.id.fill_options);
		fill_toleration_seek = (SeekBar) findViewById(R.id.fill_toleration_seek);
		fill_toleration_edit = (EditText) findViewById(R.id.fill_toleration_edit);
		fill_erase = (CheckBox) findViewById(R.id.fill_erase);
		fill_preserve = (CheckBox) findViewById(R.id.fill_preserve);
		fill_info = (TextView) findViewById(R.id.fill_info);
		shape_options = findViewById(R.id.shape_options);
		shape_stroke_width_seek = (SeekBar) findViewById(R.id.shape_stroke_width_seek);
		shape_stroke_width_edit = (EditText) findViewById(R.id.shape_stroke_width_edit);
		shape_start_angle_seek = (SeekBar) findViewById(R.id.shape_start_angle_seek);
		shape_start_angle_edit = (EditText) findViewById(R.id.shape_start_angle_edit);
		shape_sweep_angle_seek = (SeekBar) findViewById(R.id.shape_sweep_angle_seek);
		shape_sweep_angle_edit = (EditText) findViewById(R.id.shape_sweep_angle_edit);
		shape_width = (EditText) findViewById(R.id.shape_width);
		shape_height = (EditText) findViewById(R.id.shape_height);
		shape_type = (Spinner) findViewById(R.id.shape_type);
		text_options = findViewById(R.id.text_options);
		text_phrase = (EditText) findViewById(R.id.text_phrase);
		text_size_seek = (SeekBar) findViewById(R.id.text_size_seek);
		text_size_edit = (EditText) findViewById(R.id.text_size_edit);
		text_font = (Spinner) findViewById(R.id.text_font);
		text_bold = (CheckBox) findViewById(R.id.text_bold);
		text_italic = (CheckBox) findViewById(R.id.text_italic);
		main_options = findViewById(R.id.main_options);
		status_text = (TextView) findViewById(R.id.status_text);
		status_progress = (ProgressBar) findViewById(R.id.status_progress);
		settings_optimize = (CheckBox) findViewById(R.id.settings_optimize);
		
		// The checkbox starts from the loaded setting. Its listener writes every change into
		// sett_optimize and saves it under the same key.
		settings_optimize.setChecked(sett_optimize);
		settings_optimize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sett_optimize = settings_optimize.isChecked();
				saveSetting("sett_optimize", sett_optimize);
			}
		});
		didyouknow_content = (TextView)findViewById(R.id.didyouknow_content);
		
		// dragging the slider splits the width between the files and layers panels
		slider.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_MOVE is handled, and returning false lets other handlers see the
				// touch. On a 720 pixel wide screen, a drag to x 200 gives files the weight 520
				// and layers the weight 200. Positions within 100 pixels of either edge are
				// ignored.
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					float sepX, sepX2;
					
					sepX = event.getRawX();
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					int width = metrics.widthPixels;
					sepX2 = width - sepX;
					
					float minW = 100;
					
					if( ( sepX > minW ) && ( sepX2 > minW ) ) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)files.getLayoutParams();
						lp.weight = sepX2 ;
						files.setLayoutParams(lp);
						LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)layers.getLayoutParams();
						lp1.weight = sepX;
						layers.setLayoutParams(lp1);
					}
					
					break;
				}
				return false;
			}
		});
		
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		/* ****************** [ NEW TOOL ] ********************** */
		
		// new buttons
		setOnFocusSelectAll(new_width);
		setOnFocusSelectAll(new_height);
		// Ok hides the panel, clears the back shortcut and builds a project from new_width and
		// new_height. Cancel only switches the tool of any open project back to MoveTool.
		findViewById(R.id.new_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show_main_toolbars();
				new_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
				create_new();
			}
		});
		findViewById(R.id.new_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset("new");
			}
		});
		new_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ie can be null here because New is offered before any project exists, so this
				// handler checks ie itself instead of calling noNewActionAllowed.
				if(ie != null) {
					ie.changeTool(new MoveTool());
					ie.invalidate();
				}
				show_main_toolbars();
				new_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.new_cancel).setOnClickListener(new_cancel_listener);
		
		
		/* ****************** [ MOVE TOOL ] ********************** */
		
		// move buttons
		setOnFocusSelectAll(move_edit_x);
		setOnFocusSelectAll(move_edit_y);
		setOnFocusSelectAll(move_alpha_edit);
		
		move_alpha_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				if(ie.getCurrLayer() == null) {
					msg(R.string.no_layer_selected);
					return;
				}
				float p;
				// Progress is divided by 10000, so progress 5000 gives alpha 0.5 and shows 50 in
				// the edit. The layer field changes at once and is redrawn, with no command
				// recorded here.
				p = progress / 10000.0F;
				move_alpha_edit.setText(String.valueOf( Math.round(100*p) ));
				ie.getCurrLayer().alpha = p;
				ie.refresh(false, true);
			}
		});
		// A new selection sets the current layer's blend mode from IEView.getOverlay at the chosen
		// spinner position and redraws. Without a selected layer it only shows a message.
		move_overlay_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if(noNewActionAllowed())
					return;
				
				if(ie.getCurrLayer() == null) {
					msg(R.string.no_layer_selected);
					return;
				}
				
				ie.getCurrLayer().overlay = IEView.getOverlay(move_overlay_spin.getSelectedItemPosition());
				ie.refresh(false, true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				if(noNewActionAllowed())
					return;

				ie.refresh(false, true);
			}
		});
		findViewById(R.id.move).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// Move needs a selected layer. The ResizeListener copies the layer's left and top
				// into the x and y edits while the user drags on the canvas.
				if(ie.ie.currLayer == null) {
					msg(R.string.alert_select_layer_to_position);
					return;
				}
					
				mt = new MoveTool(new ResizeListener() {
					@Override
					public void onResize(Rect bounds) {
						if(noNewActionAllowed())
							return;
						
						if(ie.ie.currLayer == null)
							return;
							
						move_edit_x.setText(String.valueOf(bounds.left));
						move_edit_y.setText(String.valueOf(bounds.top));
					}
				});
				ie.changeTool(mt);
				main_options.setVisibility(View.GONE);
				move_options.setVisibility(View.VISIBLE);
				// backupLayerState records position, alpha and overlay before any change, so
				// cancel can restore them through reset("move").
				backupLayerState();
				assignBackKey(move_cancel_listener);
			}
		});
				
		findViewById(R.id.move_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// updateMove applies whatever the edit fields hold, so a value typed after the
				// last drag wins.
				updateMove();
				show_main_toolbars();
				move_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.move_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("move");
			}
		});
		
		move_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// reset("move") runs after the tool switch. It writes the backed-up values into
				// the fields, and its updateMove call puts them back on the layer.
				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				move_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
				reset("move");
			}
		};
		findViewById(R.id.move_cancel).setOnClickListener(move_cancel_listener);
		
		/* [ ALIGN ] */
		findViewById(R.id.align).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				if(ie.ie.currLayer == null) {
					msg(t(R.string.alert_select_layer_to_align));
					return;
				}
					
				// The align panel works on the selected layer and needs one to open. prevMove is
				// taken before any align button runs, and reset("align") writes it straight back,
				// so opening the panel leaves the layer where it was.
				mt = new MoveTool();
				ie.changeTool(mt);
				main_options.setVisibility(View.GONE);
				align_options.setVisibility(View.VISIBLE);
				prevMove = new Point(ie.ie.currLayer.x, ie.ie.currLayer.y);
				reset("align");
				previewMode = false;
				assignBackKey(align_cancel_listener);
			}
		});
		findViewById(R.id.align_hor_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// With a selected layer only that layer moves; with none, every layer in
				// ie.ie.layers is aligned. moved stays false when every target already sits at the
				// edge, and that case shows the already_aligned message.
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					if(ie.ie.currLayer.x != 0) {
						ie.ie.currLayer.x = 0;
						moved = true;
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						if(layer.x != 0) {
							layer.x = 0;
							moved = true;
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_ver_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					if(ie.ie.currLayer.y != 0) {
						ie.ie.currLayer.y = 0;
						moved = true;
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						if(layer.y != 0) {
							layer.y = 0;
							moved = true;
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_hor_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					// The right edge puts x at canvas width minus layer width: a 300 wide layer on
					// an 800 wide canvas gets x 500.
					int nx = ie.ie.cCanvasWidth - ie.ie.currLayer.getW();
					if(ie.ie.currLayer.x != nx) {
						ie.ie.currLayer.x = nx;
						moved = true;
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						int nx = ie.ie.cCanvasWidth - layer.getW();
						if(layer.x != nx) {
							layer.x = nx;
							moved = true;
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_ver_bottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					int ny = ie.ie.cCanvasHeight - ie.ie.currLayer.getH();
					if(ie.ie.currLayer.y != ny) {
						ie.ie.currLayer.y = ny;
						moved = true;
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						int ny = ie.ie.cCanvasHeight - layer.getH();
						if(layer.y != ny) {
							layer.y = ny;
							moved = true;
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_hor_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					// Integer division rounds the offset down: a 300 wide layer on an 801 wide
					// canvas gets x 250.
					int ny = (ie.ie.cCanvasWidth - ie.ie.currLayer.getW()) / 2;
					if(ie.ie.currLayer.x != ny) {
						ie.ie.currLayer.x = ny;
						moved = true;
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						int nx = (ie.ie.cCanvasWidth - layer.getW()) / 2;
						if(layer.x != nx) {
							layer.x = nx;
							moved = true;
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_ver_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					int ny = (ie.ie.cCanvasHeight - ie.ie.currLayer.getH()) / 2;
					if(ie.ie.currLayer.y != ny) {
						ie.ie.currLayer.y = ny;
						moved = true;
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						int ny = (ie.ie.cCanvasHeight - layer.getH()) / 2;
						if(layer.y != ny) {
							layer.y = ny;
							moved = true;
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_hor_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					// Puts the layer just outside the vertical center line, on the side where its
					// own center already lies. On an 800 wide canvas a 200 wide layer at x 500 has
					// its center at 600, past 400, so x becomes 400; at x 100 its center is 200,
					// so x becomes 400 - 200 = 200 and its right edge touches the center.
					if(ie.ie.currLayer.x + ie.ie.currLayer.getW()/2 > ie.ie.cCanvasWidth/2) {
						int nx = ie.ie.cCanvasWidth/2;
						if(ie.ie.currLayer.x != nx) {
							ie.ie.currLayer.x = nx;
							moved = true;
						}
					} else {
						int nx = ie.ie.cCanvasWidth/2 - ie.ie.currLayer.getW();
						if(ie.ie.currLayer.x != nx) {
							ie.ie.currLayer.x = nx;
							moved = true;
						}
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						if(layer.x + layer.getW()/2 > ie.ie.cCanvasWidth/2) {
							int nx = ie.ie.cCanvasWidth/2;
							if(layer.x != nx) {
								layer.x = nx;
								moved = true;
							}
						} else {
							int nx = ie.ie.cCanvasWidth/2 - layer.getW();
							if(layer.x != nx) {
								layer.x = nx;
								moved = true;
							}
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_ver_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					// The same rule as the horizontal out button, applied to y and heights with
					// the horizontal center line of the canvas.
					if(ie.ie.currLayer.y + ie.ie.currLayer.getH()/2 > ie.ie.cCanvasHeight/2) {
						int ny = ie.ie.cCanvasHeight/2;
						if(ie.ie.currLayer.y != ny) {
							ie.ie.currLayer.y = ny;
							moved = true;
						}
					} else {
						int ny = ie.ie.cCanvasHeight/2 - ie.ie.currLayer.getH();
						if(ie.ie.currLayer.y != ny) {
							ie.ie.currLayer.y = ny;
							moved = true;
						}
					}
				} else {
					for(IELayer layer : ie.ie.layers) {
						if(layer.y + layer.getH()/2 > ie.ie.cCanvasHeight/2) {
							int ny = ie.ie.cCanvasHeight/2;
							if(layer.y != ny) {
								layer.y = ny;
								moved = true;
							}
						} else {
							int ny = ie.ie.cCanvasHeight/2 - layer.getH();
							if(layer.y != ny) {
								layer.y = ny;
								moved = true;
							}
						}
					}
				}
				if(!moved)
					msg(getResources().getString(R.string.already_aligned));
				
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.align_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// The align buttons have already moved the layers, so ok only closes the panel and
				// keeps the result.
				show_main_toolbars();
				align_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.align_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("align");
			}
		});
		align_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				align_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
				// reset("align") runs after the panel is hidden and puts the current layer back at
				// prevMove.
				reset("align");
			}
		};
		findViewById(R.id.align_cancel).setOnClickListener(align_cancel_listener);
		
		/* ************ [ ZOOM TOOL ] ********************** */
		
		// zoom buttons
		setOnFocusSelectAll(zoom_edit);
		findViewById(R.id.zoom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				ie.changeTool(new MoveTool());
				main_options.setVisibility(View.GONE);
				zoom_options.setVisibility(View.VISIBLE);
				// The zoom from before the panel opened is kept so cancel can restore it.
				prevZoom = ie.ie.getZoom();
				reset("zoom");
				assignBackKey(zoom_cancel_listener);
			}
		});
		zoom_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(noNewActionAllowed())
					return;
				
				ie.refresh(false, false);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				// Progress p means a zoom of p + 1 percent, so the bar's minimum is 1 percent and
				// progress 99 is 100 percent. Drags pass true to setZoom, and onStopTrackingTouch
				// refreshes once the drag ends.
				zoom_edit.setText(String.valueOf(progress+1));
				ie.setZoom((float)(progress+1)/100, true);
			}
		});
		findViewById(R.id.zoom_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				try {
					// The edit field decides the final zoom: 150 becomes 1.5. Text that does not
					// parse keeps the panel open with a message.
					prevZoom = Float.parseFloat(zoom_edit.getText().toString()) / 100;
				} catch (Throwable e) {
					msg(t(R.string.invalid_value_for) + " " + t(R.string.Zoom));
					return;
				}
				ie.setZoom(prevZoom, false);
				updateTitle();
				show_main_toolbars();
				zoom_options.setVisibility(View.GONE);
				updateTitle();
			}
		});
		findViewById(R.id.zoom_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				reset("zoom");
				ie.refresh(false, false);
			}
		});
		findViewById(R.id.zoom_100).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				zoom_edit.setText("100");
				// Setting progress 99 also fires the seek listener, which writes 100 into the edit
				// and sets zoom 1.0 with the drag flag; setZoom then runs again with false.
				zoom_seek.setProgress(99);
				ie.setZoom(1, false);
			}
		});
		
		zoom_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// The zoom captured when the panel opened comes back before the tool is switched.
				ie.setZoom(prevZoom, false);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				zoom_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.zoom_cancel).setOnClickListener(zoom_cancel_listener);
		
		/* ************ [ ROTATE TOOL ] ********************** */
		
		// rotate buttons
		setOnFocusSelectAll(rotate_edit);
		findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				previewMode = true;
				// The RotateListener copies the tool's angle, cut to an int, into the edit and the
				// bar whenever the tool reports a change, for example from a drag on the canvas.
				rt = new RotateTool(ie, new RotateListener() {
					@Override
					public void onRotate(float angle) {
						rotate_edit.setText(String.valueOf((int) angle));
						rotate_seek.setProgress((int) angle);
						ie.refresh(false, true);
					}
				});
				ie.changeTool(rt);
				main_options.setVisibility(View.GONE);
				rotate_options.setVisibility(View.VISIBLE);
				prevZoom = ie.ie.getZoom();
				reset("rotate");
				assignBackKey(rotate_cancel_listener);
			}
		});
		rotate_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				rotate_edit.setText(String.valueOf(progress));
				// The angle passes through the edit text and Float.valueOf, so the tool receives
				// the value the user sees.
				rt.setAngle(Float.valueOf(rotate_edit.getText().toString()));
				ie.refresh(false, true);
			}
		});				
		findViewById(R.id.rotate_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				previewMode = false;
				// The final angle is parsed from the edit and becomes the single parameter of the
				// rotate action on the current tool, after previewMode is cleared.
				ie.doAction(ie.ie.currentTool, "rotate", false, new Object[] {Float.parseFloat(rotate_edit.getText().toString())});
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				rotate_options.setVisibility(View.GONE);
				updateTitle();
			}
		});
		findViewById(R.id.rotate_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("rotate");
			}
		});
		findViewById(R.id.rotate_90).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// snap to the next multiple of 90 degrees
				float ang = Float.parseFloat(rotate_edit.getText().toString());
				// Adding 90 to the multiple of 90 at or below the angle and wrapping at 360 gives
				// the next right angle: 270 becomes 360 % 360 = 0, and 45 becomes 90. The edit
				// then shows a float such as 90.0.
				ang = (float) ((Math.floor(ang / 90) * 90 + 90) % 360); 
				rotate_edit.setText(String.valueOf(ang));
				rotate_seek.setProgress((int) ang);
				rt.setAngle(ang);
				ie.refresh(false, true);
			}
		});
		rotate_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				previewMode = false;
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				rotate_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.rotate_cancel).setOnClickListener(rotate_cancel_listener);

		/* ****************** [ FLIP TOOL ] ********************** */
		
		findViewById(R.id.flip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// A new FlipTool is made on each visit. reset("flip") sets its type to 1 and
				// checks the horizontal radio before the preview runs.
				flipT = new FlipTool(ie);
				ie.changeTool(flipT);
				main_options.setVisibility(View.GONE);
				flip_options.setVisibility(View.VISIBLE);
				reset("flip");
				// Opening flip switches on staticView and immediately previews a type-1 flip, with
				// the preview flag true. Ok and cancel both switch staticView back off.
				staticView = true;
				ie.doAction(ie.ie.currentTool, "flip", true, new Object[] {1});
				assignBackKey(flip_cancel_listener);
			}
		});
		findViewById(R.id.flip_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				staticView = false;
				// The type is read again from the vertical radio, 2 when checked and 1 otherwise,
				// before the final flip action, which passes no params.
				flipT.setType(flip_vertical.isChecked() ? 2 : 1);
				ie.doAction(ie.ie.currentTool, "flip", false, null);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				rotate_options.setVisibility(View.GONE);
				updateTitle();
			}
		});
		findViewById(R.id.flip_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("flip");
			}
		});
		flip_vertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(noNewActionAllowed())
					return;
				D.w("isChecked="+isChecked);
				
				// flipT is null until the flip panel has opened once. After that, each change of
				// the vertical radio re-runs the preview with type 2 or 1.
				if(flipT != null) {
					flipT.setType(isChecked ? 2 : 1);
					ie.doAction(ie.ie.currentTool, "flip", true, null);
				}
			}
		});
		flip_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				staticView = false;
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				flip_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.flip_cancel).setOnClickListener(flip_cancel_listener);
		
		
		
		/* ****************** [ Effects ] ********************** */

		for(int i = 0; i < maxProps; i++) {
			// Rows follow the naming effects_edit_N, effects_seek_N, effects_text_N and
			// effects_property_N for N from 0 to maxProps - 1, and findViewByName resolves them
			// while the app runs.
			setOnFocusSelectAll( (EditText) findViewByName("effects_edit_"+i) );
		}
		findViewById(R.id.effects).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// A fresh FiltersTool per visit. init_filters lists category 0, and
				// selected_filter -1 makes ok, reset and preview show a prompt until a filter is
				// picked.
				ft = new FiltersTool(ie);
				ie.changeTool(ft);
				main_options.setVisibility(View.GONE);
				effects_options.setVisibility(View.VISIBLE);
				
				effects_gallery.setVisibility(View.VISIBLE);
				effects_properties.setVisibility(View.GONE);
				effects_no_prop.setVisibility(View.GONE);
				effects_preview.setChecked(false);
				
				init_filters();
				
				selected_filter = -1;
				assignBackKey(effects_cancel_listener);
			}
		});
		for(int i = 0; i < maxProps; i++) {
			((SeekBar) findViewByName("effects_seek_"+i)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(noNewActionAllowed())
						return;
					D.i("onStopTrackingTouch()");
					// The filter is applied once, when the drag ends, rather than on every
					// progress step.
					applyEffects();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					hideKeyboard();
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(noNewActionAllowed())
						return;
					
					if(selected_filter == -1) {
						msg(t(R.string.alert_select_desired_effect));
						return;
					}
					// the property index is the suffix of the seek bar's resource name
					String id = getResources().getResourceName(seekBar.getId());
					id = id.substring( id.lastIndexOf("_") + 1 );
					int i = Integer.parseInt(id);
					
					String val;
					// Float properties show the bar position as a percent of its max; other types
					// show min plus progress. A float bar with max 10000 at 2500 shows 25, and an
					// integer property with min -50 at progress 80 shows 30.
					if(filters.get(selected_filter).properties[i].type.equals("float")) {
						float p;
						p = (float) progress / (float) seekBar.getMax();
						val = String.valueOf( Math.round(100*p) );
					} else {
						int min = Integer.parseInt(filters.get(selected_filter).properties[i].min);
						val = String.valueOf(min + progress);
					}
					((EditText) findViewByName("effects_edit_"+id)).setText( val );
				}
			});
		}
		findViewById(R.id.effects_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				if(selected_filter == -1) {
					msg(t(R.string.alert_select_desired_effect));
					return;
				}
				// Ok empties the filter buttons and calls the one-argument refresh with true, as
				// the colors and fill ok handlers do, while cancel clears the buffers instead.
				effects_holder.removeAllViews();
				staticView = false;
				ie.refresh(true);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				effects_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.effects_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				if(selected_filter == -1) {
					msg(t(R.string.alert_select_desired_effect));
					return;
				}
				Filter f = filters.get(selected_filter);
				if(f.properties.length > 0)
					reset("effects");
				else
					msg(t(R.string.alert_effect_has_no_properties));
			}
		});
		findViewById(R.id.effects_preview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				if(selected_filter == -1) {
					msg(t(R.string.alert_select_desired_effect));
					effects_preview.setChecked(false);
					return;
				}
				// The toggle only triggers a redraw; applyEffects is what sets the filter values
				// on the tool.
				ie.refresh(true);
			}
		});
		effects_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// Back works in two steps: from the properties view it returns to the gallery and
				// keeps the back shortcut, and from the gallery it closes the panel.
				if(effects_properties.getVisibility() == View.VISIBLE) {
					staticView = false;
					selected_filter = -1;
					effects_gallery.setVisibility(View.VISIBLE);
					effects_properties.setVisibility(View.GONE);
					effects_no_prop.setVisibility(View.GONE);
					effects_preview.setChecked(false);
					ie.clearBuffers(true);
					ie.changeTool(new MoveTool());
					ie.refresh(false, true);
					// keep_back_shortcut tells onKeyUp not to clear back_shortcut_for_btn after
					// this run, so the next back press reaches this handler again.
					keep_back_shortcut = true;
				} else {
					effects_holder.removeAllViews();
					ie.clearBuffers(true);
					staticView = false;
					ie.changeTool(new MoveTool());
					ie.refresh(false, true);
					show_main_toolbars();
					effects_options.setVisibility(View.GONE);
					back_shortcut_for_btn = null;
				}
			}
		};
		findViewById(R.id.effects_cancel).setOnClickListener(effects_cancel_listener);

		/* ****************** [ FRAMES ] ********************** */
	
		findViewById(R.id.frames).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				framesT = new FramesTool(ie);
				ie.changeTool(framesT);
				main_options.setVisibility(View.GONE);
				frames_options.setVisibility(View.VISIBLE);
				frames_list.setVisibility(View.VISIBLE);
				// init_frames builds the buttons only when the flag is clear, and ok and cancel
				// clear it after emptying frames_holder. selected_frame -1 makes ok show a prompt
				// until a frame is picked.
				if(!frames_initilised)
					init_frames();
				selected_frame = -1;
				assignBackKey(frames_cancel_listener);
			}
		});
		findViewById(R.id.frames_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				if(selected_frame == -1) {
					msg(t(R.string.alert_select_desired_effect));
					return;
				}
				frames_holder.removeAllViews();
				frames_initilised = false;
				staticView = false;
				// The chosen frame becomes a FramesCommand over the current layers, with the
				// canvas flag from isCanvasSelected, and the project is then refreshed.
				ie.ie.addCommand( new FramesCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "frame", frames[selected_frame]));
				ie.refresh(true, false);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				frames_options.setVisibility(View.GONE);
			}
		});
		frames_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				frames_holder.removeAllViews();
				frames_initilised = false;
				ie.clearBuffers(true);
				staticView = false;
				ie.changeTool(new MoveTool());
				ie.refresh(false, true);
				show_main_toolbars();
				frames_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.frames_cancel).setOnClickListener(frames_cancel_listener);
		
		
		/* *********************** [ STICKERS ] **************************** */
		
		findViewById(R.id.stickers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// Stickers follow the frames pattern: a new StickersTool, buttons built when the
				// flag is clear, and no sticker selected at first.
				stickersT = new StickersTool(ie);
				ie.changeTool(stickersT);
				main_options.setVisibility(View.GONE);
				stickers_options.setVisibility(View.VISIBLE);
				stickers_list.setVisibility(View.VISIBLE);
				if(!stickers_initilised)
					init_stickers();
				selected_sticker = -1;
				assignBackKey(stickers_cancel_listener);
			}
		});
		findViewById(R.id.stickers_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// The no-argument select_sticker records the selected sticker, or shows a prompt
				// when none has been picked.
				select_sticker();
			}
		});
		stickers_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				stickers_holder.removeAllViews();
				stickers_initilised = false;
				ie.clearBuffers(true);
				staticView = false;
				ie.changeTool(new MoveTool());
				ie.refresh(false, true);
				show_main_toolbars();
				stickers_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.stickers_cancel).setOnClickListener(stickers_cancel_listener);
		
		/* ************************** [ COLORS ] ************************** */

		setOnFocusSelectAll(colors_bri_edit);
		setOnFocusSelectAll(colors_con_edit);
		setOnFocusSelectAll(colors_sat_edit);
		
		findViewById(R.id.colors).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// staticView is set before the ColorsTool is installed. reset("colors") puts all
				// three bars at 5000, which reads as 0 in the edits.
				staticView = true;
				ct = new ColorsTool(ie);
				ie.changeTool(ct);
				main_options.setVisibility(View.GONE);
				colors_options.setVisibility(View.VISIBLE);
				reset("colors");
				assignBackKey(colors_cancel_listener);
			}
		});
		colors_bri_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Bars are centered on 5000 and p = progress / 5000 - 1, so progress 7500 shows
				// 50, 5000 shows 0 and 2500 shows -50. applyColors then reads the edits back.
				float p = progress / 5000.0F - 1;
				colors_bri_edit.setText( String.valueOf( Math.round(100*p) ));
				applyColors();
			}
		});
		colors_con_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				float p = progress / 5000.0F - 1;
				colors_con_edit.setText( String.valueOf( Math.round(100*p) ));
				applyColors();
			}
		});
		colors_sat_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				float p = progress / 5000.0F - 1;
				colors_sat_edit.setText( String.valueOf( Math.round(100*p) ));
				applyColors();
			}
		});
		findViewById(R.id.colors_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				staticView = false;
				ie.refresh(true);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				colors_options.setVisibility(View.GONE);
				updateTitle();
			}
		});
		findViewById(R.id.colors_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("colors");
			}
		});
		colors_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.clearBuffers(true);
				staticView = false;
				ie.changeTool(new MoveTool());
				ie.refresh(false, true);
				show_main_toolbars();
				colors_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.colors_cancel).setOnClickListener(colors_cancel_listener);
		
		/* ************************** [ COLOR ] ************************** */
		
		setOnFocusSelectAll(color_bri_edit);
		setOnFocusSelectAll(color_hue_edit);
		setOnFocusSelectAll(color_sat_edit);
		setOnFocusSelectAll(color_alp_edit);
		setOnFocusSelectAll(color_R_edit);
		setOnFocusSelectAll(color_G_edit);
		setOnFocusSelectAll(color_B_edit);
		setOnFocusSelectAll(color_HEX_edit);
		color_bri_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Focus moves to the matching edit before the drag, so the blur handler in
				// setOnFocusSelectAll later recomputes from that field.
				color_bri_edit.requestFocus();
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				if(forceNoSeekProgressEvent)
					return;
				
				float p;
				// Each HSV bar shows progress / 100 in its edit: hue progress 18000 shows 180, and
				// brightness 5000 shows 50 percent.
				p = progress / 10000.0F;
				color_bri_edit.setText(String.valueOf(Math.round(100 * p)));
				updateColorFromHSV();
			}
		});
		color_hue_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				color_hue_edit.requestFocus();
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				if(forceNoSeekProgressEvent)
					return;

				float p;
				p = progress / 10000.0F;
				color_hue_edit.setText(String.valueOf(Math.round(100 * p)));
				updateColorFromHSV();
			}
		});
		color_sat_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				color_sat_edit.requestFocus();
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				if(forceNoSeekProgressEvent)
					return;

				float p;
				p = progress / 10000.0F;
				color_sat_edit.setText(String.valueOf(Math.round(100 * p)));
				updateColorFromHSV();
			}
		});
		color_alp_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				color_alp_edit.requestFocus();
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				if(forceNoSeekProgressEvent)
					return;

				float p;
				p = progress / 10000.0F;
				color_alp_edit.setText(String.valueOf(Math.round(100 * p)));
				updateColorFromHSV();
			}
		});
		
		findViewById(R.id.color_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// Ok leaves currColor as the update methods set it and shows the panel saved in
				// currView again.
				currView.setVisibility(View.VISIBLE);
				color_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.color_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("color");
			}
		});
		color_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// Cancel hides the picker, shows the panel saved in currView and drops the back
				// shortcut.
				currView.setVisibility(View.VISIBLE);
				color_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.color_cancel).setOnClickListener(color_cancel_listener);

		/* ****************** [ RESIZE TOOL ] ********************** */
		
		// resize buttons
		setOnFocusSelectAll(resize_width);
		setOnFocusSelectAll(resize_height);
		findViewById(R.id.resize).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				previewMode = true;
				reset("resize");
				ToggleButton ratio = (ToggleButton) findViewById(R.id.resize_ratio);
				boolean keepRatio = ratio.isChecked();
				// Mode 1 of EditRectSelectionTool, with the ratio toggle's current state. Its
				// listener copies the rectangle's width and height into the edits while it is
				// dragged.
				erst = new EditRectSelectionTool(ie, 1, keepRatio, new ResizeListener() {
					@Override
					public void onResize(Rect bounds) {
						resize_width.setText(String.valueOf(bounds.right - bounds.left));
						resize_height.setText(String.valueOf(bounds.bottom - bounds.top));
						ie.refresh(false);
					}
				});

				ie.changeTool(erst);
				assignBackKey(resize_cancel_listener);
				
				main_options.setVisibility(View.GONE);
				resize_options.setVisibility(View.VISIBLE);
				ie.zoomToFit(true, false, false, null);
			}
		});
		((ToggleButton) findViewById(R.id.resize_ratio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(noNewActionAllowed())
					return;

				// erst stays null until the resize or crop panel has opened once, so the toggle
				// may change before any tool exists.
				if(erst == null)
					return;

				erst.setKeepRatio(isChecked);
			}
		});
		findViewById(R.id.resize_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				previewMode = false;
				// The resize action runs on the current tool with no params, after previewMode is
				// cleared.
				ie.doAction(ie.ie.currentTool, "resize", false, null);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				resize_options.setVisibility(View.GONE);
				updateTitle();
			}
		});
		findViewById(R.id.resize_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("resize");
			}
		});
		resize_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				previewMode = false;
				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				resize_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.resize_cancel).setOnClickListener(resize_cancel_listener);

		/* ****************** [ CROP TOOL ] ********************** */
		
		// crop buttons
		setOnFocusSelectAll(crop_width);
		setOnFocusSelectAll(crop_height);
		setOnFocusSelectAll(crop_left);
		setOnFocusSelectAll(crop_right);
		setOnFocusSelectAll(crop_top);
		setOnFocusSelectAll(crop_bottom);
		setOnFocusSelectAll(crop_width);

		findViewById(R.id.crop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				previewMode = true;
				reset("crop");
				// Mode 2 of EditRectSelectionTool, without a fixed ratio. The listener turns the
				// rectangle into margins measured from the canvas, or from the selected layer's
				// origin when one is selected.
				erst = new EditRectSelectionTool(ie, 2, false, new ResizeListener() {
					@Override
					public void onResize(Rect bounds) {
						IELayer layer = ie.ie.currLayer;
						// A layer at x 100 that is 400 wide, with bounds from 150 to 450, gives
						// left 50, right 50 and width 300.
						if(layer == null) {
							// whole canvas selected
							crop_width.setText(String.valueOf(bounds.right - bounds.left));
							crop_height.setText(String.valueOf(bounds.bottom - bounds.top));
							crop_left.setText(String.valueOf(bounds.left));
							crop_top.setText(String.valueOf(bounds.top));
							crop_right.setText(String.valueOf(ie.ie.cCanvasWidth - bounds.right));
							crop_bottom.setText(String.valueOf(ie.ie.cCanvasHeight - bounds.bottom));
						} else {
							crop_width.setText(String.valueOf(bounds.right - bounds.left));
							crop_height.setText(String.valueOf(bounds.bottom - bounds.top));
							crop_left.setText(String.valueOf(bounds.left - layer.x));
							crop_top.setText(String.valueOf(bounds.top - layer.y));
							crop_right.setText(String.valueOf(layer.width + layer.x - bounds.right));
							crop_bottom.setText(String.valueOf(layer.height + layer.y - bounds.bottom));
						}
						ie.refresh(false);
					}
				});
				ie.changeTool(erst);
				assignBackKey(crop_cancel_listener);

				main_options.setVisibility(View.GONE);
				crop_options.setVisibility(View.VISIBLE);
				ie.zoomToFit(true, false, false, null);
			}
		});
		findViewById(R.id.crop_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				center_crop_selection();
			}
		});
		findViewById(R.id.crop_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				previewMode = false;
				ie.doAction(ie.ie.currentTool, "crop", false, null);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				crop_options.setVisibility(View.GONE);
				updateTitle();
			}
		});
		findViewById(R.id.crop_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("crop");
			}
		});
		crop_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				previewMode = false;
				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				crop_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.crop_cancel).setOnClickListener(crop_cancel_listener);

		/* ************************ [ PENCIL ] ************************ */
		
		findViewById(R.id.pencil).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// The pencil takes currColor and currPencilSize. When no layer is selected an
				// empty canvas-sized layer is added for the strokes to land on.
				pt = new PencilTool(ie);
				pt.setColor(currColor);
				pt.setStrokeWidth(currPencilSize);
				ie.changeTool(pt);
				main_options.setVisibility(View.GONE);
				pencil_options.setVisibility(View.VISIBLE);
				reset("pencil");
				if(ie.ie.currLayer == null)
					createEmptyLayer();
				assignBackKey(pencil_cancel_listener);
			}
		});
		findViewById(R.id.pencil_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.changeTool(new MoveTool());
				show_main_toolbars();
				pencil_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.pencil_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("pencil");
			}
		});
		findViewById(R.id.pencil_change_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				show_color_picker(pencil_options);
			}
		});
		pencil_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;

				currPencilSize = progress + 1;
				pencil_edit.setText(String.valueOf(currPencilSize));
				if(pt != null)
					pt.setStrokeWidth(currPencilSize);
			}
		});
		pencil_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				pencil_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.pencil_cancel).setOnClickListener(pencil_cancel_listener);

		/* ************************ [ FILL ] ************************ */
		
		findViewById(R.id.fillarea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				if(ie.ie.currLayer == null) {
					msg(R.string.no_layer_selected);
					return;
				}
				// Fill needs a selected layer and returns before this point without one. The tool
				// takes currColor, and reset("fill") sets toleration to 1.
				fit = new FillTool(ie);
				fit.setColor(currColor);
				ie.changeTool(fit);
				main_options.setVisibility(View.GONE);
				fill_options.setVisibility(View.VISIBLE);
				reset("fill");
				if(ie.ie.currLayer == null)
					createEmptyLayer();
				assignBackKey(fill_cancel_listener);
			}
		});
		findViewById(R.id.fill_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.refresh(true);
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				fill_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.fill_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("fill");
			}
		});
		findViewById(R.id.fill_change_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				show_color_picker(fill_options);
			}
		});
		findViewById(R.id.fill_erase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// These clicks tell the FillTool that a box changed; the checked states are in the
				// public fill_erase and fill_preserve fields.
				fit.onEraseChange();
			}
		});
		findViewById(R.id.fill_preserve).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				fit.onPreserveChange();
			}
		});
		fill_toleration_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(noNewActionAllowed())
					return;
				if(fit == null)
					return;
				// Toleration reaches the tool only when the drag ends, as progress / 10000. The
				// edit shows progress / 100 by integer division, so 7550 shows 75 while the tool
				// gets 0.755.
				fit.setToleration(seekBar.getProgress() / 10000.0F);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				fill_toleration_edit.setText(String.valueOf(seekBar.getProgress() / 100));
			}
		});
		fill_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				fill_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.fill_cancel).setOnClickListener(fill_cancel_listener);
		
		/* ************************ [ SHAPES ] ************************ */

		setOnFocusSelectAll(shape_width);
		setOnFocusSelectAll(shape_height);
		findViewById(R.id.shapes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// The ShapeSelectionTool listener writes the dragged width and height into the
				// edits. The color comes from currColor before the tool is installed.
				sst = new ShapeSelectionTool(ie, new ResizeListener() {
					@Override
					public void onResize(Rect bounds) {
						shape_width.setText(String.valueOf(bounds.right - bounds.left));
						shape_height.setText(String.valueOf(bounds.bottom - bounds.top));
						ie.refresh(false);
					}
				});
				sst.setColor(ie, currColor);
				ie.changeTool(sst);
				main_options.setVisibility(View.GONE);
				shape_options.setVisibility(View.VISIBLE);
				reset("shape");
				if(ie.ie.currLayer == null)
					createEmptyLayer();
				assignBackKey(shapes_cancel_listener);
			}
		});
		shape_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if(noNewActionAllowed())
					return;

				// The spinner text decides which rows show. Rectangle and Oval show the stroke
				// width only for outline entries, Oval also shows both angles, and Line always
				// shows the stroke width.
				String type = getShapeType();
				boolean outline = getShapeOutline();
				
				if(type.equals("Rectangle")) {
					findViewById(R.id.shape_stroke_width_line).setVisibility(outline ? View.VISIBLE : View.GONE);
					findViewById(R.id.shape_start_angle_line).setVisibility(View.GONE);
					findViewById(R.id.shape_sweep_angle_line).setVisibility(View.GONE);
				} else if(type.equals("Oval")) {
					findViewById(R.id.shape_stroke_width_line).setVisibility(outline ? View.VISIBLE : View.GONE);
					findViewById(R.id.shape_start_angle_line).setVisibility(View.VISIBLE);
					findViewById(R.id.shape_sweep_angle_line).setVisibility(View.VISIBLE);
				} else if(type.equals("Line")) {
					findViewById(R.id.shape_stroke_width_line).setVisibility(View.VISIBLE);
					findViewById(R.id.shape_start_angle_line).setVisibility(View.GONE);
					findViewById(R.id.shape_sweep_angle_line).setVisibility(View.GONE);
				}
				
				ie.refresh(false, true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				if(noNewActionAllowed())
					return;

				findViewById(R.id.shape_stroke_width_line).setVisibility(View.GONE);
				findViewById(R.id.shape_start_angle_line).setVisibility(View.GONE);
				findViewById(R.id.shape_sweep_angle_line).setVisibility(View.GONE);
				ie.refresh(false, true);
			}
		});
		findViewById(R.id.shape_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// Stroke width and angles are parsed from the edit fields. The stroke-width bar
				// writes progress + 1, so its minimum is 1, while the angle bars write their
				// progress unchanged. An empty or non-numeric field keeps the panel open.
				int stroke_width, start_angle, sweep_angle;
				try {
					stroke_width = Integer.parseInt(shape_stroke_width_edit.getText().toString());
					start_angle = Integer.parseInt(shape_start_angle_edit.getText().toString());
					sweep_angle = Integer.parseInt(shape_sweep_angle_edit.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				// Params in order: shape value for the spinner position, stroke width, start
				// angle, sweep angle, the tool's mirroredLine flag and its color. getCommand
				// expects the stored rectangle in front of these.
				ie.doAction(ie.ie.currentTool, "shape", false, new Object[] { 
					Shape.getShapeValue(shape_type.getSelectedItemPosition()),
					stroke_width,
					start_angle,
					sweep_angle,
					sst.mirroredLine,
					sst.color
				} );
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				shape_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.shape_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("shape");
			}
		});
		findViewById(R.id.shape_change_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				show_color_picker(shape_options);
			}
		});
		shape_stroke_width_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;

				// The stroke bar writes progress + 1, so its minimum is 1, and progress 9 pairs
				// with the reset value 10.
				shape_stroke_width_edit.setText(String.valueOf(progress + 1));
				ie.refresh(false, false);
			}
		});
		shape_start_angle_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;

				shape_start_angle_edit.setText(String.valueOf(progress));
				ie.refresh(false, false);
			}
		});
		shape_sweep_angle_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;

				shape_sweep_angle_edit.setText(String.valueOf(progress));
				ie.refresh(false, false);
			}
		});
		shapes_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				shape_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.shape_cancel).setOnClickListener(shapes_cancel_listener);

		/* ************************ [ TEXT ] ************************ */

		setOnFocusSelectAll(text_size_edit);
		text_phrase.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(noNewActionAllowed())
					return false;
				
				// Each key event redraws the preview, and returning false leaves the key to the
				// EditText.
				ie.refresh(false, true);
				return false;
			}
		});
		text_bold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				ie.refresh(false, true);
			}
		});
		text_italic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.refresh(false, true);
			}
		});
		findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				textT = new TextTool(ie);
				ie.changeTool(textT);
				main_options.setVisibility(View.GONE);
				text_options.setVisibility(View.VISIBLE);
				// reset("text") fills the font spinner on first use and picks a size from the
				// visible canvas width.
				reset("text");
				
				IELayer layer = ie.ie.currLayer;
				assignBackKey(text_cancel_listener);
			}
		});
		text_font.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(noNewActionAllowed())
					return;

				ie.refresh(false, true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				if(noNewActionAllowed())
					return;

				ie.refresh(false, true);
			}
		});
		findViewById(R.id.text_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				float size;
				// The size must parse as an integer; otherwise the panel stays open.
				try {
					size = Integer.parseInt(text_size_edit.getText().toString());
				} catch (Throwable e) {
					msg("2131034274 2131034265");
					return;
				}
				boolean bold = text_bold.isChecked();
				boolean italic = text_italic.isChecked();
				String font_name = text_font.getSelectedItem().toString();
				String text = text_phrase.getText().toString();
				// Params in order: text, font name, the tool's color, size, bold, italic.
				// getCommand expects the stored rectangle in front of these.
				ie.doAction(ie.ie.currentTool, "text", false, new Object[] {
					text, font_name, textT.color, size, bold, italic
				});
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				text_options.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.text_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("text");
			}
		});
		findViewById(R.id.text_change_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				show_color_picker(text_options);
			}
		});
		text_size_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				text_size_edit.setText(String.valueOf(progress + 1));
				if(ie != null)
					ie.refresh(false, false);
			}
		});
		text_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				text_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.text_cancel).setOnClickListener(text_cancel_listener);
		
		/* *********************** [ ACTIONS ] **************************** */
		
		// select
		findViewById(R.id.select_duplicate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// close_select_options switches in MoveTool first, so st is passed to doAction
				// explicitly to keep the selection rectangle.
				close_select_options();
				// The two flags differ per button: duplicate passes false, true; separate passes
				// true, true; delete passes true, false.
				ie.doAction(st, "separate", false, new Object[] {false, true});
			}
		});
		findViewById(R.id.select_separate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				close_select_options();
				ie.doAction(st, "separate", false, new Object[] {true, true});
			}
		});
		findViewById(R.id.select_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				close_select_options();
				ie.doAction(st, "separate", false, new Object[] {true, false});
			}
		});
		findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				main_options.setVisibility(View.GONE);
				select_options.setVisibility(View.VISIBLE);
				reset("select");

				// select rectangle
				st = new SelectionTool(ie, new ResizeListener() {
					@Override
					public void onResize(Rect bounds) {
						ie.refresh(false, true);
					}
				});
				// A new SelectionTool per visit, whose listener only redraws as the rectangle
				// changes.
				ie.changeTool(st);
				assignBackKey(select_cancel_listener);
			}
		});
		findViewById(R.id.select_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// Ok does not change anything. It tells the user to choose duplicate, separate or
				// delete.
				msg(t(R.string.alert_choose_duplicate_separate_delete));
			}
		});
		findViewById(R.id.select_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				reset("select");
			}
		});
		select_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
						
				close_select_options();
				ie.invalidate();
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.select_cancel).setOnClickListener(select_cancel_listener);

		// actions
		findViewById(R.id.automate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// refresh_saved_actions rebuilds the saved list and selects the undo history,
				// whose commands then fill actions_list.
				refresh_saved_actions();
				main_options.setVisibility(View.GONE);
				actions_options.setVisibility(View.VISIBLE);				
				reset("actions");
				ie.changeTool(new MoveTool());
				assignBackKey(actions_cancel_listener);
			}
		});
		findViewById(R.id.actions_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				ArrayList<Command> commands = new ArrayList<Command>();
				
				// Commands are gathered in the order of actions_list. add_action inserts at index
				// 0, so that order is the reverse of the order in which the buttons were added.
				for (int i = 0; i < actions_list.getChildCount(); i++) {
					CheckButton btn = (CheckButton) actions_list.getChildAt(i);
					if(btn.isSelected()) {
						Command command = (Command) btn.getTag();
						commands.add(command);
					}
				}

				D.w("commands.size()="+commands.size());
				
				if(commands.size() > 0) {
					ie.runActions(commands);
					ie.changeTool(new MoveTool());
					show_main_toolbars();
					select_options.setVisibility(View.GONE);
				} else {
					msg(t(R.string.alert_select_actions_to_run));
				}
			}
		});
		findViewById(R.id.actions_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				reset("actions");
			}
		});
		findViewById(R.id.actions_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				D.i("()");
				ArrayList<Command> commands = new ArrayList<Command>();
				
				for (int i = 0; i < actions_list.getChildCount(); i++) {
					CheckButton btn = (CheckButton) actions_list.getChildAt(i);
					if(btn.isSelected()) {
						Command command = (Command) btn.getTag();
						commands.add(command);
					}
				}
				
				if(commands.size() > 0) {
					ContentValues cv = new ContentValues();
					// The name counts the children of saved_actions_list, and the Undo history
					// button is one of them, so the first saved action is named Action 1.
					cv.put("name", t(R.string.Action) + " " + saved_actions_list.getChildCount());
					long action_id = db.insert("actions", cv);
					D.w("action_id="+action_id);
					for (Command command : commands)
						saveCommandToAction(action_id, command);
					msg(t(R.string.New_action_has_been_saved));
					refresh_saved_actions();
				} else {
					msg(t(R.string.alert_select_actions_to_save));
				}
			}
		});
		actions_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				ie.changeTool(new MoveTool());
				ie.invalidate();
				show_main_toolbars();
				actions_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.actions_cancel).setOnClickListener(actions_cancel_listener);
		
		findViewById(R.id.wallpaper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				// Sets the selected project as wallpaper once the usual guard passes.
				ie.setAsWallpaper();
			}
		});
		
		findViewById(R.id.splash_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show_main_toolbars();
				toggle_ad(show_ads);
				open();
			}
		});
		findViewById(R.id.splash_wallpaper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show_main_toolbars();
				toggle_ad(show_ads);
				// autorun_set_wallpaper makes onAddLayer set the first layer added after opening
				// as the wallpaper.
				autorun_set_wallpaper = true;
				open();
			}
		});
		findViewById(R.id.splash_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera and New buttons leave the splash first so the resulting project is
				// visible.
				hideSplash();
				takePic();
			}
		});
		findViewById(R.id.splash_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSplash();
				create_new();
			}
		});

		// Final setup: main toolbars, ad state, the filter category row and the what's-new check.
		// Intent handling waits for onStart.
		show_main_toolbars();
		applySettings();
		init_filters_cotagories();
		showWhatsNew();
	}
	/**
	 * Rounds density times dp to the nearest whole pixel and returns it as a float: at density
	 * 2.0, 65 dp gives 130.
	 */
	float dpToPx(float dp) {

		D.i("(" + dp + ") density=" + getResources().getDisplayMetrics().density
			+ "; dpi=" + getResources().getDisplayMetrics().densityDpi);
		/*
		 * Get the screen's density scale
		 */
		final float scale = getResources().getDisplayMetrics().density;
		/*
		 * Convert the dps to pixels, based on density scale
		 */
	
		int px = (int) (scale * dp + 0.5);
		D.w("px=" + px);
		return px;
	 
	}
	/**
	 * Converts inches to pixels through the display metrics; the parameter carries inches, not dp.
	 */
	float inToPx(float dp) {
	 
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, dp, this.getResources().getDisplayMetrics());
	 
	}
	/**
	 * Square 65 dp buttons with 9 sp text and no side padding. Layout params exist only after the
	 * button has a parent, so callers add the button before calling this.
	 */
	void setBtnProps(Button btn) {
		btn.setTextSize(9f);
		btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());
		ViewGroup.LayoutParams lp = btn.getLayoutParams();
		if (lp != null) {
			lp.width = (int)dpToPx(65f);
			lp.height = (int)dpToPx(65f);
			btn.setLayoutParams(lp);
		}
	}
	void setThumbBtnProps(Button btn) {
		btn.setTextSize(9f);
		btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());
		ViewGroup.LayoutParams lp = btn.getLayoutParams();
		if (lp != null) {
			lp.width = (int) dpToPx(110f);
			D.w("lp.width=" + lp.width);
			lp.height = (int) dpToPx(110f);
			D.w("lp.height=" + lp.height);
			btn.setLayoutParams(lp);
		}
	}
	void setSmallThumbBtnProps(Button btn) {
		btn.setTextSize(9f);
		btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());
		ViewGroup.LayoutParams lp = btn.getLayoutParams();
		if (lp != null) {
			lp.width = (int) dpToPx(65f);
			D.w("lp.width=" + lp.width);
			lp.height = (int) dpToPx(65f);
			D.w("lp.height=" + lp.height);
			btn.setLayoutParams(lp);
		}
	}

	/**
	 * Needs ie.ie.currLayer to be set. It runs when the move panel opens and when a layer gains
	 * focus while that panel is open.
	 */
	protected void backupLayerState() {
		prevMove = new Point(ie.ie.currLayer.x, ie.ie.currLayer.y);
		prevAlpha = ie.ie.currLayer.alpha;
		prevOverlay = ie.ie.currLayer.overlay;
		reset("move");
	}

	/**
	 * Returns true to block the caller and shows why: no project, no ie.ie, a long process
	 * running, or a zero canvas size. The last case also closes the project through deleteIE, so
	 * ie is null afterwards.
	 */
	public boolean noNewActionAllowed() {
		if (ie == null) {
			msg(R.string.no_image_opened);
			return true;
		}
		if (ie.ie == null) {
			msg(R.string.no_image_thread);
			return true;
		}
		if (ie.longProcessRunning) {
			msg(R.string.long_process_running);
			return true;
		}
		if (!(ie.ie.cCanvasWidth > 0 && ie.ie.cCanvasHeight > 0)) {
			msg("Error: canvas width or height are 0. Project will be closed");
			try {
				deleteIE(ie);
			} catch (Throwable e) {
				handle_process_error(e);
			}
			return true;
		}
		return false;
	}

	/**
	 * True when the spinner text contains "outline", such as "Rectangle outline".
	 */
	protected boolean getShapeOutline() {
		return shape_type.getSelectedItem().toString().indexOf("outline") > -1;
	}
	/**
	 * The first word of the spinner text: "Oval outline" gives "Oval", and "Line" has no space and
	 * comes back whole.
	 */
	protected String getShapeType() {
		String shape = shape_type.getSelectedItem().toString();
		String type = shape;
		int p;
		if ((p = shape.indexOf(" ")) > -1) {
			type = type.substring(0, p);
		}
		return type;
	}


	/**
	 * prevColor is set before reset("color") reads it, so opening the picker leaves the color
	 * unchanged. The HSV bars stay hidden until asyncUpdateColorPreview's delay ends.
	 */
	protected void show_color_picker(View v) {
		prevColor = currColor;
		currView = v;
		v.setVisibility(View.GONE);
		color_options.setVisibility(View.VISIBLE);
		color_preview_sv.setVisibility(View.VISIBLE);
		reset("color");
		asyncUpdateColorPreview();
	}

	protected void close_select_options() {
		ie.changeTool(new MoveTool());
		show_main_toolbars();
		select_options.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the saved list: the selected undo history button tagged 0 comes first, then one
	 * button per actions row ordered by name, each with a context menu. It ends by filling
	 * actions_list from the undo history to match that selection.
	 */
	protected void refresh_saved_actions() {
		saved_actions_list.removeAllViews();

		// the first entry shows the undo history instead of a saved action
		CheckButton btn = new CheckButton(getApplicationContext());
		btn.setText(t(R.string.Undo_history));
		btn.setTag(Integer.valueOf(0));
		btn.setSelected(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_action(v);
			}
		});
		saved_actions_list.addView(btn);
		setBtnProps(btn);
		undo_history = btn;
		curr_action_btn = undo_history;

		// The earlier cursor is closed before it is replaced; the new one stays open in row after
		// the loop.
		if (row != null) row.close();
		row = db.query("SELECT id, name FROM actions ORDER BY name");
		D.e("row.getCount()=" + row.getCount());
		// moveToFirst on an empty cursor returns false, so the count check guards the do-while.
		row.moveToFirst();
		if (row.getCount() > 0) {
			do {
				D.e("row.getString(0)=" + row.getString(0));
				int id = Integer.parseInt(row.getString(0));
				String name = row.getString(1);
				CheckButton actionBtn = new CheckButton(getApplicationContext());
				actionBtn.setText(name);
				actionBtn.setTag(Integer.valueOf(id));
				actionBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						select_action(v);
					}
				});
				saved_actions_list.addView(actionBtn);
				setBtnProps(actionBtn);
				registerForContextMenu(actionBtn);
			} while (row.moveToNext());
		}
		refresh_history_commands();
	}

	protected void select_action(View v) {
		// Tag 0 selects the undo history; a positive tag loads that saved action's commands from
		// the database.
		int id = (Integer) v.getTag();
		curr_action = id;
		curr_action_btn = v;
		deselect_all_views(saved_actions_list, v);
		if (id > 0) {
			refresh_action_commands(id);
		} else {
			refresh_history_commands();
		}
	}

	protected void deselect_all_views(LinearLayout parentView, View selectedView) {
		for (int i = 0; i < parentView.getChildCount(); i++) {
			View v = parentView.getChildAt(i);
			v.setSelected(v == selectedView);
		}
	}

	private void refresh_history_commands() {
		actions_list.removeAllViews();
		// Each command in ie.ie.undoList gets a button, inserted at the front, so the last entry
		// ends up first.
		for (int i = 0; i < ie.ie.undoList.size(); i++) {
			Command command = ie.ie.undoList.get(i);
			add_action(command, false);
		}
	}

	private void refresh_action_commands(int action_id) {
		D.w("(" + action_id + ")");
		actions_list.removeAllViews();
		if (row != null) row.close();
		row = db.query("SELECT * FROM commands WHERE action_id=" + action_id + " ORDER BY id asc");
		row.moveToFirst();
		if (row.getCount() > 0) {
			do {
				// Columns are read by position: id at 0, name at 2, all_canvas at 3 and the layer
				// list at 4.
				int id = Integer.parseInt(row.getString(0));
				String name = row.getString(2);
				D.w("name=" + name);
				boolean all_canvas = row.getInt(3) == 1;
				D.w("all_canvas=" + all_canvas);
				String layers = row.getString(4);
				D.w("layers" + layers);
				// the serialized command properties start at column 5
				byte[][] params = new byte[maxProps][];
				for (int i = 0; i < Math.min(maxProps, row.getColumnCount()); i++) {
					try {
						// A prop that cannot be read is reported and stored as null, so the other
						// props still load.
						params[i] = row.getBlob(i + 5);
					} catch (Throwable e) {
						msg("Error reading property no. " + i + ". " + e.getMessage());
						params[i] = null;
						handle_process_error(e);
					}
				}
				// A command that cannot be rebuilt is skipped. Loaded ones keep their row id so
				// action_delete can remove that row.
				Command command = getCommand(name, all_canvas, layers, params);
				if (command != null) {
					command.id = id;
					add_action(command, true);
				}
			} while (row.moveToNext());
		}
	}

	// parses a comma separated list of layer orders into the matching layers
	private IELayer[] readLayers(String str) {
		// Orders that match no current layer are dropped: "0,2" with layers of order 0 and 1 gives
		// one layer.
		ArrayList<IELayer> targetLayers = new ArrayList<>();
		String[] ids = str.split(",");
		for (String id : ids) {
			IELayer layer = getLayer(Integer.parseInt(id));
			if (layer != null) {
				targetLayers.add(layer);
			}
		}
		IELayer[] dst = new IELayer[targetLayers.size()];
		for (int i = 0; i < targetLayers.size(); i++) {
			dst[i] = targetLayers.get(i);
		}
		return dst;
	}

	private String saveLayers(IELayer[] layers) {
		// Each layer is stored by its order, so a saved action applies to whichever layers hold
		// those orders when it runs. Orders 0 and 2 become "0,2".
		String[] dst = new String[layers.length];
		for (int i = 0; i < layers.length; i++) {
			dst[i] = String.valueOf(layers[i].order);
		}
		return implode(",", dst);
	}

	public String implode(String glue, String[] strArray) {
		// The glue goes only between elements; an empty array gives an empty string.
		String ret = "";
		for (int i = 0; i < strArray.length; i++) {
			ret = ret + (i == strArray.length - 1 ? strArray[i] : strArray[i] + glue);
		}
		return ret;
	}

	protected IELayer getLayer(int order) {
		// A linear search of ie.ie.layers by order. It returns null when no project is open or
		// nothing matches.
		if (ie != null) {
			for (IELayer layer : ie.ie.layers) {
				if (layer.order == order) {
					return layer;
				}
			}
		}
		return null;
	}

	private Command getCommand(String name, Boolean all_canvas, String layers, byte[][] params) {
		D.i("name=" + name + ", layers, params");

		// Maps a stored name to its Command class and decodes the params by position. RectF values
		// were written by parcel marshalling and come back through bytesToRectF; the others were
		// Java-serialized. A name not listed is taken as a filter name and gets the raw bytes. A
		// decode or cast error yields null after a message.
		IELayer[] targetLayers = readLayers(layers);
		
		Command command = null;
		try {
			if (name.equals("autocrop")) {
				command = new AutocropCommand(ie, targetLayers, all_canvas, name);
			} else if (name.equals("merge")) {
				command = new MergeCommand(ie, targetLayers, all_canvas, name);
			} else if (name.equals("colors")) {
				command = new ColorsCommand(ie, targetLayers, all_canvas, name,
					(Float) unser(params[0]), (Float) unser(params[1]), (Float) unser(params[2]));
			} else if (name.equals("crop")) {
				command = new CropCommand(ie, targetLayers, all_canvas, name,
					bytesToRectF(params[0]),(Boolean) unser(params[1]));
			} else if (name.equals("pencil")) {
				command = new DrawPathCommand(ie, targetLayers, all_canvas, name,
					(SerializablePath) unser(params[0]), (Float) unser(params[1]), (Integer) unser(
						params[2]),	(Boolean) unser(params[3]), (Boolean) unser(params[4]));
			} else if (name.equals("text")) {
				command = new DrawTextCommand(ie, targetLayers, all_canvas, name,
					bytesToRectF(params[0]),(String) unser(params[1]), (String) unser(params[2]),
					(Integer) unser(params[3]), (Float) unser(params[4]), (Boolean) unser(params[5]),
					(Boolean) unser(params[6]));
			} else if (name.equals("fill")) {
				command = new FillCommand(ie, targetLayers, all_canvas, name,
					(Point)unser(params[0]), (Integer) unser(params[1]), (Float) unser(
						params[2]), (Boolean) unser(params[3]));
			} else if (name.equals("flip")) {
				command = new FlipCommand(ie, targetLayers, all_canvas, name,
					(Integer)unser(params[0]));
			} else if (name.equals("move")) {
				command = new MoveCommand(ie, targetLayers, all_canvas, name,
					(Integer)unser(params[0]), (Integer)unser(params[1]), (Float) unser(
						params[2]), (Integer) unser(params[3]));
			} else if (name.equals("resize")) {
				command = new ResizeCommand(ie, targetLayers, all_canvas, name,
					bytesToRectF(params[0]), (Boolean) unser(params[1]));
			} else if (name.equals("rotate")) {
				command = new RotateCommand(ie, targetLayers, all_canvas, name,
					bytesToRectF(params[0]), (Float) unser(params[1]));
			} else if (name.equals("separate")) {
				command = new SelectionSeparateCommand(ie, targetLayers, all_canvas, name,
					bytesToRectF(params[0]), (Boolean) unser(params[1]), (
					Boolean) unser(params[2]));
			} else if (name.equals("shape")) {
				command = new ShapeCommand(ie, targetLayers, all_canvas, name,
					bytesToRectF(params[0]),(String) unser(params[1]), (Integer) unser(
						params[2]), (Integer) unser(params[3]), (Integer) unser(params[4]),
						(Boolean) unser(params[5]), (Integer) unser(params[6]));
			} else if (name.equals("frame")) {
				command = new FramesCommand(ie, targetLayers, all_canvas, name, (String) unser(params[0]));
			} else if (name.equals("frame")) {
				command = new FramesCommand(ie, targetLayers, all_canvas, name, (String) unser(params[0]));
			} else if (name.equals("sticker")) {
				command = new StickersCommand(ie, targetLayers, all_canvas, name, (String) unser(params[0]), bytesToRectF(params[1]));
			} else {
				command = new FiltersCommand(ie, targetLayers, all_canvas, name, params);
			}				
		} catch (Throwable e) {
			msg("ERROR reading command " + name + ": " + e.getMessage());
			command = null;
			handle_process_error(e);
		}
		return command;
	}

	protected void add_action(Command action, boolean historyCommand) {
		try {
			// The button is tagged with its Command, and the command keeps the button in its tag.
			// historyCommand true preselects it, which refresh_action_commands uses for saved
			// actions.
			Button btn = new CheckButton(getApplicationContext());
			btn.setText(action != null ? action.name : "invalid action");
			btn.setTag(action);
			if (historyCommand) {
				btn.setSelected(true);
			}
			// The icon comes from a drawable named after the command plus _48; getR returns 0 when
			// none exists, and effects_48 is used then.
			int resId = action != null ? getR(action.name + "_48") : 0x0;

			if (resId == 0x0) { // not found
				resId = getR("effects_48"); // set effects image instead
			}
			D.w("resId=" + resId);
			Drawable d = getResources().getDrawable(resId);
			btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					D.i("onClick(v) v.isSelected()=" + v.isSelected());
					// A click toggles selection, which is how actions_ok and actions_new choose
					// commands.
					v.setSelected(!v.isSelected());
				}
			});
			if (action != null) {
				action.tag = btn;
			}
			registerForContextMenu(btn);
			actions_list.addView(btn, 0);
			setBtnProps(btn);
		} catch (IndexOutOfBoundsException e) {
			D.w("ie.ie.undoList.size()=" + ie.ie.undoList.size());
			D.w("action.id=" + action.id);
			throw e;
		}
	}

	private void hideSplash() {
		// show_main_toolbars also hides splash_options, as hide_all_options covers it.
		show_main_toolbars();
		toggle_ad(show_ads);
		if (ie != null) {
			ie.setVisibility(View.VISIBLE);
			ie.refresh(false, true);
		}
	}


	protected void updateMove() {
		if (noNewActionAllowed()) {
			return;
		}
		if (ie.getCurrLayer() == null) {
			msg(R.string.no_layer_selected);
			return;
		}
		// updateMove needs both x and y to be non-empty. A parse failure, alpha included, keeps
		// any assignment already made and shows a message. Alpha is a percent: 50 becomes 0.5.
		IELayer layer = ie.getCurrLayer();
		if (ie==null) {
			return;
		}
		String x = move_edit_x.getText().toString();
		String y = move_edit_y.getText().toString();
		String alpha = move_alpha_edit.getText().toString();
		if (x.length() > 0 && y.length() > 0) {
			try {
				layer.x = Integer.parseInt(x);
				layer.y = Integer.parseInt(y);
				layer.alpha = Float.parseFloat(alpha)/100f;
				ie.refresh(false, false);
			} catch (Throwable e) {
				e.printStackTrace();
				msg(t(R.string.alert_invalid_position));
			}
		}
	}

	protected void createEmptyLayer() {
		try {
			// Adds a canvas-sized layer at 0,0. With a zero canvas size the project is closed
			// instead.
			if (ie.ie.cCanvasWidth > 0 && ie.ie.cCanvasHeight > 0) {
				ie.addLayer(new BufferedImage(ie.ie.cCanvasWidth, ie.ie.cCanvasHeight, ie.ie),
					false, 0, 0);
			} else {
				msg("Error: canvas width or height are 0. Project will be closed");
				deleteIE(ie);
			}
		} catch (Throwable e) {
			handle_process_error(e);
		}
	}

	private void takePic() {
		// The old camera file is removed first, so onActivityResult reads a fresh capture from the
		// same path.
		File file = new File(VMpath + VMpath_cam);
		if (file.exists()) {
			file.delete();
		}
		Uri outputFileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		try {
			// TAKE_PICTURE_REQUEST_CODE identifies this capture in the result callback.
			startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
		} catch (android.content.ActivityNotFoundException anfe) {
			msg(R.string.no_camera_app);
		} catch (Throwable e) {
			handle_process_error(e);
		}
	}


	protected void hide_all_options() {
		// Hides every option panel and the color preview surface, but not main_options or the
		// toolbar; callers show what they need next.
		new_options.setVisibility(View.GONE);
		zoom_options.setVisibility(View.GONE);
		color_options.setVisibility(View.GONE);
		colors_options.setVisibility(View.GONE);
		effects_options.setVisibility(View.GONE);
		crop_options.setVisibility(View.GONE);
		resize_options.setVisibility(View.GONE);
		pencil_options.setVisibility(View.GONE);
		shape_options.setVisibility(View.GONE);
		move_options.setVisibility(View.GONE);
		align_options.setVisibility(View.GONE);
		select_options.setVisibility(View.GONE);
		actions_options.setVisibility(View.GONE);
		fill_options.setVisibility(View.GONE);
		rotate_options.setVisibility(View.GONE);
		flip_options.setVisibility(View.GONE);
		text_options.setVisibility(View.GONE);
		splash_options.setVisibility(View.GONE);
		frames_options.setVisibility(View.GONE);
		stickers_options.setVisibility(View.GONE);
		color_preview_sv.setVisibility(View.GONE);
	}
	private void show_main_toolbars() {
		// The usual way back from a panel: clears the back shortcut, hides the panels and the
		// keyboard, and draws thumbnails that were held back while a tool ran.
		assignBackKey(null);
		hide_all_options();
		hideKeyboard();
		main_options.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		redrawLayerThumbs();
	}

	private void clearVM() {
		// for each file in the VM directory
		File VMdir = new File(VMpath);
		// Deletes the entries directly inside VMpath. File.delete fails on a folder that is not
		// empty, so nested files stay.
		if (VMdir.isDirectory()) {
			for (File file : VMdir.listFiles()) {
				// delete the file
				file.delete();
			}
		}
	}

	private void showWhatsNew() {
		D.i("()");
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			// The new version code is saved before the dialog opens, so the dialog shows once per
			// upgrade.
			PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			if (mis_whatsnew_on < pi.versionCode) {

				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("whatsnew_on", pi.versionCode);
				edit.commit();

				this.showDialog(DLG_WHATSNEW);
			}
		} catch (Throwable e) {
			handle_process_error(e);
		}
	}
    
    /**
     * Adds new IEView
     * @return the new IEView object
     */
    private IEView addIE(final String name, String filePath) {
        
        // Makes the view, gives it an id equal to its index in ies, and inserts its button so
        // newer projects come first. With two projects open, the third gets id 2 and button index
        // 3 - 2 - 1 = 0.
        final IEView iev = new IEView(getApplicationContext(), null, filePath, this);
        
        if (filePath != null && filePath.length() > 0) {
            // A file path marks the project as saved, which updateTitle uses for the asterisk and
            // safelyExit uses for the exit prompt.
            iev.saved = true;
        }
        
        body.addView(iev.iesv);
        
        iev.ie.id = ies.size();
        iev.ie.name = name;
        ies.add(iev);

        final Button btn = new CheckButton(getApplicationContext());
        D.w("btn=" + btn);

        int btns_index = ies.size() - iev.ie.id - 1;
        files_list.addView(btn, btns_index);
        btn.setText(iev.ie.name);
        btn.setTag(iev);
        setBtnProps(btn);


        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                selectIE((IEView) v.getTag());
            }
        });

        // The callbacks keep the activity's controls in step with this project's ie.ie;
        // IEViewEvents receives the project's button.
        iev.ie.setEvents(new IEViewEvents(btn) {
            
            @Override
            public void onZoom(float newZoom) {
                
                // The bar is not moved while the user is pressing it. Zoom 1.5 becomes 150 in the
                // edit and progress 149.
                if (zoom_options.getVisibility() == View.VISIBLE && !zoom_seek.isPressed()) {
                    
                    int n = Math.round(zoomToEdit(newZoom));
                    zoom_edit.setText(String.valueOf(n));
                    zoom_seek.setProgress(n - 1);
                }

                updateTitle();
            }
            
            @Override
            public void onColorChange(int newColor) {
                D.i("(newColor=" + newColor + ")");
                // The new color becomes currColor and is shown in upper-case hex: 0xFF00FF00 shows
                // #FF00FF00.
                currColor = newColor;
                D.w("currColor=" + currColor);
                D.w("Color.TRANSPARENT=" + Color.TRANSPARENT);
                if (currColor == Color.TRANSPARENT) {
                    msg(t(R.string.Color_changed_to) + " " + t(R.string.transparent));
                } else {
                    msg(t(R.string.Color_changed_to) + " #"
                        + Integer.toHexString(currColor).toUpperCase(Locale.US));
                }
                
            }
            
            @Override
            public void onAddLayer(final IELayer layer) {
                
                if (layer == null || ie == null || ie.ie == null) return;
                
                final Button btn = new CheckButton(getApplicationContext());

                // The button index puts the highest order at the top: with three layers, order 2
                // goes to index 0.
                int btns_index = ie.ie.layers.size() - layer.order - 1;
                
                // The button joins layers_list only when the layer belongs to the selected
                // project, but it is stored in layer.event.tag either way so selectIE can add it
                // later.
                if (layer.iet == ie.ie) {
                    layers_list.addView(btn, btns_index);
                }
                
                btn.setText(layer.name);
                btn.setTag(String.valueOf(layer.order));
                setBtnProps(btn);

                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!noNewActionAllowed()) {
                            // The tag holds the layer order as a string. A click selects the layer
                            // when its button is not selected, and deselects it otherwise.
                            int id = Integer.parseInt((String) v.getTag());
                            ie.selectLayer(id, !v.isSelected());
                        }
                    }
                });

                layer.event.tag = btn;

                registerForContextMenu(btn);
                
                layer.event.onBitmapChanged();
                
                // The flag is used up by the first layer added after the splash wallpaper button.
                if (autorun_set_wallpaper) {
                    autorun_set_wallpaper = false;
                    ie.setAsWallpaper();
                }
            }
            
            @Override
            public void onDeleteLayer(IELayer layer) {
                
                if (layers_list != null && layer != null && layer.event != null) {
                    layers_list.removeView((Button) layer.event.tag);
                }
                
                updateLayerOrder();
            }
            
            @Override
            public void onSwapLayer(IELayer layer) {
                D.i("onSwapLayer(" + layer.order + ")");
                updateLayerOrder();
            }
            
            void onAddAction(final Command action) {
                if (actions_options.getVisibility() == View.VISIBLE && curr_action == 0) {
                    add_action(action, false);
                }
            }
            
            @Override
            void onLayerBitmapChanged(IELayer layer) {
                // While a tool panel is open main_options is GONE, so thumbnail work is queued in
                // redrawnLayers without duplicates, and show_main_toolbars draws it later.
                if (main_options.getVisibility() == View.GONE) { // we're in a tool
                    if (redrawnLayers.indexOf(layer) == -1) {
                        redrawnLayers.add(layer);
                    }
                } else {
                    redrawLayerThumb(layer);
                }
            }
            
            @Override
            void onLayerFocusChanged(final IELayer layer) {
                
                try {
                    if (layer != null && layer.event != null && layer.event.tag != null) {
                        ((Button) layer.event.tag).setSelected(layer.selected);
                    }
                    
                    // While the move panel is open, a newly selected layer becomes the one whose
                    // state cancel restores.
                    if (move_options.getVisibility() == View.VISIBLE && layer.selected) {
                        backupLayerState();
                    }
                } catch (Throwable e) {
                    handle_process_error(e);
                }

            }
            
            @Override
            void onUndo() {
                // Only the undo history view is rebuilt after an undo; a saved action's list is
                // left as it is.
                if (actions_options.getVisibility() == View.VISIBLE && curr_action_btn == undo_history) {
                    refresh_history_commands();
                }
            }
            
            @Override
            void onInfoChanged() {
                updateTitle();
            }

            
        });

        registerForContextMenu(btn);

        selectIE(iev);
        
        return iev;
    }
    
    protected void updateLayerOrder() {
        
        // Returns early when no project is open or the selected one has been recycled.
        if (ie == null || ie.recycled) return;
        
        for (IELayer l:ie.ie.layers) {
            
            if (l.deleted) continue;
            
            if (l == null || l.event == null) continue;
            
            Button btn = (Button) l.event.tag;
            
            layers_list.removeView(btn);
            
            btn.setTag(String.valueOf(l.order));
            
            // Each button is reinserted at size - order - 1 and retagged with its new order.
            // Buttons are removed and reinserted one at a time, so the index is clamped to the
            // current last position.
            int index = ie.ie.layers.size() - l.order - 1;
            
            int maxIndex = layers_list.getChildCount() - 1;
            
            if (index > maxIndex) {
                index = maxIndex;
            }
            
            layers_list.addView(btn, index);
        }
        
        check_swap();
    }
    
    protected void check_swap() {
        
        // Reports any button whose tagged order is at or beyond the layer count.
        for (int i=0; i < layers_list.getChildCount(); i++) {
            
            final View el = layers_list.getChildAt(i);
            
            int id = Integer.parseInt(String.valueOf(el.getTag()));
            
            if (id >= ie.ie.layers.size()) {
                msg("ERROR: layer button swap order exceeds layers count");
            }
            
        }
        
        
    }

    public void assignBackKey(View.OnClickListener v) {
        
        back_shortcut_for_btn = v;
        
    }

    /**
     * redraws specified layer thumbnails (if any)
     */
    public void redrawLayerThumbs() {
        
        // Draws the thumbnails queued while a tool panel was open, then empties the queue.
        for (IELayer layer:redrawnLayers) {
            redrawLayerThumb(layer);
        }
        
        redrawnLayers.clear();
    }
    
    /**
     * redraws specified layer thumbnail
     */
    public void redrawLayerThumb(final IELayer layer) {
        
        // Buttons without a tag or layers without a bitmap are skipped. The thumbnail fits a 44 by
        // 24 dp box with the aspect ratio kept.
        if (layer.event == null || layer.event.tag == null) return;
        
        BufferedImage src = layer.getBitmap();
        
        if (src == null) return;
        
        int thbW = (int) dpToPx(44); // layer thumbnail width
        int thbH = (int) dpToPx(24); // layer thumbnail height
        
        Point nsize = thumbScale(src.getWidth(), src.getHeight(), thbW, thbH);
        D.w("nsize.x=" + nsize.x);
        D.w("nsize.y=" + nsize.y);

        if (src.getBuffer().recycled) {
            return;
        }
        try {
            BufferedImage dst = src.scaleForced(nsize.x, nsize.y);
            Bitmap bmp = dst.getBitmap().data;
            
            dst.recycle();
            
            // a new BitmapDrawable per layer, so buttons don't share one drawable
            Drawable d = new BitmapDrawable(getResources(), bmp);
            
            ((Button) layer.event.tag).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            
        } catch (Throwable e) {
            handle_process_error(e);
        }
    }
    
    /**
     * On a real change every other project's view is hidden, the file buttons follow the
     * selection, and layers_list is refilled with the new project's stored layer buttons, highest
     * order first.
     */
    public void selectIE(IEView newIE) {
        
        D.i("(" + newIE + ")");
        
        if (newIE == null) {
            msg("Error: null ie can not be selected");
            return;
        }
        
        if (ie == null || ie != newIE) {
            
            ie = newIE;
            
            for (IEView iev:ies) {
                iev.iesv.setSelected(iev == ie);
                iev.setVisibility(iev == ie ? View.VISIBLE : View.GONE);
                
                if (files_list.findViewWithTag(iev) != null)
                    ((Button) files_list.findViewWithTag(iev)).setSelected(iev == ie);
                
            }
            
            layers_list.removeAllViews();
            
            for (int i=ie.ie.layers.size() - 1; i >= 0; --i) {
                
                IEThread iet = ie.ie;
                
                IELayer layer = iet.layers.get(i);
                
                LayerEvents le = layer.event;
                
                if (le != null && le.tag != null) {
                    View btn = (View) le.tag;
                    layers_list.addView(btn);
                    setBtnProps((Button) btn);
                }
            }
            
        } else if (ie != null && files_list.findViewWithTag(ie) != null) {
            // the current IE's button must stay selected
            ((Button) files_list.findViewWithTag(ie)).setSelected(true);
        }
        
        ie.refresh(false);
        ie.invalidate();

        
        
    }

    
    public Point thumbScale(int w, int h, int tw, int th) {
        
        D.i ("thumbScale(w=" + w + ",h=" + h + ",tw=" + tw + ",th=" + th + ")");
        
        // The smaller ratio keeps the aspect: 800 by 600 into 44 by 24 gives min(0.055, 0.04) =
        // 0.04, so 32 by 24.
        float p = Math.min((float) tw / w, (float) th / h);
        
        return new Point((int) (w * p), (int) (h * p));
    }
    
    public View findViewByName(String name) {

        // Looks up a view id by its resource name in this package; the effects rows are reached
        // this way.
        int id = getResources().getIdentifier(name, "id",
            getApplicationContext().getPackageName());

        return findViewById(id);
    }
    
    
    private void init_frames() {

        D.i("()");

        // Builds one CheckButton per frame, tagged with its index and showing its drawable scaled
        // into 80 dp, then a last Collections button that launches AppChooser with the GET_FRAME
        // action.
        frames_initilised = true;

        int i = -1;

        for (final String frame : frames) {

            D.w("frame=" + frame);

            i++;

            Button btn = new CheckButton(getApplicationContext());
            D.w("btn=" + btn);
            frames_holder.addView(btn);
            btn.setText(frames_names[i]);
            btn.setTag(String.valueOf(i));

            D.w("resDrw(frameR(frame))=" + resDrw(bigFrameR(frame)));

            btn.setCompoundDrawablesWithIntrinsicBounds(null,
                resizedDrawable(resDrw(bigFrameR(frame)), (int) dpToPx(80), (int) dpToPx(80)),
                null, null);
            btn.setTextSize(9.0f);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt((String) v.getTag());
                    select_frame(id);
                    v.setSelected(true);
                }
            });
        }

        Button btn = new Button(getApplicationContext());
        D.w("btn=" + btn);
        frames_holder.addView(btn);
        setThumbBtnProps(btn);
        btn.setText("Collections");
        btn.setTag("0");

        Drawable d = resDrw(R.drawable.frames_collections_128);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

        btn.setTextSize(9.0f);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is torn down and the flag cleared, so the next visit rebuilds it.
                // IMPORT_FRAME_REQUEST_CODE marks a frame pick. Stickers use IMPORT_STICKER_REQUEST_CODE.
                frames_holder.removeAllViews();
                frames_initilised = false;
                show_main_toolbars();
                ie.changeTool(new MoveTool()); // reset frames effects
                
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(INTENT_GET_FRAME);
                
                AppChooser.startActivity(ImageEditor_Activity.this, apps, intent, IMPORT_FRAME_REQUEST_CODE, false, false);
            }
        });

    }

    private void deselectAllFrames() {

        for (int i = 0; i < frames_holder.getChildCount(); i++) {
            View child = frames_holder.getChildAt(i);
            child.setSelected(false);
        }
    }
    
    private void select_frame(int id) {
        D.i("()");
        
        // Does nothing during a guard failure or before the buttons exist. Otherwise it deselects
        // every button, calls selectLayer with -1, fits the view and previews the frame through
        // the FramesTool.
        if (noNewActionAllowed() || !frames_initilised) return;

        deselectAllFrames();

        staticView = true;
        selected_frame = id;
        D.w("selected_frame=" + selected_frame);
        
        ie.ie.selectLayer(-1, false, false);
        
        try {
            ie.ie.zoomToFit(true, false, false, null);
        } catch (Throwable e) {
            handle_process_error(e);
        }
        
        ie.ie.refreshBeforeLastAction = true;
        
        applyFrame();
    }
    
    private void applyFrame() {
        
        if (!frames_initilised) return;
        
        
        framesT.setValues(ie, frames[selected_frame]);
    }

    /**
     * shrinks an imagedrawable to fit dstW x dstH
     */
    private Drawable resizedDrawable(Drawable image, int dstW, int dstH) {

        D.i("(image, " + dstW + ", " + dstH + ")");

        // A null image gives a null result after a message, so the caller's button has no
        // drawable.
        if (image == null) {
            msg("Error: thumbnail source is null!");
            return null;
        }

        // The image is assumed to be a BitmapDrawable; it is copied so the scaling works on its
        // own ARGB bitmap.
        Bitmap bmpOrig = ((BitmapDrawable) image).getBitmap().copy(Bitmap.Config.ARGB_8888, false);

        int srcW = bmpOrig.getWidth();
        int srcH = bmpOrig.getHeight();

        float p = fitZoom(srcW, srcH, dstW, dstH);

        Bitmap bmpScaled = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmpScaled);

        Matrix trans = new Matrix();
        trans.setScale(p, p);
        // The image is scaled by fitZoom and centered: 160 by 80 into 80 by 80 scales by 0.5 to 80
        // by 40 and moves down 20.
        trans.postTranslate((dstW - srcW * p) / 2, (dstH - srcH * p) / 2);

        c.drawBitmap(bmpOrig, trans, new Paint());

        // Only the working copy is recycled, so the drawable passed in stays usable.
        bmpOrig.recycle();

        return new BitmapDrawable(bmpScaled);
    }

    public float fitZoom(int srcW, int srcH, int dstW, int dstH) {
        // The smaller of the two ratios, so the whole source fits inside the target.
        return Math.min((float) dstW / srcW, (float) dstH / srcH);
    }


    private void init_stickers() {

        D.i("()");

        // Builds one button per sticker with its scaled drawable and index tag, then a Collections
        // button that launches AppChooser with GET_BITMAP.
        stickers_initilised = true;

        int i = -1;

        for (final String sticker : stickers) {

            D.w("sticker=" + sticker);

            i++;

            Button btn = new Button(getApplicationContext());
            D.w("btn=" + btn);
            stickers_holder.addView(btn);
            setThumbBtnProps(btn);
            btn.setText(stickers_names[i]);
            btn.setTag(String.valueOf(i));

            D.w("resDrw(frameR(frame))=" + resDrw(stickerR(sticker)));

            Drawable d = resizedDrawable(resDrw(stickerR(sticker)), (int) dpToPx(80), (int) dpToPx(80));
            
            btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            btn.setTextSize(9.0f);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt((String) v.getTag());
                    select_sticker(id);
                }
            });
        }

        Button btn = new Button(getApplicationContext());
        D.w("btn=" + btn);
        stickers_holder.addView(btn);
        setThumbBtnProps(btn);
        btn.setText("Collections");
        btn.setTag("0");
        Drawable d = getResources().getDrawable(R.drawable.stickers_collections_128);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        btn.setTextSize(9.0f);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stickers_holder.removeAllViews();
                stickers_initilised = false;
                show_main_toolbars();
                ie.changeTool(new MoveTool()); // reset stickers effects
                
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(INTENT_GET_BITMAP);
                
                AppChooser.startActivity(ImageEditor_Activity.this, apps, intent, IMPORT_STICKER_REQUEST_CODE, false, false);
            }
        });
    }
    
    private void select_sticker(int id) {
        D.i("()");
        
        // A sticker is committed on the first tap: the preview is applied, and the no-argument
        // select_sticker records it at once.
        if (!stickers_initilised) return;
        
        staticView = true;
        selected_sticker = id;
        D.w("selected_sticker=" + selected_sticker);
        
        try {
            ie.ie.zoomToFit(true, false, false, null);
        } catch (Throwable e) {
            handle_process_error(e);
        }
        
        ie.ie.refreshBeforeLastAction = true;
        
        applySticker();
        select_sticker();
    }
    
    private void select_sticker() {

        if (selected_sticker == -1) {
            msg(t(R.string.alert_select_desired_effect));
        } else {

            stickers_holder.removeAllViews();
            stickers_initilised = false;
            staticView = false;

            // The sticker is placed over the part of the canvas that getVisibleImageCanvasBounds
            // reports.
            ie.ie.addCommand(new StickersCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "sticker",
                stickers[selected_sticker], ie.ie.getVisibleImageCanvasBounds()));

            ie.refresh(true, false);

            scrollToLayerTools();
            ie.changeTool(new MoveTool()); // reset apply effect
            
            show_main_toolbars();

            stickers_options.setVisibility(View.GONE);
        }

    }

    
    private void applySticker() {
        
        if (!stickers_initilised) return;
        
        
        stickersT.setValues(ie, stickers[selected_sticker]);
    }
    
    private void init_filters_cotagories() {

        D.i("()");

        // The category buttons are built only once, labeled from the string ids in
        // Filter.getCategories and tagged with their index.
        if (filters_initilised) return;

        filters_initilised = true;

        int[] catNames = Filter.getCategories();

        for (int i = 0; i < catNames.length; i++) {

            final int id = i;
            
            CheckButton btn = new CheckButton(getApplicationContext());
            
            btn.setText(t(catNames[i]));
            btn.setTag(id);
            btn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int id = (Integer) v.getTag();
                    select_filters_category(id);
                }
            });
            
            effects_holder_cat.addView(btn);
            setBtnProps(btn);
            
            registerForContextMenu(btn);
            
        }
    }
    
    private void init_filters() {
        
        D.i("()");
        
        // Opening the effects panel always starts on category 0, scrolled to the start.
        int autoSelectId = 0;
        
        effects_list_cat.scrollTo(0, 0);
        
        select_filters_category(autoSelectId);
    }

	//Filter startup
	private void select_filters_category(final int id) {
		//deselect previous category
		deselect_all_views(effects_holder_cat, effects_holder_cat.getChildAt(id));

		// Button tags hold the index in filters, not the position in the category, so
		// select_filter can index filters directly. Only filters with a non-empty icon get a
		// drawable.
		effects_holder.removeAllViews();
		effects_list.scrollTo(0, 0); //upper
		int i = -1;
		for (Filter filter : filters) {
			D.w("filter=" + filter);
			i++;
			// When slow effects are hidden, only SPEED_FAST filters are listed.
			if (filter.category == id && (!sett_hidesloweffects || filter.speed == Filter.SPEED_FAST)) {
				Button btn = new Button(getApplicationContext());
				D.w("btn=" + btn);
				effects_holder.addView(btn);
				btn.setText(filter.name);
				btn.setTag(i);
				if(filter.icon.length()>0) btn.setCompoundDrawablesWithIntrinsicBounds(null, resDrw(filterR(filter.icon)), null, null);
				setSmallThumbBtnProps(btn);

				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = (Integer) v.getTag();
						select_filter(id);
					}
				});
			}
		}
	}

	void set_filter_defaults() {
		// Shows one row per property and hides the rest. A float row uses a 0 to 10000 bar and a
		// percent edit: value 0.3 in the range 0 to 2 gives progress 1500 and 15. An integer row
		// gets a bar of max - min, so min -50, max 50, value 10 gives max 100 and progress 60. A
		// color row starts at 0.
		Filter f = filters.get(selected_filter);
		for (int i = 0; i < maxProps; i++) {
			if (i < f.properties.length) {
				//properties set
				findViewByName("effects_property_" + i).setVisibility(View.VISIBLE);
				((TextView) findViewByName("effects_text_" + i)).setText(f.properties[i].name);
				
				D.w("f.properties[i].min=" + f.properties[i].min);
				D.w("f.properties[i].max=" + f.properties[i].max);

				float min = Float.parseFloat(f.properties[i].min);
				D.w("min=" + min);
				float max = Float.parseFloat(f.properties[i].max);
				D.w("max=" + max);

				String type = f.properties[i].type;
				SeekBar sb = (SeekBar) findViewByName("effects_seek_" + i);
				EditText et = (EditText) findViewByName("effects_edit_" + i);
				if (type.equals("color")) {
					float perc = 0f;
					sb.setProgress((int) (sb.getMax() * perc));
					et.setText("0");
				} else if (type.equals("float")) {
					//perc 0-1
					float val = Float.parseFloat(f.properties[i].value);
					D.w("val=" + val);
					float perc = (val - min) / (max - min);
					D.w("perc=" + perc);
					sb.setMax(10000); //100*100
					sb.setProgress((int) (perc * sb.getMax()));
					D.w("perc*sb.getMax()=" + (perc * sb.getMax()));

					et.setText(String.valueOf(Math.round(perc * 100f)));
				} else { //integer
					int val = Integer.parseInt(f.properties[i].value);
					D.w("val=" + val);
					sb.setMax((int) (max - min));
					sb.setProgress((int) (val - min));
					et.setText(f.properties[i].value);
				}
			} else {
				//properties don't set, hide view
				findViewByName("effects_property_" + i).setVisibility(View.GONE);
			}
		}
	}

	private void select_filter(final int id) {
		D.i("()");
		// Does nothing before the category buttons exist. Otherwise it switches to the properties
		// view, loads the defaults and previews at once.
		if (filters_initilised) {
			staticView = true;
			selected_filter = id;
			effects_gallery.setVisibility(View.GONE);
			effects_properties.setVisibility(View.VISIBLE);

			set_filter_defaults();

			Filter f = filters.get(selected_filter);
			if (f.properties.length > 0) {
				effects_no_prop.setVisibility(View.GONE);
			} else {
				effects_no_prop.setVisibility(View.VISIBLE);
				effects_no_prop.setText(t(R.string.alert_effect_applied,f.name));
			}
			// TYPE_NOZOOM resets zoom to 1 and TYPE_FITALL to the fit zoom before the preview is applied.
			if (f.type == Filter.TYPE_NOZOOM) {
				//all image
				ie.ie.viewZoom = 1f;
				ie.ie.refreshBeforeLastAction = true;
			} else if (f.type == Filter.TYPE_FITALL) {
				//fit
				ie.ie.viewZoom = ie.ie.getFitCanvasZoom();
				ie.ie.refreshBeforeLastAction = true;
			}
			applyEffects();
		}
	}

	private void applyEffects() {
		if (filters_initilised) {
			// Turns each edit into a string for FiltersTool. A float maps its percent back into
			// range, so 15 in 0 to 2 gives 0.3; a boolean is true only for 1; an integer passes
			// its number as text such as 10.0; a color gets a fixed value; missing slots are empty
			// strings. Nine values are always passed.
			Filter f = filters.get(selected_filter);
			Object[] v = new Object[maxProps];
			for (int i = 0; i < maxProps; i++) {
				//values
				if (i < f.properties.length) {
					D.w("i=" + i);
					EditText et = (EditText) findViewByName("effects_edit_" + i);
					float val = Float.parseFloat(et.getText().toString()); //0-100 
					D.w("val=" + val);
					float min = Float.parseFloat(f.properties[i].min);
					D.w("min=" + min);
					float max = Float.parseFloat(f.properties[i].max);
					D.w("max=" + max);

					if (f.properties[i].type.equals("color")) {
						//color
						v[i] = String.valueOf((float) 0xffff0000);

					} else if (f.properties[i].type.equals("float")) {
						//float
						v[i] = String.valueOf(min + (val / 100f * (max - min)));
					} else if (f.properties[i].type.equals("boolean")) {
						//boolean
						v[i] = (val == 1f ? String.valueOf(true) : String.valueOf(false));
					} else {
						//int
						v[i] = String.valueOf(val);
					}
				} else {
					//fill empty values
					v[i] = "";
				}
			}
			// The preview toggle is checked to match the preview now on screen.
			if (!effects_preview.isChecked()) effects_preview.setChecked(true);
			ft.setValues(ie, filters.get(selected_filter).name, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
		}
	}

	private Drawable resDrw(int resID) {
		// An id of 0, which means not found, or a failing lookup gives null.
		if (resID > 0) {
			try {
				return getResources().getDrawable(resID);
			} catch (Throwable e) {
				handle_process_error(e);
			}
		}
		return null;

	}

	//drawable resource ids looked up by name
	public int filterR(String name) {
		// A name such as Blur resolves the drawable effect_blur_128.
		return getR("effect_" + name.toLowerCase(Locale.US) + "_128");
	}

	public int bigFrameR(String name) {
		return getR("frame_" + name.toLowerCase(Locale.US));
	}

	public int stickerR(String name) {
		return getR("sticker_" + name.toLowerCase(Locale.US));
	}

	public int getR(String name) {
		// Returns 0 when no drawable has that name.
		int resID = getApplicationContext().getResources().getIdentifier(name, "drawable", getApplicationContext().getPackageName());
		D.i("resID=" + resID);
		return resID;
	}
	
	//---------------------------Colors
	//brightness, contrast, saturation
	private void applyColors() {
		try {
			// The edits hold a percent from -100 to 100, each divided by 100, so 50 becomes 0.5.
			float newBri = Float.parseFloat(colors_bri_edit.getText().toString()) / 100f;
			float newCon = Float.parseFloat(colors_con_edit.getText().toString()) / 100f;
			float newSat = Float.parseFloat(colors_sat_edit.getText().toString()) / 100f;
			if (ct != null) {
				ct.setColors(ie, newBri, newCon, newSat);
			}
		} catch (Throwable e) {
			handle_process_error(e);
		}
	}

	private int getAlpha255() {
		// Converts the alpha percent to 0 to 255 with rounding: 50 gives 128.
		int alp = Math.round((float) Integer.parseInt(color_alp_edit.getText().toString()) / 100f * 255f);
		D.d("alp=" + alp);
		return alp; 
	}

	private void updateColorPreview() {
		// Does nothing until asyncUpdateColorPreview sets colors_initialised. lockCanvas may still
		// return null, so drawing is skipped then while the bars are recolored anyway.
		if (colors_initialised) {
			//color
			SurfaceHolder sh = color_preview_sv.getHolder();
			Canvas cv = sh.lockCanvas();
			try {
				color_preview_sv.setBackgroundColor(Color.argb(0, 0, 0, 0));
				D.w("cv=" + cv);
				if (cv != null) {
					Paint p = new Paint();
					int m = 2;
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
					D.w("bmp=" + bmp);
					cv.drawBitmap(bmp, new Matrix(), p);
					p.setColor(currColor);
					// The color rectangle is inset by 2 pixels over the transparent drawable, so
					// alpha shows against it.
					cv.drawRect(new RectF(m, m, color_preview_sv.getWidth() - m, color_preview_sv.getHeight() - m), p);
				}
			} catch (Throwable e) {
				handle_process_error(e);
			} finally {
				if (cv != null) sh.unlockCanvasAndPost(cv);
			}

			//seek bars colors
			float hue = (float) Integer.parseInt(color_hue_edit.getText().toString());
			float sat = (float) Integer.parseInt(color_sat_edit.getText().toString()) / 100f;
			float bri = (float) Integer.parseInt(color_bri_edit.getText().toString()) / 100f;
			// The bars are recolored to match: hue shows the full spectrum, saturation runs from
			// white to the pure hue, brightness from black to the hue at the current saturation,
			// alpha from transparent to the full color.
			setSeekbarGradiend(color_hue_seek, 0, 0, true);
			int c = Color.HSVToColor(new float[]{hue, 1, 1}); //1 sat 1 bright
			setSeekbarGradiend(color_sat_seek, Color.WHITE, c, false);
			c = Color.HSVToColor(new float[]{hue, sat, 1});
			setSeekbarGradiend(color_bri_seek, Color.BLACK, c, false);
			c = Color.HSVToColor(new float[]{hue, sat, bri});
			setSeekbarGradiend(color_alp_seek, Color.TRANSPARENT, c, false);
		}
	}

	void setSeekbarGradiend(SeekBar sb, int startColor, int endColor, boolean allColors) {
		// Draws a strip one pixel tall, as wide as the hue bar, with 10 dp of padding on each
		// side, and sets it as the bar's background. Before layout the width is 0 and nothing
		// changes.
		int fw = color_hue_seek.getWidth();
		if (fw > 0) {
			int pad = (int) dpToPx(10);
			int w = fw - pad * 2;
			int h = 1;
			Bitmap bmp = Bitmap.createBitmap(fw, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			if (allColors) {
				//all colors
				float sw = (float) w / 6f;
				// Hue mode splits the width into six segments from red through yellow, green,
				// cyan, blue and magenta back to red.
				int[] colors = new int[]{
					Color.rgb(255, 0, 0),
					Color.rgb(255, 255, 0),
					Color.rgb(0, 255, 0),
					Color.rgb(0, 255, 255),
					Color.rgb(0, 0, 255),
					Color.rgb(255, 0, 255),
					Color.rgb(255, 0, 0)
				};
				for (int i = 0; i < 6; i++) {
					float x1 = pad + i * sw;
					float x2 = x1 + sw;
					LinearGradient grad = new LinearGradient(x1, 0, x2, 0, colors[i], colors[i + 1], Shader.TileMode.CLAMP);
					p.setShader(grad);
					c.drawRect(new RectF(x1, 0, x2, h), p);
				}
			} else {
				float x1 = pad;
				float x2 = x1 + w;
				LinearGradient grad = new LinearGradient(x1, 0, x2, 0, startColor, endColor, Shader.TileMode.CLAMP);
				p.setShader(grad);
				c.drawRect(new RectF(x1, 0, x2, h), p);
			}

			Drawable backgroundDrawable = new BitmapDrawable(bmp);
			sb.setBackgroundDrawable(backgroundDrawable);

			//hide the progress bar with a transparent drawable
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			c = new Canvas(bmp);
			c.drawColor(Color.TRANSPARENT);
			Drawable progressDrawable = new BitmapDrawable(bmp);
			sb.setProgressDrawable(progressDrawable);
		}
	}

	private void updateColorFromHSV() {
		D.i("updateColorFromHSV()");
		// The HSV path sets the color on the pencil, fill, shape and text tools, then syncs the
		// preview, the bars, the RGB edits and the hex edit.
		int c = getColorFromHSV();
		currColor = c;
		if (pt != null) pt.setColor(c);
		if (fit != null) fit.setColor(c);
		if (sst != null) sst.setColor(ie, c);
		if (textT != null) textT.setColor(ie, c);
		updateColorPreview();

		//update all other values
		updateHSVseekBars();
		color_R_edit.setText(String.valueOf(Color.red(c)));
		color_G_edit.setText(String.valueOf(Color.green(c)));
		color_B_edit.setText(String.valueOf(Color.blue(c)));
		color_HEX_edit.setText(String.valueOf(Integer.toHexString(c)).toUpperCase());
	}

	private void updateColorFromRGB() {
		D.i("updateColorFromRGB()");
		int c = getColorFromRGB();
		currColor = c;
		if (pt != null) pt.setColor(c);
		updateColorPreview();

		//update all other values
		float[] hsv = new float[3];
		// RGBToHSV gives hue in degrees and saturation and value from 0 to 1, shown as degrees and
		// percents: R 255, G 128, B 0 shows hue 30, saturation 100, brightness 100.
		Color.RGBToHSV(Color.red(c), Color.green(c), Color.blue(c), hsv);
		color_hue_edit.setText(String.valueOf(Math.round(hsv[0])));
		color_sat_edit.setText(String.valueOf(Math.round(hsv[1] * 100f)));
		color_bri_edit.setText(String.valueOf(Math.round(hsv[2] * 100f)));
		updateHSVseekBars();
		color_HEX_edit.setText(String.valueOf(Integer.toHexString(c)).toUpperCase());
	}

	private void updateColorFromHEX() {
		//can set alpha
		D.i("updateColorFromHEX()");
		// Hex is the one entry that can carry alpha, so here the alpha edit is also updated.
		int c = getColorFromHEX();
		currColor = c;
		D.w("Color.alpha(c)=" + Color.alpha(c));
		if (pt != null) pt.setColor(c);
		updateColorPreview();

		//update all other values
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(c), Color.green(c), Color.blue(c), hsv); //can't set alpha
		color_hue_edit.setText(String.valueOf(Math.round(hsv[0])));
		color_sat_edit.setText(String.valueOf(Math.round(hsv[1] * 100f)));
		color_bri_edit.setText(String.valueOf(Math.round(hsv[2] * 100f)));
		// Alpha 128 shows 128 / 255 * 100, rounded to 50.
		color_alp_edit.setText(String.valueOf(Math.round((float) Color.alpha(c) / 255 * 100)));
		updateHSVseekBars();
		color_R_edit.setText(String.valueOf(Color.red(c)));
		color_G_edit.setText(String.valueOf(Color.green(c)));
		color_B_edit.setText(String.valueOf(Color.blue(c)));
	}

	private void updateHSVseekBars() {
		D.i("updateHSVseekBars()");
		forceNoSeekProgressEvent = true;
		// Progress is the edit value times 100: hue 180 gives 18000 and brightness 50 gives 5000.
		// The flag set above keeps the listeners quiet meanwhile.
		int n = Integer.parseInt(color_hue_edit.getText().toString());
		int p = (int) ((float) n * 100f);
		color_hue_seek.setProgress(p);

		p = (int) ((float) Integer.parseInt(color_bri_edit.getText().toString()) * 100f);
		color_bri_seek.setProgress(p);

		p = (int) ((float) Integer.parseInt(color_sat_edit.getText().toString()) * 100f);
		color_sat_seek.setProgress(p);

		p = (int) ((float) Integer.parseInt(color_alp_edit.getText().toString()) * 100f);
		color_alp_seek.setProgress(p);

		forceNoSeekProgressEvent = false;
	}

	private int getColorFromHSV() {
		D.i("getColorFromHSV()");
		float h = Float.parseFloat(color_hue_edit.getText().toString());
		float v = Float.parseFloat(color_bri_edit.getText().toString()) / 100f;
		float s = Float.parseFloat(color_sat_edit.getText().toString()) / 100f;
		float[] hsv = new float[]{h, s, v};
		int c = Color.HSVToColor(getAlpha255(), hsv);
		return c;
	}

	private int getColorFromRGB() {
		D.i("getColorFromRGB()");
		int r = Integer.parseInt(color_R_edit.getText().toString());
		int g = Integer.parseInt(color_G_edit.getText().toString());
		int b = Integer.parseInt(color_B_edit.getText().toString());
		int c = Color.argb(getAlpha255(), r, g, b);
		return c;
	}

	private int getColorFromHEX() {
		D.i("getColorFromHEX()");
		String hex = color_HEX_edit.getText().toString();
		int c = currColor;
		try {
			// Color.parseColor accepts six or eight hex digits. Text it cannot parse keeps the
			// current color after an error message.
			c = Color.parseColor("#" + hex);
		} catch (Throwable e) {
			handle_process_error(e);
		}
		return c;
	}
	


@SuppressWarnings("deprecation")
private void reset(String action)
{
	// Restores one panel's defaults, chosen by name. An unknown name does nothing, and any
	// exception becomes an error toast.
	D.i("reset()");
	try
	{	
		if (action.equals("new"))
		{
			// The default size of a new image is the display size in pixels.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			new_width .setText(String.valueOf(dm.widthPixels));
			new_height.setText(String.valueOf(dm.heightPixels));
		}
		else
		if (action.equals("color"))
		{
			// prevColor comes back through the hex path, which also refreshes RGB, HSV, alpha and
			// the bars.
			currColor = prevColor;
			String hex = Integer.toHexString(currColor);
			D.w("hex="+hex);
			color_HEX_edit.setText(hex.toUpperCase());
			updateColorFromHEX();
		} else
		if (action.equals("zoom"))
		{
			// One decimal of the percent, rounded down: zoom 1.2345 gives 1234.5, floor 1234,
			// shown as 123.4, with progress 122.
			float zoom = (float) (Math.floor(prevZoom * 1000)/10);
			zoom_edit.setText(String.valueOf(zoom));
			zoom_seek.setProgress(((int)zoom)-1);
			zoom_edit.requestFocus();
		} else
		if (action.equals("move"))
		{
			// The overlay spinner gets its adapter the first time. Alpha 0.5 shows 50 and moves
			// the bar to half its max, and updateMove then applies these values to the layer
			// again.
			if (!overlays_initialised ) 
				init_overlays();
			move_edit_x.setText(String.valueOf(prevMove.x));
			move_edit_y.setText(String.valueOf(prevMove.y));
			
			move_alpha_edit.setText(String.valueOf((int) (prevAlpha*100)));
			move_alpha_seek.setProgress((int) (move_alpha_seek.getMax() * prevAlpha));
			
			move_overlay_spin.setSelection(IEView.getOverlayIndex(prevOverlay));

			updateMove();
			move_edit_x.requestFocus();
		}
		else 
		if (action.equals("align"))
		{
			// Needs a selected layer, which the align button requires before calling this, and
			// puts it back at prevMove.
			IELayer l = ie.getCurrLayer();
			l.x = prevMove.x;
			l.y = prevMove.y;
			move_edit_x.requestFocus();
		}
		else
		if (action.equals("colors"))
		{
			colors_bri_edit.setText("0");
			colors_con_edit.setText("0");
			colors_sat_edit.setText("0");

			colors_bri_seek.setProgress(5000);
			colors_con_seek.setProgress(5000);
			colors_sat_seek.setProgress(5000);

			colors_bri_edit.requestFocus();
		}
		else
		if (action.equals("resize"))
		{
			// Starts from the selected layer's size, or the canvas size with none, and centers the
			// rectangle on the canvas.
			if (ie.ie.currLayer != null)
			{
				resize_width .setText(String.valueOf(ie.ie.currLayer.getW()));
				resize_height.setText(String.valueOf(ie.ie.currLayer.getH()));
			}
			else
			{
				resize_width .setText(String.valueOf(ie.ie.cCanvasWidth));
				resize_height.setText(String.valueOf(ie.ie.cCanvasHeight));
			}
			resize_width.requestFocus();
			update_resize_selection();
		} 
		else 
		if (action.equals("rotate"))
		{
			// The reset angle is 270, applied to the edit, the bar and the tool together.
			rotate_edit.setText("270");
			rotate_seek.setProgress(270);
			if (rt != null) rt.setAngle(270);
			ie.refresh(true,true);
		} else
		if (action.equals("crop"))
		{
			// A full-canvas crop with zero margins. Passing null means no field was edited, so the
			// values are written back as they are and the rectangle is set from them.
			crop_width .setText(String.valueOf(ie.ie.cCanvasWidth));
			crop_height.setText(String.valueOf(ie.ie.cCanvasHeight));

			crop_left .setText("0");
			crop_right.setText("0");
			
			crop_top   .setText("0");
			crop_bottom.setText("0");

			crop_width.requestFocus();
			update_crop_selection(null);
		} else
		if (action.equals("pencil"))
		{
			// Width 40 matches progress 39, since the bar writes progress + 1.
			pencil_edit  .setText("40");
			pencil_seek  .setProgress(39);
			pencil_erase .setChecked(false);
			pencil_smooth.setChecked(true);
		} else
		if (action.equals("fill"))
		{
			// 100 percent in the edit matches progress 10000 and a toleration of 1.0 in the tool.
			fill_toleration_edit .setText("100");
			fill_toleration_seek.setProgress(10000);
			if (fit != null)
				fit.setToleration(1);
		} else
		if (action.equals("flip"))
		{
			flip_horizontal.setChecked(true);
			flip_vertical  .setChecked(false);
			flipT.setType(1);
		} else
		if (action.equals("text"))
		{
			if (!fonts_initialised)
				init_fonts();
			
			// A twentieth of the visible width, kept between 1 and 300: 720 gives 36.
			int fSize = Math.round(ie.ie.getVisibleScreenCanvasBounds().width()/20f);
			if (fSize < 1) fSize = 1;
			if (fSize > 300) fSize = 300;
			
			text_size_seek.setProgress(fSize-1);
			text_size_edit.setText(String.valueOf(fSize));
			text_phrase   .setText("");
			text_bold     .setChecked(false);
			text_italic   .setChecked(false);
			
			text_phrase .setText( "Insert text here");
			text_phrase.requestFocus();
			text_phrase.selectAll();
			
			if (textT != null)
				textT.reset(ie);
		} else
		if (action.equals("shape"))
		{
			// Start 0 and sweep 360 describe a full oval. Stroke progress 9 pairs with width 10,
			// and the spinner goes back to its first entry.
			shape_width  .setText(String.valueOf(ie.ie.cCanvasWidth));
			shape_height .setText(String.valueOf(ie.ie.cCanvasHeight));
			shape_stroke_width_edit.setText("10");
			shape_stroke_width_seek.setProgress(9);
			shape_start_angle_edit.setText("0");
			shape_start_angle_seek.setProgress(0);
			shape_sweep_angle_edit.setText("360");
			shape_sweep_angle_seek.setProgress(360);
			
			
		    View line = findViewById(R.id.shape_stroke_width_line);
		    line.setVisibility(View.GONE);
		    line = findViewById(R.id.shape_start_angle_line);
		    line.setVisibility(View.GONE);
		    line = findViewById(R.id.shape_sweep_angle_line);
		    line.setVisibility(View.GONE);
			
			shape_type.setSelection(0);
			
			if (sst != null)
				sst.reset(ie);
			
		} else
		if (action.equals("effects"))
		{
			// The filter's defaults are reloaded and applied to the preview at once.
			set_filter_defaults();
			applyEffects();
		} else 
		if (action.equals("select"))
		{
			if (st != null)
				st.reset(ie);
		}
	} catch(Throwable t) {
		handle_process_error(t);
	}
	
}




private void init_overlays()
{
	// The blend-mode names from IEView fill the move spinner, in the order IEView.getOverlayIndex
	// expects.
	overlays_initialised = true;
	
	String[] overlaysNames = IEView.getOverlaysNames();

	ArrayAdapter<String> adapter_overlay = 
		new ArrayAdapter<String>(this  , android.R.layout.simple_spinner_item, overlaysNames);
	adapter_overlay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    move_overlay_spin.setAdapter(adapter_overlay);

}



private void init_fonts()
{
	// Three built-in names with an empty file come first, then one entry per file in assets/fonts
	// named up to its first dot, so Title.ttf becomes Title. The spinner keeps the order of
	// fontInfos, which getFontIndex relies on.
	fonts_initialised = true;

	fontInfos.add(new FontInfo(am, "Sans","")); 
	fontInfos.add(new FontInfo(am, "Serif","")); 
	fontInfos.add(new FontInfo(am, "Monospace","")); 

	try {
		am = getAssets();
		
		String files[] = am.list("fonts");
		for (int i = 0; i < files.length; i ++)
		{
			String fn=files[i];
			String name = fn.substring(0, fn.indexOf("."));
			fontInfos.add(new FontInfo(am, name, fn)); 
		}
		
	} catch (Throwable t)
	{
		handle_process_error(t);
	}
	
	String[] spinner_data = new String[fontInfos.size()];
	int i=0;
	for (FontInfo fi : fontInfos) 
		spinner_data[i++] = fi.name;

	ArrayAdapter<String> spinner_data_adapter = 
		new ArrayAdapter<String>(this  , android.R.layout.simple_spinner_item, spinner_data);
	spinner_data_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	text_font.setAdapter(spinner_data_adapter);
}



private void update_resize_selection()
{
	// Centers a w by h rectangle on the canvas, with an empty edit counting as 1: 400 by 300 on
	// 800 by 600 gives Rect(200, 150, 600, 450).
	int w=1;
	if (resize_width .getText().length()>0) w = Math.round(Float.parseFloat(resize_width .getText().toString()));
	
	int h=1;
	if (resize_height.getText().length()>0) h = Math.round(Float.parseFloat(resize_height.getText().toString()));
	
	int x = (ie.ie.cCanvasWidth -w)/2;
	int y = (ie.ie.cCanvasHeight-h)/2;
	
	if (erst != null)
		erst.setSize(ie, new Rect(x,y,x+w,y+h));
}



private void update_crop_selection(EditText et)
{

	// Reads all six edits, with width and height defaulting to 1 and the margins to 0. W and H are
	// the selected layer's size, or the canvas size with none.
	int w=1;
	if (crop_width .getText().length()>0) w = Math.round(Float.parseFloat(crop_width .getText().toString()));
	
	int h=1;
	if (crop_height.getText().length()>0) h = Math.round(Float.parseFloat(crop_height.getText().toString()));
	
	int x=0;
	if (crop_left .getText().length()>0) x = Math.round(Float.parseFloat(crop_left .getText().toString()));

	int xr=0;
	if (crop_right.getText().length()>0) xr = Math.round(Float.parseFloat(crop_right .getText().toString()));

	int y=0;
	if (crop_top .getText().length()>0) y = Math.round(Float.parseFloat(crop_top .getText().toString()));

	int yb=0;
	if (crop_bottom.getText().length()>0) yb = Math.round(Float.parseFloat(crop_bottom.getText().toString()));
	
	int H, W;
	if (ie.ie.currLayer != null)
	{
		W = ie.ie.currLayer.getW();
		H = ie.ie.currLayer.getH();
	}
	else
	{
		W = ie.ie.cCanvasWidth;
		H = ie.ie.cCanvasHeight;
	}
	
	// keep left + width + right equal to the target width, adjusting the fields not just edited
	if (x + w + xr != W)
	{
		if (et == crop_width)
		{
			// On a W of 800, setting the width to 600 gives margins of 100 and 100. Setting left
			// to 50 with right at 100 gives width 650.
			x  = (W - w)/2;
			xr = W - w - x;
		} else
		if (et == crop_left || et == crop_right)
		{
			w = W - x - xr;
		}
	}

	if (y + h + yb != H)
	{
		if (et == crop_height)
		{
			y  = (H - h)/2;
			yb = H - h - y;
		} else
		if (et == crop_top || et == crop_bottom)
		{
			h = H - y - yb;
		}
	}
	
	
	crop_width .setText(Integer.toString(w ));
	crop_height.setText(Integer.toString(h ));
	crop_left  .setText(Integer.toString(x ));
	crop_right .setText(Integer.toString(xr));
	crop_top   .setText(Integer.toString(y ));
	crop_bottom.setText(Integer.toString(yb));

	if (erst != null)
		erst.setSize(ie, new Rect(x,y,x+w,y+h));
}



private void center_crop_selection()
{
	
	// Keeps the width and height and recomputes the four margins to center them. The rectangle is
	// moved by the selected layer's position: a 400 by 300 layer at 100, 50 with a 200 by 100 crop
	// gives margins of 100 each and Rect(200, 150, 400, 250).
	int w=1;
	if (crop_width .getText().length()>0) w = Math.round(Float.parseFloat(crop_width .getText().toString()));
	
	int h=1;
	if (crop_height.getText().length()>0) h = Math.round(Float.parseFloat(crop_height.getText().toString()));
	
	int x=0;
	if (crop_left .getText().length()>0) x = Math.round(Float.parseFloat(crop_left .getText().toString()));

	int xr=0;
	if (crop_right.getText().length()>0) xr = Math.round(Float.parseFloat(crop_right .getText().toString()));

	int y=0;
	if (crop_top .getText().length()>0) y = Math.round(Float.parseFloat(crop_top .getText().toString()));

	int yb=0;
	if (crop_bottom.getText().length()>0) yb = Math.round(Float.parseFloat(crop_bottom.getText().toString()));
	
	int lx = 0;
	int ly = 0;
	
	int H, W;
	if (ie.ie.currLayer != null)
	{
		W = ie.ie.currLayer.getW();
		H = ie.ie.currLayer.getH();
	}
	else
	{
		W = ie.ie.cCanvasWidth;
		H = ie.ie.cCanvasHeight;
	}
	
	if (ie.ie.currLayer != null)
	{
		lx = ie.ie.currLayer.x;
		ly = ie.ie.currLayer.y;
	}

	x  = (W - w)/2;
	y  = (H - h)/2;
	xr = W - w - x;
	yb = H - h - y;
	
	crop_width .setText(Integer.toString(w ));
	crop_height.setText(Integer.toString(h ));
	crop_left  .setText(Integer.toString(x ));
	crop_right .setText(Integer.toString(xr));
	crop_top   .setText(Integer.toString(y ));
	crop_bottom.setText(Integer.toString(yb));

	if (erst != null)
		erst.setSize(ie, new Rect(lx+x,ly+y,lx+x+w,ly+y+h));
}



/**
 * Zoom factor to the percent shown in the edit: 1.5 becomes 150.
 */
private float zoomToEdit(float n) { return n*100; }
private float editToZoom(float n) { return n/100; }



private void setOnFocusSelectAll(EditText et)
{
	// Focus selects all the text. Losing focus commits the typed value to whichever visible panel
	// owns the field. One listener serves every field and branches by field identity and panel
	// visibility, and any parse error becomes a toast.
	et.setOnFocusChangeListener(new View.OnFocusChangeListener() 
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			try
			{
				D.i("onFocusChange()");
				EditText et = (EditText)v;
				if (v.isFocused())
				{
					D.d("focused: " + et.toString());
					et.selectAll();
				}
				else
				{
					D.d("blured: " + et.toString());
					
					if (zoom_options.getVisibility() == View.VISIBLE && 
						et == zoom_edit)
					{
						// Typed 150 sets progress 149 and zoom 1.5.
						float z = Float.parseFloat(et.getText().toString());
						zoom_seek.setProgress((int) z-1);
						ie.setZoom(editToZoom(z),false);
					}
					
					if (move_options.getVisibility() == View.VISIBLE && 
						(et == move_edit_x || et == move_edit_y))
					{
						updateMove();
					}

					if (colors_options.getVisibility() == View.VISIBLE && 
							(et == colors_bri_edit || et == colors_con_edit || et == colors_sat_edit ))
					{
						int c = Integer.parseInt(et.getText().toString());
						// The inverse of the bar mapping: 50 gives (0.5 + 1) * 5000 = 7500.
						int max = Math.round((c/100f+1)*5000);
						if (et == colors_bri_edit) colors_bri_seek.setProgress(max);
						if (et == colors_con_edit) colors_con_seek.setProgress(max);
						if (et == colors_sat_edit) colors_sat_seek.setProgress(max);
					}

					if (color_options.getVisibility() == View.VISIBLE && 
						(	et == color_bri_edit ||
							et == color_hue_edit ||
							et == color_sat_edit ||
							et == color_alp_edit ||
							et == color_R_edit   ||
							et == color_G_edit   ||
							et == color_B_edit   ||
							et == color_HEX_edit
						))
					{
						if (	et == color_bri_edit ||
								et == color_hue_edit ||
								et == color_sat_edit ||
								et == color_alp_edit)
						{
							updateColorFromHSV();
						}
						if ( 	et == color_R_edit   ||
								et == color_G_edit   ||
								et == color_B_edit)
						{
							updateColorFromRGB();
						}
						if (et == color_HEX_edit)
						{
							updateColorFromHEX();
						}
					}
					
					if (crop_options.getVisibility() == View.VISIBLE && 
						(	et == crop_width  ||
							et == crop_height ||
							et == crop_left   ||
							et == crop_right  ||
							et == crop_top    ||
							et == crop_bottom
						))
					{
						update_crop_selection(et);
					}
					
					if (resize_options.getVisibility() == View.VISIBLE && 
						(	et == resize_width  ||
							et == resize_height 
						))
					{
						update_resize_selection();
					}
					
					if (shape_options.getVisibility() == View.VISIBLE && (et == shape_width || et == shape_height))
					{
						int sW=1;
						if (shape_width .getText().length()>0) sW = Math.round(Float.parseFloat(shape_width .getText().toString()));
						
						int sH=1;
						if (shape_height.getText().length()>0) sH = Math.round(Float.parseFloat(shape_height.getText().toString()));
						
						// Centers the shape on the canvas like the resize rectangle, with an empty
						// edit counting as 1.
						int x = (ie.ie.cCanvasWidth -sW)/2;
						int y = (ie.ie.cCanvasHeight-sH)/2;
						
						if (sst != null) sst.setSize(ie, new Rect(x,y,x+sW,y+sH));
						
					}
					
					if (pencil_options.getVisibility() == View.VISIBLE && 
							et == pencil_edit)
					{
						// Typed 40 sets progress 39 and a stroke width of 40.
						int c = Integer.parseInt(et.getText().toString());
						pencil_seek.setProgress(c-1);
						pt.setStrokeWidth(c);
					}
				}
			}catch(Throwable t) {
				handle_process_error(t);
			}
		}
	});

	

}
	
	public void loadTheme() {
		// Must run before setContentView for the theme to apply to the inflated views.
		if (misTheme.equals("ThemeBlack"))
			setTheme(R.style.ThemeBlack);
		else
			setTheme(R.style.ThemeWhite);
	}
	
	private void asyncLoadIntent() {
	    // The background part only waits 100 ms. onPostExecute then runs loadIntent on the UI
	    // thread.
	    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected Void doInBackground(Void... arg0) {
	        	try {
	        		Thread.sleep(100);
	        	} catch (Throwable e) {
					handle_process_error(e);
				} 	
	        	
	            return null;

	        }
	        @Override
	        protected void onPostExecute(Void result) {
	        	loadIntent();

		    }
	    };
	    
	    task.execute();
	}
	
	private void asyncUpdateColorPreview() {
		// The four bars stay hidden for a 500 ms wait. After it colors_initialised is set, the
		// preview and gradients are drawn, and the bars reappear.
		color_hue_seek.setVisibility(View.INVISIBLE); 
		color_sat_seek.setVisibility(View.INVISIBLE); 
		color_bri_seek.setVisibility(View.INVISIBLE); 
		color_alp_seek.setVisibility(View.INVISIBLE);
		
		try {
			
		    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		        @Override
		        protected Void doInBackground(Void... arg0) {
		        	try {
		        		Thread.sleep(500);
		        	} catch (Throwable e) {
						handle_process_error(e);
					} 	
		        	
		            return null;
	
		        }
		        @Override
		        protected void onPostExecute(Void result) {
		        	colors_initialised = true;
		        	
		        	updateColorPreview();

		    		color_hue_seek.setVisibility(View.VISIBLE); 
		    		color_sat_seek.setVisibility(View.VISIBLE); 
		    		color_bri_seek.setVisibility(View.VISIBLE); 
		    		color_alp_seek.setVisibility(View.VISIBLE);
		        }
		    };
		    
		    task.execute();
			
		} catch (Throwable e) {
			handle_process_error(e);
		} 		
	}
	
	private void msg(int string_id) {
		msg(getResources().getString(string_id));
	}
	private void msg(String message) {
		D.e("(" + message + ")");
		try {
			// Exceptions from Toast are swallowed, so reporting an error cannot throw.
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		} catch (Throwable t) {
		}
	}
	
	private void loadIntent() {
		// Reads the intent the activity was started with and hands it to processIntent.
		Intent intent = this.getIntent();
		D.i("it" + intent);
		D.w("it=" + intent.toString());
		D.w("it.getData()=" + intent.getData());

		processIntent(intent);	
	}
	private void processIntent(Intent intent) {
		D.i("()");

		// Opens a file path from the intent data unless a project already uses it, except for the
		// transfer file. GET_BITMAP and GET_FRAME add the image as a layer of the current project,
		// and GET_FRAME also stretches it to the canvas.
		if ((intent != null) && (intent.getData() != null)) {
			
			String filepath = intent.getData().getPath();
			D.i("intent filepath=" + filepath);
			if (filepath == null || filepath.length() <= 0) {
				msg("No image to open.");
				D.e("ERROR no filepath=" + filepath);
			} else {
				
				String extention = filepath.substring(filepath.length() - 3).toLowerCase(Locale.US);
				D.e("extention=" + extention);
				
				if (!isFileOpened(filepath) ||
						filepath.equals(tmp_ie_transfer_file_path)) {
					
					if (splash_options.getVisibility() == View.VISIBLE)
						hideSplash();
					
					boolean newImage = true;
					String action = intent.getAction();
					if (action == null)
						action = "";
					if (action.equals(INTENT_GET_BITMAP) || action.equals(INTENT_GET_FRAME)){
						D.e("#INTENT_GET_BITMAP#");
						newImage = false;
					}
					loadImage(filepath, newImage, action.equals(INTENT_GET_FRAME));
					
				}
			}		
		} else {
			D.w("no intent!");
			if (autocreateNew) {
				autocreateNew = false;
				//just opened Image Editor with no intent parameters
				reset("new");
				showSplash();
			} else {			
				if (ie != null)
					ie.refresh(false);
			}

		}
	}
	void setBtnWight(Button btn){

		// TableRow params with weight 1 and full width, so the reopen buttons share the row.
		TableRow.LayoutParams layoutParams =new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1.0f);

			if (layoutParams!=null){
				layoutParams.weight = 1.0f;
				btn.setLayoutParams(layoutParams);
			}

	}
	protected String t(int r, String... replacements) {
		D.i("()"); 
		// Replaces $1, $2 and so on with the replacements in order: "Applied $1" with Blur gives
		// "Applied Blur".
		String str = getResources().getString(r);
		if (replacements.length > 0) {
			D.w("str=" + str);
			for (int i=0; i < replacements.length; i++) {
				D.w("replacements[" + i + "]=" + replacements[i]);
				String patern = "$" + (i+1);
				D.w("patern=" + patern);
				str = str.replace(patern, replacements[i]);
			}
			D.w("str=" + str);
		}
		return str;
	}
	
	public void showSplash() {		
		// Hides every panel and project view, rebuilds the reopen buttons, shows a random tip and
		// makes the ad visible.
		hide_all_options();
		
		for (IEView iev : ies)
			iev.setVisibility(View.GONE);
		
		LinearLayout splash_list = (LinearLayout) findViewById(R.id.splash_list);	
		if (splash_list != null && splash_list != null) {
			
			for (Button btn : splashRecent) {
				splash_list.removeView(btn);
			}
			
			if (sett_last_opened_1.length() > 0) {
				
				Button btn = new Button(getApplicationContext());
				
				String filename = extractFilename(sett_last_opened_1);
				btn.setText(t(R.string.reopen) + " " + filename);
				btn.setTextSize(10);
				
				btn.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	hideSplash();
			        	loadImage(sett_last_opened_1, true);  			        	
			        }
			    });
				splash_list.addView(btn);
				splashRecent.add(btn);
				setBtnWight(btn);
			}
			if (sett_last_opened_2.length() > 0) {
				Button btn = new Button(getApplicationContext());
				
				String filename = extractFilename(sett_last_opened_2);
				btn.setText(t(R.string.reopen) + "  " + filename);
				btn.setTextSize(10);
				
				btn.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	hideSplash();
			        	loadImage(sett_last_opened_2, true); 			        	
			        }
			    });
				splash_list.addView(btn);
				splashRecent.add(btn);
				setBtnWight(btn);
			}
		}
		
		//random "Did you know?"
		String[] dyk = getResources().getStringArray(R.array.did_you_know_options);
		// Math.random is below 1, so the index stays within the array.
		int id = (int) Math.floor(Math.random() * dyk.length);
		String content = dyk[id];
		didyouknow_content.setText(content);
		
		main_options.setVisibility(View.GONE);
		splash_options.setVisibility(View.VISIBLE);

		toggle_ad(true);
		
		hideKeyboard();
	}
	private void hideKeyboard() {
		// Any view of this window gives a token that can close the soft keyboard; new_width serves
		// here.
		InputMethodManager imm = (InputMethodManager) 
				getSystemService(
				      INPUT_METHOD_SERVICE
				);

			imm.hideSoftInputFromWindow(new_width 
				                      .getWindowToken(), 0);
		
	}
	private String extractFilename(String filePath) {
		// The text after the last separator: dir/a.png gives a.png, and a path with none comes
		// back whole.
		String fileName = filePath;
		int separatorIndex = filePath.lastIndexOf(File.separator);
		if (separatorIndex > -1)
			fileName = fileName.substring(separatorIndex + 1);
		return fileName;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		D.i("onNewIntent()"); 
		processIntent(intent);
	}

	/**
	 * The Undo and Redo items of the options menu; PencilTool enables them by its own undo lists.
	 */
	public MenuItem mnuOptionsUndo, mnuOptionsRedo;

	/**
	 * Formats that BitmapFactory opens itself; other files are converted first.
	 */
	public static boolean isNativeImageFormat(String path) {
		// The text after the last dot, in lower case: b.JPG gives jpg and returns true. A path
		// with no dot uses the whole path.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return Arrays.asList("png", "jpg", "jpeg", "webp", "gif", "bmp").contains(ext);
	}

	/**
	 * Index in fontInfos of the font with that name, or -1.
	 */
	public int getFontIndex(String fontName) {
		// A linear search by name; it returns -1 when no font matches.
		for (int i = 0; i < fontInfos.size(); i++)
			if (fontInfos.get(i).name.equals(fontName))
				return i;
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		D.i("onCreateOptionsMenu()");

		// Items carry the ids declared at the top of the class. Undo and Redo are kept in fields
		// so other classes can enable them.
		menu.add(0, NEW_ITEM_ID, 0, t(R.string.New) + "...").setIcon(R.drawable.new_file);
		menu.add(0, OPEN_MENU_ITEM_ID, 0, t(R.string.Open) + "...").setIcon(R.drawable.open);
		menu.add(0, PASTE_MENU_ITEM_ID, 0, R.string.Paste).setIcon(R.drawable.paste);
		menu.add(0, SAVE_MENU_ITEM_ID, 0, R.string.Save).setIcon(R.drawable.save);
		menu.add(0, SAVE_AS_MENU_ITEM_ID, 0, t(R.string.Save_as) + "...").setIcon(R.drawable.save_as);
		
		mnuOptionsUndo = menu.add(0, UNDO_ITEM_ID, 0, t(R.string.Undo));
		mnuOptionsRedo = menu.add(0, REDO_ITEM_ID, 0, t(R.string.Redo));

		menu.add(0, PASTE_FROM_MENU_ITEM_ID, 0, t(R.string.Paste_from_file) + "...");
		
		menu.add(0, NEW_LAYER_ITEM_ID, 0, R.string.New_empty_layer);
		menu.add(0, NEW_FROM_CAM_ITEM_ID, 0, R.string.New_from_camera);
		menu.add(0, AUTOCROP_ITEM_ID, 0, R.string.Autocrop);
		menu.add(0, MERGE_ITEM_ID, 0, R.string.Merge_layers);
		
		menu.add(0, SETTINGS_ITEM_ID, 0, t(R.string.Settings) + "...");
		
		menu.add(0, EXIT_ITEM_ID, 0, R.string.Exit).setIcon(R.drawable.exit);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		D.i("onPrepareOptionsMenu()"); 
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		D.i("onOptionsItemSelected()"); 
		
		// Any menu choice first leaves the splash.
		hideSplash();
		if (item.getItemId() == NEW_ITEM_ID) {
			
			//new
			main_options.setVisibility(View.GONE);
			new_options.setVisibility(View.VISIBLE);
			assignBackKey(new_cancel_listener);
			
			reset("new");
			
			if (ie != null) {
		    	ie.changeTool(new MoveTool());
		    }
			
		} else if (item.getItemId() == OPEN_MENU_ITEM_ID) {
			//open
			open();
		} else if (item.getItemId() == AUTOCROP_ITEM_ID) {
			//autocrop
			
			if (!noNewActionAllowed()) {
				ie.addCommand(new AutocropCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "autocrop"));
				ie.refreshLastAction(false);
			}
		} else if (item.getItemId() == MERGE_ITEM_ID) {
			//merge
			
			if (!noNewActionAllowed()) {
				
				if (ie.ie.layers.size() > 1) {
					// With the canvas selected, all current layers merge. Otherwise the current
					// layer merges with the one at list index order - 1, and order 0 has nothing
					// below, which shows a message.
					boolean isCanvasSelected = ie.isCanvasSelected();
					if (isCanvasSelected) {
						IELayer[] layers = ie.getCurrLayers();
						ie.addCommand(new MergeCommand(ie, layers, isCanvasSelected, "merge"));
						ie.refreshLastAction(false);
					} else {
						IELayer layer = ie.getCurrLayer();
						int order = layer.order;
						if (order - 1 >= 0) {
							//merge the current layer with the one below it
							IELayer[] layers = new IELayer[]{ie.ie.layers.get(order - 1), layer};
							ie.addCommand(new MergeCommand(ie, layers, isCanvasSelected, "merge"));
							ie.refreshLastAction(false);
						} else {
							msg(t(R.string.alert_merge_no_layers));
						}
					}
				} else {
					msg(t(R.string.alert_merge_no_layers));
				}
			}
		} else if (item.getItemId() == SAVE_MENU_ITEM_ID) {
			if (!noNewActionAllowed()) {
				save();
			}
			
		} else if (item.getItemId() == SAVE_AS_MENU_ITEM_ID) {
			//save as
			if (!noNewActionAllowed()) {
				save_as();
			}
			
		} else if (item.getItemId() == PASTE_MENU_ITEM_ID) {
			if (!noNewActionAllowed()) {
				paste();
			} 
		} else if (item.getItemId() == PASTE_FROM_MENU_ITEM_ID) {
			if (!noNewActionAllowed()) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// IMPORT_PICTURE_REQUEST_CODE is picking a file to paste; open and settings have their own codes.
				startActivityForResult(Intent.createChooser(intent, t(R.string.Select_Picture)), IMPORT_PICTURE_REQUEST_CODE);
			}
		} else if (item.getItemId() == SETTINGS_ITEM_ID) {
			//settings
			settingsRequested = true;
			// settingsRequested lets onActivityResult know the result belongs to this launch.
			startActivityForResult(new Intent(this, ImageEditor_PreferenceActivity.class), REQ_SYSTEM_SETTINGS);
		} else if (item.getItemId() == NEW_FROM_CAM_ITEM_ID) {
			//new from camera
			if (!noNewActionAllowed()) {
				takePic();
			} 
			
		} else if (item.getItemId() == UNDO_ITEM_ID) {
			//undo
			if (!noNewActionAllowed()) {
				ie.undo(1, true);
			} 	
		} else if (item.getItemId() == REDO_ITEM_ID) {
			//redo
			if (!noNewActionAllowed()) {
				ie.redo();
			} 	
		} else if (item.getItemId() == NEW_LAYER_ITEM_ID) {
			//new empty layer
			if (!noNewActionAllowed()) {
				createEmptyLayer();
			} 	
		} else if (item.getItemId() == EXIT_ITEM_ID) {
			//Exit
			safelyExit();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void open() {
		// The chosen file comes back with OPEN_PICTURE_REQUEST_CODE and opens as a new project.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, t(R.string.Select_app_to_browse_for_picture)), OPEN_PICTURE_REQUEST_CODE);  
	}
	
	private void paste() {
		// Clipboard text may hold several paths separated by |. Each one that names an existing
		// file is added as a layer.
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		if (clipboard.hasText())
			{			
				String clipboardText = clipboard.getText().toString();
				D.w("clipboardTextclipboardText=" + clipboardText);
				
				String[] paths;
				
				if (clipboardText.indexOf("|") > -1){
					paths = clipboardText.split("[|]");
					D.w("#1# paths.length=" + paths.length);
					D.w("#1# paths[0]=" + paths[0]);
				} else {
					paths = new String[] {clipboardText};
					D.w("#2# paths.length=" + paths.length);
				}
				for (String path : paths) {
					
					if (path.length() > 0) {
						
						File file = new File(path);
						if (file.isFile()) {
							loadImage(path, false);
						}
					}
					
				}
			}
	}
	
	public void save_as() {

		// Sends a POST_CONTENT intent with operation 1 and the current path, or untitled.png,
		// through AppChooser with request code 1.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction("android.intent.action.POST_CONTENT");
		
		intent.putExtra("operation", 1);
		intent.putExtra("filepath", (ie.ie.filepath != null && !ie.ie.filepath.equals("")) ? ie.ie.filepath : "untitled.png");
		
		AppChooser.startActivity(this, apps, intent, 1, false, false);
	}
	
	public void save() {
		D.i("()");
		
		if (ie == null || ie.ie == null) {
			msg("Error: can not save file. No image opened.");
			return;
		}

		// Without a path it goes to save_as. A name without a dot gets .png appended, jpeg is
		// passed as jpg, and a missing folder only shows a message.
		String filePath = ie.ie.filepath;
		
		D.w("filePath=" + filePath);
		if (filePath == null || filePath.length() == 0) {
			save_as();
		} else {
			
			File file = new File(filePath);
		    String fileName = file.getName();
		    
		    if (fileName.length() == 0) {
		    	msg(t(R.string.alert_invalid_file_path));
		    } else {

		    	//take the extension from the file name, png by default
			    String extention = "png";
			    int lastDot = fileName.lastIndexOf(".");
			    if (lastDot > -1) {
			    	extention = fileName.substring(lastDot + 1);
			    } else {
			    	filePath += "." + extention;
			    	
			    	file = new File(filePath);
			    	fileName = file.getName();
			    }
			    
			    File folder = file.getParentFile();
			    
			    if (!(folder).exists()) {
			    	msg(t(R.string.alert_no_folder));
			    } else {
			    	if (extention.equals("jpeg"))
			    		extention = "jpg";
			    	ie.save(filePath, extention, null);
			    }
		    }
			
		}
	}

	public boolean loadSettings() {
		D.i("loadSettings");
		
		// Returns false if reading preferences throws. VMpath may change here, and its folder is
		// created when missing.
		boolean ret = true;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        
			show_ads = settings.getBoolean("show_ads", false);

			misTheme = settings.getString("theme", getResources().getString(R.string.theme_default));
			
			VMpath = settings.getString("wmpath", "/mnt/sdcard/Image Editor VM/");
			
			sett_last_opened_1 = settings.getString("sett_last_opened_1", "");
			sett_last_opened_2 = settings.getString("sett_last_opened_2", "");
			
			sett_optimize = settings.getBoolean("sett_optimize", true);
			
			sett_hidesloweffects = settings.getBoolean("sett_hidesloweffects", true);
			
			mis_whatsnew_on = settings.getInt("whatsnew_on", 0);
			
			File VMpathFile = new File(VMpath);
			if (!VMpathFile.isDirectory())
				VMpathFile.mkdirs();
			
			misStartsWithoutAd = settings.getInt("startsWithoutAd", misStartsWithoutAd_Default);
			
			// The ad countdown runs only while ads are off.
			if (!show_ads) {
				
				misStartsWithoutAd--;
	
				if (misStartsWithoutAd <= 0) {
					misStartsWithoutAd = misStartsWithoutAd_Default;
					show_ads = true;
					saveSetting("show_ads", show_ads);
				}
				saveSetting("startsWithoutAd", misStartsWithoutAd);
			}
			
		} catch (Throwable e) {
			ret = false;
			handle_process_error(e);
		} 
		
		return ret;
	}
	
	protected void handle_process_error(Throwable e) {
		// The message falls back to the exception's class name when it is empty or null. While
		// exiting nothing is shown and the progress bar is left alone.
		e.printStackTrace();
		String errMsg = e.getMessage();
		if (errMsg == null || errMsg.length() == 0 || errMsg.equals("null")) {
			errMsg = e.getClass().getSimpleName();
		}
		if (!exiting) {
			msg("Error: " + errMsg);
			onEndProgress();
		}
	}
	
	void saveLastOpened(String path) {
		// Reopening the newest path changes nothing; any other non-empty path pushes the old
		// newest into slot 2.
		if (path.length() > 0 && !path.equals(sett_last_opened_1)) {
			sett_last_opened_2 = sett_last_opened_1;
			sett_last_opened_1 = path;
			saveSetting("sett_last_opened_1", sett_last_opened_1);
			saveSetting("sett_last_opened_2", sett_last_opened_2);
		}
	}
	public void restartApp() {
        // exiting is set before finish so errors during teardown show no toast, then the same
        // intent starts a new instance.
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        exiting = true;
        finish();
        startActivity(intent);
	}
	private void applySettings () {
		// Ad visibility is the only setting applied without a restart.
		toggle_ad(show_ads);
	}
	
	@Override
	public void onStart() {
		D.i("onStart()");
		
		D.i("getIntent()" + this.getIntent()); 
		super.onStart();
		D.i("getIntent()" + this.getIntent()); 
		// Every start defers processIntent on the current intent. isFileOpened stops a second copy
		// of a file from opening, and autocreateNew limits the splash to the first run without
		// data.
		asyncLoadIntent();
		if (ie != null)
			ie.refresh(false);
	}

	@Override
	protected void onPause() {
		D.i("()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		D.i("()");
		super.onResume();
	}

	@Override
	protected void onStop() {
		D.i("()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		D.i("()");
		// Closes the last project once per project that was open at the start, then closes the
		// database, unbinds drawables and empties the VM folder.
		int countFiles = ies.size();
		for (int i = 0; i < countFiles; i++) {
			deleteIE(ies.get(ies.size() - 1));
		}
		
		this.finish();
		if (db != null)
			db.close();
		
		unbindDrawables(findViewById(R.id.mainLayout));
		super.onDestroy();
		
		System.gc();
		
		clearVM();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    D.e("() requestCode="+requestCode);
	    
	    super.onActivityResult(requestCode, resultCode, data);
        // Settings are reloaded only when this activity asked for them. A new theme restarts the
        // activity; otherwise the ad setting is reapplied.
        if (requestCode == REQ_SYSTEM_SETTINGS && settingsRequested) {
            settingsRequested = false;
            D.e("#REQ_SYSTEM_SETTINGS#");
            String oldTheme = misTheme;
            loadSettings();
            if(! oldTheme.equals(misTheme) ) {
                restartApp();
            } else {
                applySettings();
            }
        }
        
	    // Result codes are checked only from here on. REQ_SYSTEM_SETTINGS equals SAVE_AS_PICTURE_REQUEST_CODE,
	    // so a result from settings is also treated as a save-as result below.
	    if (resultCode == RESULT_OK) {
	    	if (requestCode == OPEN_PICTURE_REQUEST_CODE) {
				D.w("#OPEN_PICTURE_REQUEST_CODE#");
		        Uri selectedImageUri = data.getData();
	        
		        String filemanagerstring = selectedImageUri.getPath();

		        // The MediaStore path is tried first, then the URI's own path. When both are null
		        // the result is ignored.
		        String selectedImagePath = getPath(selectedImageUri);

		        String filepath = null;
		        
		        if (selectedImagePath != null) {
		          filepath = selectedImagePath;
		        } else if (filemanagerstring != null) {
		          filepath = filemanagerstring;
		        } else {
		          return;
		        }

		        loadImage(filepath, true);
	    	}
	    	if (requestCode == SAVE_AS_PICTURE_REQUEST_CODE) {
				D.w("#SAVE_AS_PICTURE_REQUEST_CODE#");
		        Uri selectedImageUri = data.getData();
	        
		        String filemanagerstring = selectedImageUri.getPath();

		        String selectedImagePath = getPath(selectedImageUri);
		        
		        if (selectedImagePath != null) {
		           if (ie != null && ie.ie != null) ie.ie.filepath = selectedImagePath;
		        } else if (filemanagerstring != null) {
			           if (ie != null && ie.ie != null) ie.ie.filepath = filemanagerstring;
		        } else {
		          return;
		        }
		        save();
	    	}
	    	
	    	if (requestCode == IMPORT_PICTURE_REQUEST_CODE) {
				D.w("#IMPORT_PICTURE_REQUEST_CODE#");
		        Uri selectedImageUri = data.getData();
	        
		        String filemanagerstring = selectedImageUri.getPath();

		        String selectedImagePath = getPath(selectedImageUri);

		        String filePath = null;
		        
		        if (selectedImagePath != null) {
		          filePath = selectedImagePath;
		        } else if (filemanagerstring != null) {
		          filePath = filemanagerstring;
		        } else {
		          return;
		        }
		        
		        loadImage(filePath, false);
	    	}
	    	
	    	if (requestCode == TAKE_PICTURE_REQUEST_CODE) {
	        	// open the captured camera picture as a new image
	        	try {
		            // The capture becomes the first layer of a new Untitled project, loaded from
		            // the fixed camera path.
		            IEView iev = addIE(t(R.string.Untitled), null);
		            selectIE(iev);
		            updateTitle();
		            ie.changeTool(new MoveTool());
		            
	        		ie.addLayerFromFile(VMpath + VMpath_cam, true, false, null, null);
				} catch (Throwable e) {
					handle_process_error(e);
				}

	        }
	        if (requestCode == IMPORT_STICKER_REQUEST_CODE) {
	        	// processIntent runs for the sticker and frame codes; only the sticker code also scrolls to the layer
	        	// tools.
	        	processIntent(data);
	    		scrollToLayerTools();
	        }
	        if (requestCode == IMPORT_FRAME_REQUEST_CODE) {
	        	processIntent(data);
	        }
	    }
	}
	
    public void create_new(IELayer layer) {
        // Copies the layer into a new project named after it. The empty filepath makes a later
        // save go to save_as.
        String nm = layer.name;
        IEView iev = addIE(nm, null);
        selectIE(iev);
        BufferedImage bi = null;
        try {
        	bi = new BufferedImage(layer.getBitmap(), ie.ie);
            ie.ie.undoList.clear();
            ie.setZoom(1f, false);
            ie.addLayer(bi, true, 0, 0);
        	updateTitle();
        	ie.ie.filepath = ""; // to mark as to save as
        } catch (Throwable e) {
        	handle_process_error(e);
        	if (bi != null) {
				try { bi.recycle(); } catch (IOException e1) { handle_process_error(e1);}
			}
        	msg("ERROR creating new sheet. " + e.getMessage());
        }
    }

    public void create_new() {
        String nm = t(R.string.Untitled);
        IEView iev = addIE(nm, null);
        selectIE(iev);
        float[] hsv = new float[3];
        // Width and height come from the New panel's edits.
        int w = Integer.parseInt(String.valueOf(new_width.getText()));
        int h = Integer.parseInt(String.valueOf(new_height.getText()));
        Bitmap bmp = null;
        try {
        	bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        	// The background is filled with HSV 35, 0.25, 0.95 unless the transparent toggle is
        	// on. The pencil is then set up with a fixed brown-toned color and width 10.
        	hsv[0] = 35;
        	hsv[1] = .25f;
        	hsv[2] = .95f;
        	if (!new_transparent.isChecked()) bmp.eraseColor(Color.HSVToColor(hsv));
        	
            ie.ie.undoList.clear();
            ie.setZoom(1f, false);
            ie.ie.filepath = ""; // to mark as to save as
            updateTitle();

    		pt = new PencilTool(ie);
    		hsv[0] = 0;
        	hsv[1] = 0;
        	hsv[2] = .3f;
        	currColor = Color.rgb(0x66, 0x44, 0x33);
    		pt.setColor(currColor);
    		pt.setStrokeWidth(10);
    		ie.changeTool(pt);
    		
            ie.addLayer(new BufferedImage(LogBitmap.wrap(bmp), ie.ie), true, 0, 0);
        } catch (Throwable e) {
        	// The bitmap is recycled when setup fails after it was created.
        	if (bmp != null) bmp.recycle();
        	msg("ERROR creating new sheet. " + e.getMessage());
        	handle_process_error(e);
        }
    }
    
    private boolean isFileOpened(String filePath) {
		// Compares each project's filepath with the given path for an exact match.
		for (IEView iev : ies) {
			if (iev != null && iev.ie != null && iev.ie.filepath != null && iev.ie.filepath.equals(filePath)) {
				return true;
			}
		}
		return false;
	}

	public void loadImage(String filePath, boolean newImage) {
		loadImage(filePath, newImage, false);
	}
	
	public void loadImage(String filePath, boolean newImage, boolean stretchToCanvas) {
		D.i("(filePath="+filePath+", newImage="+newImage+")");
		
		// check if the file exists
		File f = new File(filePath);
		if (!f.exists()) {
			msg(t(R.string.File_does_not_exist));
		} else {
			if (newImage) {
				// temporary transfer file: opened as an untitled image
				if (filePath.equals(tmp_ie_transfer_file_path)) {
					String nm = t(R.string.Untitled);
				    IEView iev = addIE(nm, filePath);
					selectIE(iev);
				} else {
					// use filename as object name
					String nm = filePath.substring(filePath.lastIndexOf("/") + 1);
				    IEView iev = addIE(nm, filePath);
					selectIE(iev);
					saveLastOpened(filePath);
				}
			} else {
				if (ie != null) {
        			ie.addLayerFromFile(filePath, false, stretchToCanvas, null, null);
        		} else {
        			msg(t(R.string.no_image_opened));
        			return;
        		}
			}
			updateTitle();
		}
	}

	private void updateTitle() {
		// The project button gets three lines: the name cut to 9 characters with an asterisk when
		// unsaved, the canvas size, and the zoom percent rounded down. *holiday.png gives
		// *holida.. above 800x600 and 100%.
		String nm = t(R.string.Untitled);
		if (ie != null && ie.ie != null) {
			if (ie.ie.filepath != null && ie.ie.filepath.length() > 0) {
				File f = new File(ie.ie.filepath);
				nm = f.getName();
			}
			setTitle(nm + " - " + t(R.string.app_name));
			if (ie.ie.event != null && files_list.findViewWithTag(ie) != null) {
				if (!ie.saved) nm = "*" + nm;
				String txt = shrink(nm, 9) + "\n" + ie.ie.cCanvasWidth + "x" + ie.ie.cCanvasHeight 
					+ "\n" + (int) Math.floor(ie.ie.getZoom()*100) + "%";
				Button btn = (Button) files_list.findViewWithTag(ie);
				btn.setText(txt);
			}
		}
	}

	private String shrink(String nm, int max) {
		// Names longer than max keep max - 2 characters plus two dots, so the result is max
		// characters long.
		return (nm.length() > max) ? nm.substring(0, max - 2) + ".." : nm;
	}

	public String getPath(Uri uri) {
	    // Reads the DATA column for the URI. It returns null when the query gives no cursor.
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    String s = null;
	    if (cursor != null) {
	    	int column_index = cursor
	    	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	if (cursor.getColumnCount() > column_index) {
	    		cursor.moveToFirst();
	    		s = cursor.getString(column_index);
	    	}
	    }
	    return s;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        D.i("onCreateContextMenu");
        // The view is remembered so onContextItemSelected can tell the lists apart. The menu
        // chosen depends on the parent list, and actions use the history menu while the undo
        // history is selected.
        contextMenuView = v;
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (v.getParent() == files_list) {
			Button el = (Button) v;
			
		    inflater.inflate(R.menu.files_context, menu);
			menu.setHeaderTitle(el.getText());
		}
		if (v.getParent() == layers_list) {
			if (noNewActionAllowed()) return;
			
			Button el = (Button) v;

		    inflater.inflate(R.menu.layers_context, menu);
			menu.setHeaderTitle(el.getText());
		}
		if (v.getParent() == actions_list) {
            // this "v" is the button selected
			Button el = (Button) v;
			if (curr_action_btn != undo_history) {
			    inflater.inflate(R.menu.actions_context, menu);
			} else {
			    inflater.inflate(R.menu.history_context, menu);
			}
			menu.setHeaderTitle(el.getText());
		}
		if (v.getParent() == saved_actions_list) {
			Button el = (Button) v;
		    inflater.inflate(R.menu.saved_actions_context, menu);
			menu.setHeaderTitle(el.getText());
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    D.i("onContextItemSelected()");
	    
		if (contextMenuView.getParent() == layers_list) {
            Button el = (Button) contextMenuView;
			// The button tag is the layer order, used directly as an index into ie.ie.layers after
			// a bounds check.
			int id = Integer.parseInt(String.valueOf(el.getTag()));
			
			if (id >= ie.ie.layers.size()) {
				msg("Invalid layer order index");
				return true;
			}
			
			IELayer layer = ie.ie.layers.get(id);
			
			if (item.getItemId() == R.id.delete) {
				if (noNewActionAllowed()) return true;

				ie.deleteLayer(layer);
				return true;
			} else if (item.getItemId() == R.id.duplicate) {
				if (noNewActionAllowed()) return true;

				try {
					// A duplicate copies the bitmap and keeps position, alpha and overlay.
					ie.addLayer(new BufferedImage(layer.getBitmap(), ie.ie), false, layer.x, layer.y, layer.alpha, layer.overlay, false, null);
				} catch (Throwable e) {
					handle_process_error(e);
				}
				return true;
			} else if (item.getItemId() == R.id.bring_to_front) {
				if (noNewActionAllowed()) return true;

				ie.bringToFront(layer);
				return true;
			} else if (item.getItemId() == R.id.bring_forward) {
				if (noNewActionAllowed()) return true;

				ie.bringForward(layer);
				return true;
			} else if (item.getItemId() == R.id.send_backward) {
				if (noNewActionAllowed()) return true;

				ie.sendBackward(layer);
				return true;
			} else if (item.getItemId() == R.id.send_to_back) {
				if (noNewActionAllowed()) return true;

				ie.sendToBack(layer);
				return true;
			} else if (item.getItemId() == R.id.layer_copy) {
				if (noNewActionAllowed()) return true;

				// copy
				copy_layer = layer;
				// Only the layer and its project are remembered; the bitmap is copied when
				// paste_layer runs.
				copy_layer_iev = ie;
				msg(t(R.string.layer_copied_select_paste));
				
				return true;
			} else if (item.getItemId() == R.id.duplicate_new_project) {
				if (noNewActionAllowed()) return true;

				create_new(layer);

				return true;
			}
		} else if (contextMenuView.getParent() == files_list) {
            Button el = (Button) contextMenuView;
            IEView iev = (IEView) el.getTag();

			if (item.getItemId() == R.id.close) {
				deleteIE(iev);
	
				if (ies.size() > 0) {
					selectIE(ies.get(0));
				}
				return true;
			} else if (item.getItemId() == R.id.close_others) {
				if (ie != iev) {
					selectIE(iev);
				}
				// close all opened files except for this one
                ArrayList<IEView> copyArr = (ArrayList<IEView>) ies.clone();
                for (IEView v : copyArr) {
					if (v != iev) deleteIE(v);
				}
				System.gc();
				return true;
			} else if (item.getItemId() == R.id.paste_layer) {
				// paste a layer that was copied
				if (copy_layer == null) {
					msg(t(R.string.select_copy_layer_first));
				} else {
					IELayer layer = copy_layer;
					
					try {
						iev.addLayer(new BufferedImage(layer.getBitmap(), iev.ie), false, layer.x, layer.y, layer.alpha, layer.overlay, false, null);
					} catch (Throwable e) {
						handle_process_error(e);
					}
				}
				return true;
			}
		} else if (contextMenuView.getParent() == saved_actions_list) {
            Button el = (Button) contextMenuView;
            int id = (Integer) el.getTag();
			if (item.getItemId() == R.id.saved_action_rename) {
				renameActionBtn = (CheckButton) el;
				
				showDialog(DLG_RENAME);
				return true;
			} else if (item.getItemId() == R.id.saved_action_delete) {
				// Both the action row and its command rows are deleted, and the undo history is
				// reselected when the deleted action was selected.
				db.delete("actions", "id="+id);
				db.delete("commands", "action_id="+id);
				refresh_saved_actions();

				// if it is the currently selected saved action
				if (curr_action == id) {
					select_action(undo_history);
				}
				return true;
			} else if (item.getItemId() == R.id.saved_action_paste) {
				if (copyCommand == null) {
					msg(t(R.string.select_copy_command_first));
				} else {
					// paste command
					Command command = copyCommand;
					
					// The copied command is stored under this action, and reselecting the button
					// reloads its list.
					saveCommandToAction(id, command);
					
					select_action(el);
				}
				return true;
			}
		} else if (contextMenuView.getParent() == actions_list) {
			Button el = (Button) contextMenuView;
            Command command = (Command) el.getTag();
			if (item.getItemId() == R.id.action_run) {
				if (noNewActionAllowed()) return true;

                ArrayList<Command> commands = new ArrayList<Command>();
				commands.add(command);
                ie.runActions(commands);
                return true;
			} else if (item.getItemId() == R.id.action_delete) {
				db.delete("commands", "id="+command.id);
				select_action(curr_action_btn);
				return true;
			} else if (item.getItemId() == R.id.history_action_run) {
				if (noNewActionAllowed()) return true;

				// run individual historical action
                ArrayList<Command> commands = new ArrayList<Command>();
				commands.add(command);
                ie.runActions(commands);
                return true;
			} else if (item.getItemId() == R.id.history_action_undo) {
				if (noNewActionAllowed()) return true;

				// undo up to this action
				int count = actions_list.indexOfChild(el) + 1;
				
				ie.ie.undo(count, false);
				ie.fullRefresh();
				return true;
			} else if (item.getItemId() == R.id.history_action_copy) {
				// copy one history action
				copyCommand = command;
				msg(R.string.command_copied);
				return true;
			} else if (item.getItemId() == R.id.action_copy) {
				copyCommand = command;
				msg(R.string.command_copied);
				return true;
			}
			
		}
		return super.onContextItemSelected(item);
	}

	private void saveCommandToAction(long action_id, Command command) {
		try {
			// Params go into columns prop0 onward, up to maxProps. A null param is stored as SQL
			// NULL, which unser later turns back into null.
			ContentValues cv = new ContentValues();
			cv.put("name", command.name);
			cv.put("action_id", action_id);
			cv.put("layers", saveLayers(command.layers));
			cv.put("all_canvas", command.applyToAllCanvas ? 1 : 0);

			for (int j = 0; j < Math.min(maxProps, command.params.length); j++) {
				Object prm = command.params[j];
				if(prm != null) {
					cv.put("prop" + j, objectToBytes(prm));
				} else {
					cv.putNull("prop" + j);
				}
			}
			db.insert("commands", cv);
		} catch (Throwable e) {
			msg("Error saving command to action. " + e.getMessage());
			handle_process_error(e);
		}
	}
	
	public byte[] objectToBytes(Object ob) throws IOException {
		byte[] bs = null;
		// Serializable is checked first, so a class that is both gets Java-serialized. RectF is
		// Parcelable only and takes the parcel path. Anything else shows a message and returns
		// null.
		if ( Serializable.class.isInstance(ob)) {
			bs = ser(ob);
		} else if (Parcelable.class.isInstance(ob)) {
			bs = parcelableToBytes((Parcelable) ob);
		} else {
			msg("ERROR: Argument must be Serializable or Parcelable, but it is " + ob.getClass().getName());
		}
		return bs;
	}

	public  byte[] parcelableToBytes(Parcelable parcelable) throws IOException {
	    // The parcel is recycled after marshall has copied out its bytes.
	    Parcel parcel = Parcel.obtain();
	    parcelable.writeToParcel(parcel, 0);
	    byte[] dst = parcel.marshall();
	    parcel.recycle();
	    return dst;
	}

	private Parcel bytesToParcel(byte[] src) throws IOException,ClassNotFoundException {
	    // The read position is reset to 0 so createFromParcel starts at the first byte.
	    Parcel parcel = Parcel.obtain();
	    parcel.unmarshall(src, 0, src.length);
	    parcel.setDataPosition(0);
	    return parcel;
	}

	public byte[] ser(Object ob) throws IOException
    {
        // Java serialization into a byte array, read back by unser.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(ob);
        return baos.toByteArray();
    }
	
	private RectF bytesToRectF(byte[] src) throws IOException,ClassNotFoundException {
	    // The inverse of parcelableToBytes for RectF.
	    Parcel parcel = bytesToParcel(src);
	    RectF dst = RectF.CREATOR.createFromParcel(parcel);
	    return dst;
	}

    private Object unser(byte[] src) throws IOException,ClassNotFoundException
    {
    	// A null blob, stored for a null param, comes back as null.
    	if (src == null) {
    		return null;
    	} else {
    		ByteArrayInputStream bais = new ByteArrayInputStream(src);
    		ObjectInputStream in = new ObjectInputStream(bais);
    		return  in.readObject();
    	}
    }

	void deleteIE(IEView iev) {
        D.i("() ie=" + ie);
        D.w("iev=" + iev);
		// Marks the project recycled first. When it is the selected one its layer buttons are
		// removed, and its file button, any copied layer from it, its entry in ies and its view
		// all go. ie becomes null when it was selected.
		if (iev != null) {
			iev.recycled = true;
			if (ie == iev) {
				// delete layers buttons
				D.w("#removing layers buttons#");
				for (IELayer layer : iev.ie.layers) {
					Button b = (Button) layer.event.tag;
					D.w("#removing layer btn: " + b);
					b.setVisibility(View.GONE);
					layers_list.removeView(b);
				}
				layers_list.removeAllViews();
				D.w("layers_list.getChildCount()=" + layers_list.getChildCount());
			}
			if (iev.ie.event != null && files_list.findViewWithTag(iev) != null) {
				Button b = (Button) files_list.findViewWithTag(iev);
				files_list.removeView(b);
			}
			if (copy_layer_iev == iev) {
				copy_layer = null;
				copy_layer_iev = null;
			}
			ies.remove(iev);
			iev.recycle();
			body.removeView(iev.iesv);
			if (ie == iev) ie = null;
		}
		System.gc();
		onEndProgress();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // Back order: during a long process it toggles the splash; inside a tool it runs that
	    // tool's cancel; when zoomed it fits the canvas; at fit zoom it toggles the splash; after
	    // a long press it is consumed.
	    D.i("onKeyDown");
	    boolean r = true;
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	        if (ie != null && ie.longProcessRunning) {
	            toggleSplash();
	        } else if (back_shortcut_for_btn != null) {
	            back_shortcut_for_btn.onClick(null);
	            if (!keep_back_shortcut) back_shortcut_for_btn = null;
	            keep_back_shortcut = false;
	            r = false;
	        } else if (!longPressed) { // back
	            if (ie != null) {
	                try {
	                    float fitZoom = ie.ie.getFitCanvasZoom();
	                    if (ie.getZoom() != fitZoom) {
	                        ie.setZoomTo(fitZoom, false, ie.ie.cCanvasWidth/2, ie.ie.cCanvasHeight/2);
	                    } else {
	                        toggleSplash();
	                    }
	                } catch (Throwable e) {
	                    toggleSplash();
	                }
	            } else {
	                toggleSplash();
	            }
	        } else { // long press back key
	            longPressed = false;
	            // don't propagate the event to the system
	            r = false;
	        }
	        break;
	    default:
	        r = super.onKeyUp(keyCode, event);
	    }
	    return r;
	}
    protected void scrollToLayerTools(){
        // Scrolls the tools bar to a fixed offset of 520 dp.
        HorizontalScrollView v = (HorizontalScrollView) findViewById(R.id.tools_scroller);
        v.smoothScrollTo((int)this.dpToPx(520.0f),0);
    }

    private void toggleSplash(){
        if (splash_options.getVisibility() != View.VISIBLE){
            showSplash();
        }else{
            hideSplash();
        }
    }

    public boolean allProjectsAreSaved(){
        // True when no project is open. null entries count as saved, and the first unsaved project
        // ends the loop.
        boolean result = ies != null && ies.size() > 0;
        if (!result) return true;
        for (IEView v: ies){
            if (v == null || v.saved){}
            else {result = false; break;}
        }
        return result;
    }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        D.i("onKeyLongPress");
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK :
                longPressed = true;
                safelyExit();
                return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
    public void safelyExit(){
        // Exits at once when everything is saved; otherwise the exit dialog asks first.
        if (allProjectsAreSaved()){
            exit();
        }else{
            // ask for confirmation before exiting with unsaved projects
            showDialog(DIALOG_EXIT_APP);
        }
    }
    public void exit(){
        exiting = true;
        this.finish();
    }
    private void toggle_ad(boolean visible){
        // The banner is created once and loaded only when it is created. Hiding it removes it from
        // the holder but keeps it for the next show.
        if (visible){
            boolean loadAd = false;
            if (adView == null){
                adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.ad_code));
                loadAd = true;
            }
            if (adView != null){

                if (adView.getParent() == null){
                    ad_holder.addView(adView, 0);
                }
                if (loadAd){
                    adView.loadAd(new AdRequest());
                }
            }else{
                msg("Error: ads could not be loaded");
            }
            ad_holder.setVisibility(View.VISIBLE);
        }else{
            if (adView != null)
                ad_holder.removeView(adView);
            ad_holder.setVisibility(View.GONE);
        }
    }
    private void unbindDrawables(View view) {
        // Detaches background callbacks down the tree and removes the children of each group.
        // AdapterView is skipped because it does not support removeAllViews.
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
    private void saveSetting(String property, int newValue){
        // Each overload writes one key to the default preferences and commits at once.
        D.i("()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt( property, newValue);
        edit.commit();
    }
    private void saveSetting(String property, boolean newValue){
        D.i("()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean( property, newValue);
        edit.commit();
    }
    private void saveSetting(String property, String newValue){
        D.i("()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString( property, newValue);
        edit.commit();
    }
    public void onStartProgress(String newStatusText, int newMaxProgress){
        // An empty status text is replaced by the app name, and the bar starts at 1 of
        // newMaxProgress.
        inProgress = true;
        if ("".equals(newStatusText))
            newStatusText = this.getResources().getString(R.string.app_name);
        status_text.setText(newStatusText);
        status_text.invalidate();
        status_progress.setMax(newMaxProgress);
        status_progress.setProgress(1);
        status_progress.invalidate();
        if (status_progress.getVisibility() != View.VISIBLE)
            status_progress.setVisibility(View.VISIBLE);
    }
    public void onProgress(int newProgress){
        status_progress.setProgress(newProgress);
        status_progress.invalidate();
        if (status_progress.getVisibility() != View.VISIBLE)
            status_progress.setVisibility(View.VISIBLE);
    }
    public void onEndProgress(){
        // Resets the text to the app name and hides the bar. Either view may still be null if
        // onCreate stopped early.
        if (status_text != null){
            status_text.setText(this.getResources().getString(R.string.app_name));
        }
        if (status_progress != null){
            status_progress.setProgress(0);
            if (status_progress.getVisibility() != View.INVISIBLE)
                status_progress.setVisibility(View.INVISIBLE);
        }
        inProgress = false;
    }
    public void setStatus(String str) {
        // A non-empty status appears after the app name with a colon; null or empty shows the app
        // name alone.
        if (str == null){
            str = "";
        }else{
            if (str.length() > 0){
                str = ": "+str;
            }
        }
        status_text.setText(this.getResources().getString(R.string.app_name)+str );
    }

    private void init_integrated_apps(){
        D.i("()");
        // Each entry names a companion package, its activity and the intent actions it accepts.
        // AppChooser matches these filters when choosing a target.
        apps = new ArrayList<App>();
        apps.add(new App("Computer", "app_computer", "com.zalvotec.Computer", "com.zalvotec.Apps.Computer_Activity", new IFilter[]{
                new IFilter("android.intent.action.GET_CONTENT", "android.intent.category.DEFAULT", "*/*"),
                new IFilter("android.intent.action.POST_CONTENT", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Masks Stickers", "app_stickers_masks", "com.zalvotec.ImageEditor.stickers.masks", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Scarves Stickers", "app_stickers_scarves", "com.zalvotec.ImageEditor.stickers.scarves", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Job Hats Stickers", "app_stickers_job_hats", "com.zalvotec.ImageEditor.stickers.jobhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Girl Hats Stickers", "app_stickers_girl_hats", "com.zalvotec.ImageEditor.stickers.girlhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Baby Hats Stickers", "app_stickers_baby_hats", "com.zalvotec.ImageEditor.stickers.babyhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Boy Hats Stickers", "app_stickers_boy_hats", "com.zalvotec.ImageEditor.stickers.boyhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Flowers Frames", "app_frames_flowers", "com.zalvotec.ImageEditor.frames.flowers", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_FRAME", "android.intent.category.DEFAULT", "*/*")
        }));
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        D.i("onCreateDialog");
        // Each id builds its dialog on request. AppChooser builds the dialogs for 1001 to 1003.
        Dialog dialog = null;
        switch(id) {
            case DLG_WHATSNEW : // what's new
                D.w("#DLG_WHATSNEW#");
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(t(R.string.what_s_new));
                ScrollView dlgScroll = new ScrollView(mContext);
                LinearLayout dlgView = new LinearLayout(mContext);
                dlgView.setOrientation(LinearLayout.VERTICAL);
                dlgView.setPadding(20, 20, 20, 20);
                dlgScroll.addView(dlgView);
                //adding what's new text to the alert dialog
                try{
                    PackageInfo pi=getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
                    TextView txt = new TextView(mContext);
                    txt.setText(t(R.string.app_name)+" "+t(R.string.has_been_updated_to_version)+" "+pi.versionName);
                    txt.setTextColor(Color.WHITE);
                    txt.setPadding(0,15,0,0);
                    dlgView.addView(txt);
                }catch (Throwable e) {
                    handle_process_error(e);
                }

                dlg.setView(dlgScroll);
                //buttons
                dlg.setPositiveButton(R.string.button_text_close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        dialoginterface.cancel();
                                    }
                                });
                whatsnew_dialog = dlg.create();
                dialog = whatsnew_dialog;
                break;
            case DIALOG_EXIT_APP : // exit confirmation
                AlertDialog.Builder mexitDialog = new AlertDialog.Builder(this);
                mexitDialog.setIcon(android.R.drawable.ic_dialog_alert);
                mexitDialog.setTitle(R.string.dialog_exit_app_title);
                mexitDialog.setMessage(R.string.dialog_exit_app_message);
                mexitDialog.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                });
                mexitDialog.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = mexitDialog.create();
                break;
            case DLG_RENAME: // rename action
                // Without a button to rename no dialog is built. The yes button writes the typed
                // name to the actions row whose id is the button's tag.
                if (renameActionBtn == null) break;

                dlg = new AlertDialog.Builder(this);
                View renamelayout = LayoutInflater.from(this).inflate(R.layout.dlg_rename, null);

                final EditText renametext = (EditText) renamelayout.findViewById(R.id.file_name);
                renametext.setText(renameActionBtn.getText());
                dlg.setTitle(R.string.dlg_action_rename);
                dlg.setView(renamelayout);

                dlg.setPositiveButton(R.string.button_text_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                String id = String.valueOf((Integer) renameActionBtn.getTag());
                                String newName = renametext.getText().toString();
                                ContentValues cv = new ContentValues();
                                cv.put("name", newName);
                                db.update("actions", id, cv);
                                renameActionBtn.setText(newName);
                            }
                        }
                ).setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = dlg.create();
                break;
            case DLG_INFO: // info / progress
                dlg = new AlertDialog.Builder(this);
                View detaillayout = LayoutInflater.from(this).inflate(R.layout.dlg_info, null);
                TextView info_text = (TextView) detaillayout.findViewById(R.id.info_text);
                // The message is used once and cleared.
                info_text.setText(dlg_info_message);
                dlg_info_message = "";
                dlg.setTitle("Please wait");
                dlg.setView(detaillayout);
                progress_dialog = dlg.create();
                dialog = progress_dialog;
                break;
            case 1001 : // open with
                D.w("#OPEN_WITH#");
                dialog = AppChooser.getOpenWithDialog(this);
                break;
            case 1002 : // install extension
                D.w("#INSTALL_EXTENSION#");
                dialog = AppChooser.getInstallExtentionDialog(this);
                break;
            case 1003 : // list extensions
                D.w("#LIST_EXTENTIONS#");
                dialog = AppChooser.getExtentionsListDialog(this);
                break;
            default :
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    public void minimizeToDesktop() {
        // Shows the home screen while this activity keeps running.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        this.startActivity(intent);
    }
}
