package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Point;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.google.ads.AdView;
import com.zalvotec.ImageEditor.commands.Command;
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
import java.util.ArrayList;
import java.util.List;

/**
 * The single editor activity. It holds every option panel, tool instance, setting and open IEView,
 * so these fields make up the whole editor state for one screen.
 */
public class ImageEditor_Activity extends Activity {

	/**
	 * Static and mutable, so every instance of this activity sees the same value. It ends with a
	 * slash so a bare file name such as VMpath_cam can be appended directly.
	 */
	public static String VMpath = "/mnt/sdcard/Image Editor VM/";
	public static String VMpath_cam = "camera.jpg";

	//edit mode views
	private View main_options;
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

	private View splash_options;
	private View files;

	private static final int REQ_SYSTEM_SETTINGS = 1;
	private static final int REQ_OPENFILE = 2;
	private static final int REQ_SAVEFILE = 3;

	/**
	 * These values repeat REQ_OPENFILE (2) and REQ_SAVEFILE (3), so a result matched by request
	 * code alone fits both constants; a new request code needs a number not used by either group.
	 */
	private static final int IMPORT_PICTURE_REQUEST_CODE = 2;
	private static final int TAKE_PICTURE_REQUEST_CODE = 3;
	private static final int IMPORT_STICKER_REQUEST_CODE = 4;
	private static final int IMPORT_FRAME_REQUEST_CODE = 5;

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
	/**
	 * No item uses 5; ids only have to differ from each other within a menu.
	 */
	private static final int MERGE_ITEM_ID = 14;

	/**
	 * 1 here is also REQ_SYSTEM_SETTINGS, so the two share one request code.
	 */
	private static final int OPEN_PICTURE_REQUEST_CODE = 0;
	private static final int SAVE_AS_PICTURE_REQUEST_CODE = 1;

	private RelativeLayout mainLayout;

    private RelativeLayout body;
    private IEView ie;
    private View currView;
    private LinearLayout footer;

	private LinearLayout layers_list;
	private HorizontalScrollView layers;
	private View slider;

	private View titlebar;
	private View toolbar;

	//main
	public boolean autorun_set_wallpaper = false;

	//settings
	private int misStartsWithoutAd;
	/**
	 * The default value for misStartsWithoutAd.
	 */
	private int misStartsWithoutAd_Default = 20;
	public String misTheme = "ThemeBlack";
	private String sett_last_opened_1 = "";
	private String sett_last_opened_2 = "";
	private int mis_whatsnew_on = 0;
	public boolean sett_optimize = true;
	private boolean sett_hidesloweffects = true;

	//colors
	private EditText color_R_edit;
	private EditText color_G_edit;
	private EditText color_B_edit;
	private EditText color_HEX_edit;
	/**
	 * ARGB: alpha 0xFF (opaque), red 0xFF, green 0x00, blue 0x00, so the starting color is opaque
	 * red.
	 */
	private int currColor = 0xFFFF0000;
	/**
	 * Field initializers run top to bottom, so this copies the red set just above; moving it
	 * before currColor would leave it 0, which is fully transparent black.
	 */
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
	private int currPencilSize = 40;//pixels

	//zoom
	private SeekBar zoom_seek;
	private EditText zoom_edit;
	/**
	 * 1.0 means no scaling.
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
	private Point prevMove;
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

	final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
	final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";

	final String INTENT_EDIT_WITH_STICKER = "imageeditor.intent.action.EDIT_WITH_STICKER";
	final String INTENT_EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";

	public final String tmp_ie_transfer_file_path = "/mnt/sdcard/tmp_ie_transfer_file.png";

    List<App> apps;
	/**
	 * Dialog ids 0 to 3 must stay distinct, because the id alone tells the dialogs apart.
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

	/**
	 * Starts empty rather than null; fonts_initialised tells whether it has been filled.
	 */
	public ArrayList<FontInfo> fontInfos = new ArrayList<FontInfo>();

	boolean fonts_initialised = false;
	boolean overlays_initialised = false;

	int maxProps = 9;//number of effects properties...
	private LinearLayout ad_holder;

	private AdView adView;

	public boolean inProgress;

	private boolean filters_initilised = false;
	/**
	 * -1 is never a valid list index, so it means nothing is selected yet; the same holds for
	 * selected_frame and selected_sticker.
	 */
	private int selected_filter = -1;

	private boolean frames_initilised = false;
	private int selected_frame = -1;
	private boolean stickers_initilised = false;
	private int selected_sticker = -1;

	private ArrayList<IEView> ies = new ArrayList<IEView>();
	
	private String[] frames;
	private String[] frames_names;
	private String[] stickers;
	private String[] stickers_names;

	private boolean autocreateNew = true;
	private boolean show_ads = false;
	public boolean staticView = false;

	/**
	 * Both stay null until a database and a row are opened, so code that reads them must handle
	 * null.
	 */
	SQLoh db = null;
	Cursor row = null;
	int curr_action = 0;

	public boolean previewMode = false;
	
	View.OnClickListener back_shortcut_for_btn = null;
	String dlg_info_message = "";

	CheckButton undo_history = null;

	View curr_action_btn = null;
	
	/**
	 * Created up front so it can be added to without a null check.
	 */
	ArrayList<Layer> redrawnLayers = new ArrayList<Layer>();
	
	boolean colors_initialised = false;

	ArrayList<Button> splashRecent = new ArrayList<Button>();
	private View contextMenuView = null;
	CheckButton renameActionBtn = null;
	
	Layer copy_layer = null;
	IEView copy_layer_iev = null;

	Command copyCommand = null;

	private boolean longPressed = false;

	private boolean keep_back_shortcut = false;
}
