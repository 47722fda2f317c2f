package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.FramesCommand;
import com.zalvotec.ImageEditor.tool.ColorsTool;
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
import com.zalvotec.debug.D;
import java.util.ArrayList;

/**
 * Main editor screen. Each tool button hides main_options, shows that tool's options panel,
 * installs a tool in ie, and hands its cancel listener to assignBackKey. Ok and cancel bring back
 * the main toolbars, and cancel also clears back_shortcut_for_btn.
 */
public class ImageEditor_Activity extends Activity {
	
	private Context mContext;
	private IEView ie;			// IE view
	private RelativeLayout mainLayout;

	private TextView didyouknow_content;
	private LinearLayout footer;
	
	private HorizontalScrollView layers;
	private LinearLayout layers_list;
	private View slider;
	public ProgressBar status_progress;
	public TextView status_text;
	private CheckBox settings_optimize;

	/* PROPERTIES */
	public ToggleButton effects_preview;
	public CheckBox pencil_erase;
	public CheckBox pencil_smooth;
	public CheckBox fill_erase;
	public CheckBox fill_preserve;
	public TextView fill_info;
	public Spinner move_overlay_spin;
	public CheckBox text_bold;
	public Spinner shape_type;
	public EditText shape_stroke_width_edit;
	public EditText shape_start_angle_edit;
	public EditText shape_sweep_angle_edit;
	
	
	/* OPTIONS LAYOUTS */
	private View splash_options;
	private View actions_options;
	private View main_options;
	private View new_options;
	private View select_options;
	private View move_options;
	private View align_options;
	private View rotate_options;
	private View flip_options;
	private View crop_options;
	private View resize_options;
	private View pencil_options;
	private View fill_options;
	private View effects_options;
	private View frames_options;
	private View stickers_options;
	private View colors_options;
	private View color_options;
	private View shape_options;
	private View text_options;
	
	/* CANCEL LISTENERS */
	View.OnClickListener new_cancel_listener;
	View.OnClickListener move_cancel_listener;
	View.OnClickListener align_cancel_listener;
	View.OnClickListener rotate_cancel_listener;
	View.OnClickListener flip_cancel_listener;
	View.OnClickListener effects_cancel_listener;
	View.OnClickListener frames_cancel_listener;
	View.OnClickListener stickers_cancel_listener;
	View.OnClickListener colors_cancel_listener;
	View.OnClickListener color_cancel_listener;
	View.OnClickListener resize_cancel_listener;
	View.OnClickListener crop_cancel_listener;
	View.OnClickListener pencil_cancel_listener;
	View.OnClickListener fill_cancel_listener;
	View.OnClickListener shapes_cancel_listener;
	View.OnClickListener select_cancel_listener;
	View.OnClickListener actions_cancel_listener;
	
	/* NEW */
	private EditText new_width;
	private EditText new_height;
	private ToggleButton new_transparent;
	
	/* MOVE */
	private EditText move_edit_x;
	private EditText move_edit_y;
	private SeekBar move_alpha_seek;
	private EditText move_alpha_edit;
	private Point prevMove;
	
	/* ROTATE */
	private SeekBar rotate_seek;
	private EditText rotate_edit;
	
	/* FLIP */
	private RadioButton flip_horizontal;
	private RadioButton flip_vertical;
	
	/* CROP */
	private EditText crop_width;
	private EditText crop_height;
	private EditText crop_left;
	private EditText crop_top;
	private EditText crop_right;
	private EditText crop_bottom;
	
	/* RESIZE */
	private EditText resize_width;
	private EditText resize_height;
	
	/* PENCIL */
	private SeekBar pencil_seek;
	private EditText pencil_edit;
	
	/* FILL */
	private SeekBar fill_toleration_seek;
	private EditText fill_toleration_edit;
	
	/* ACTIONS */
	private HorizontalScrollView actions;
	private LinearLayout actions_list;
	private HorizontalScrollView saved_actions;
	private LinearLayout saved_actions_list;
	
	/* EFFECTS */
	private LinearLayout effects_holder;
	private LinearLayout effects_holder_cat;
	private View effects_properties;
	private View effects_gallery;
	private View effects_list;
	private HorizontalScrollView effects_list_cat;
	private TextView effects_no_prop;
	
	private ArrayList<Filter> filters;
	private FiltersTool ft;

	/* SHAPES */
	private EditText shape_width;
	private EditText shape_height;
	private SeekBar shape_stroke_width_seek;
	private SeekBar shape_start_angle_seek;
	private SeekBar shape_sweep_angle_seek;
	
	/* COLORS */
	private SurfaceView color_preview_sv;
	private SeekBar colors_bri_seek;
	private SeekBar colors_con_seek;
	private SeekBar colors_sat_seek;
	private EditText colors_bri_edit;
	private EditText colors_con_edit;
	private EditText colors_sat_edit;
	
	/* FRAMES */
	private LinearLayout frames_holder;
	private View frames_list;
	private String[] frames;
	private String[] frames_names;
	
	/* STICKERS */
	private LinearLayout stickers_holder;
	private View stickers_list;
	private String[] stickers;
	private String[] stickers_names;
	
	/* TOOLs */
	private SelectionTool st;
	private RotateTool rt;
	private FlipTool flipT;
	private ColorsTool ct;
	private PencilTool pt;
	private StickersTool stickersT;
	private FramesTool framesT;
	private FillTool fit;
	private TextTool textT;
	private MoveTool mt;
	private EditRectSelectionTool erst;
	private ShapeSelectionTool sst;

	/* COLOR */
	private RelativeLayout body;
	private SeekBar color_bri_seek;
	private SeekBar color_hue_seek;
	private SeekBar color_sat_seek;
	private SeekBar color_alp_seek;
	private EditText color_bri_edit;
	private EditText color_hue_edit;
	private EditText color_sat_edit;
	private EditText color_alp_edit;
	private EditText color_R_edit;
	private EditText color_G_edit;
	private EditText color_B_edit;
	private EditText color_HEX_edit;
	private View currView;
	
	private View files;
	private LinearLayout files_list;
	
	private LinearLayout ad_holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		D.Activate(this);
		D.clear();
		D.e("(savedInstanceState)");
		
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView. Android throws if this is done
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this.getApplicationContext();

		clearVM();
		loadSettings();
		loadTheme();
		init_integrated_apps();
		db = new SQLoh(this);					// load DB
		
		filters = Filter.getFilters();
		frames = getResources().getStringArray(R.array.frames_values);
		frames_names = getResources().getStringArray(R.array.frames_names);
		stickers = getResources().getStringArray(R.array.stickers_values);
		stickers_names = getResources().getStringArray(R.array.stickers_names);
		
		// If the layout fails to inflate, the error is handled and onCreate returns early, so none
		// of the views below are looked up and no listeners are attached.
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
		
		settings_optimize.setChecked(sett_optimize);
		settings_optimize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every change is written to settings at once, with the value read back from the
				// checkbox.
				sett_optimize = settings_optimize.isChecked();
				saveSetting("sett_optimize", sett_optimize);
			}
		});
		didyouknow_content = (TextView)findViewById(R.id.didyouknow_content);
		
		// dragging the slider splits the width between the files and layers panels
		slider.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					float sepX, sepX2;
					
					sepX = event.getRawX();
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					int width = metrics.widthPixels;
					sepX2 = width - sepX;
					
					float minW = 100;
					
					// Both sides must stay wider than 100 px, or the drag is ignored. For example,
					// on a 1080 px wide screen, a touch at x = 300 gives layers weight 300 and
					// files weight 780.
					if( ( sepX > minW ) && ( sepX2 > minW ) ) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)files.getLayoutParams();
						// The weights are crossed: files gets the distance from the touch to the
						// right edge and layers the distance from the left edge. Swapping them
						// reverses the drag direction.
						lp.weight = sepX2 ;
						files.setLayoutParams(lp);
						LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)layers.getLayoutParams();
						lp1.weight = sepX;
						layers.setLayoutParams(lp1);
					}
					
					break;
				}
				// Returning false leaves the event unconsumed, so the slider's own touch handling
				// still runs.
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
				// The tool is reset only when ie is non-null. The panel closes either way.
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
				// Progress is read as ten-thousandths of full opacity: 2500 sets alpha 0.25 and is
				// shown as 25.
				p = progress / 10000.0F;
				move_alpha_edit.setText(String.valueOf( Math.round(100*p) ));
				ie.getCurrLayer().alpha = p;
				ie.refresh(false, true);
			}
		});
		move_overlay_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if(noNewActionAllowed())
					return;
				
				if(ie.getCurrLayer() == null) {
					msg(R.string.no_layer_selected);
					return;
				}
				
				// The spinner position is passed straight to getOverlay as an index, so the
				// spinner's item order must match that mapping.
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
				
				if(ie.ie.currLayer == null) {
					msg(R.string.alert_select_layer_to_position);
					return;
				}
					
				// While moving, the layer's new top-left corner is written back into the X and Y
				// fields.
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
				backupLayerState();
				assignBackKey(move_cancel_listener);
			}
		});
				
		findViewById(R.id.move_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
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
					
				mt = new MoveTool();
				ie.changeTool(mt);
				main_options.setVisibility(View.GONE);
				align_options.setVisibility(View.VISIBLE);
				// The layer's position when align opens is kept in prevMove.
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
				
				// moved records whether any coordinate actually changed, so "already aligned"
				// shows only when nothing did. With no current layer, every layer in ie.ie.layers
				// is aligned instead.
				boolean moved = false;
				if(ie.ie.currLayer != null) {
					if(ie.ie.currLayer.x != 0) {
						ie.ie.currLayer.x = 0;
						moved = true;
					}
				} else {
					for(Layer layer : ie.ie.layers) {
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
					for(Layer layer : ie.ie.layers) {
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
					// Right-aligns the layer: canvas 800 and width 200 give x = 600. A layer wider
					// than the canvas gets a negative x.
					int nx = ie.ie.canvasWidth - ie.ie.currLayer.getW();
					if(ie.ie.currLayer.x != nx) {
						ie.ie.currLayer.x = nx;
						moved = true;
					}
				} else {
					for(Layer layer : ie.ie.layers) {
						int nx = ie.ie.canvasWidth - layer.getW();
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
					int ny = ie.ie.canvasHeight - ie.ie.currLayer.getH();
					if(ie.ie.currLayer.y != ny) {
						ie.ie.currLayer.y = ny;
						moved = true;
					}
				} else {
					for(Layer layer : ie.ie.layers) {
						int ny = ie.ie.canvasHeight - layer.getH();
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
					// Integer division truncates toward zero: (801 - 200) / 2 = 300 and (800 -
					// 1001) / 2 = -100.
					int ny = (ie.ie.canvasWidth - ie.ie.currLayer.getW()) / 2;
					if(ie.ie.currLayer.x != ny) {
						ie.ie.currLayer.x = ny;
						moved = true;
					}
				} else {
					for(Layer layer : ie.ie.layers) {
						int nx = (ie.ie.canvasWidth - layer.getW()) / 2;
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
					int ny = (ie.ie.canvasHeight - ie.ie.currLayer.getH()) / 2;
					if(ie.ie.currLayer.y != ny) {
						ie.ie.currLayer.y = ny;
						moved = true;
					}
				} else {
					for(Layer layer : ie.ie.layers) {
						int ny = (ie.ie.canvasHeight - layer.getH()) / 2;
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
					// Pushes the layer out to whichever side of the canvas's vertical centre line
					// its own centre lies on. With canvas 800 and width 200: x = 350 (centre 450)
					// moves to x = 400, and x = 250 (centre 350) moves to x = 200. A centre
					// exactly on 400 is not greater, so the layer goes left.
					if(ie.ie.currLayer.x + ie.ie.currLayer.getW()/2 > ie.ie.canvasWidth/2) {
						int nx = ie.ie.canvasWidth/2;
						if(ie.ie.currLayer.x != nx) {
							ie.ie.currLayer.x = nx;
							moved = true;
						}
					} else {
						int nx = ie.ie.canvasWidth/2 - ie.ie.currLayer.getW();
						if(ie.ie.currLayer.x != nx) {
							ie.ie.currLayer.x = nx;
							moved = true;
						}
					}
				} else {
					for(Layer layer : ie.ie.layers) {
						if(layer.x + layer.getW()/2 > ie.ie.canvasWidth/2) {
							int nx = ie.ie.canvasWidth/2;
							if(layer.x != nx) {
								layer.x = nx;
								moved = true;
							}
						} else {
							int nx = ie.ie.canvasWidth/2 - layer.getW();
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
					// The same rule as the horizontal case, using heights and the horizontal
					// centre line.
					if(ie.ie.currLayer.y + ie.ie.currLayer.getH()/2 > ie.ie.canvasHeight/2) {
						int ny = ie.ie.canvasHeight/2;
						if(ie.ie.currLayer.y != ny) {
							ie.ie.currLayer.y = ny;
							moved = true;
						}
					} else {
						int ny = ie.ie.canvasHeight/2 - ie.ie.currLayer.getH();
						if(ie.ie.currLayer.y != ny) {
							ie.ie.currLayer.y = ny;
							moved = true;
						}
					}
				} else {
					for(Layer layer : ie.ie.layers) {
						if(layer.y + layer.getH()/2 > ie.ie.canvasHeight/2) {
							int ny = ie.ie.canvasHeight/2;
							if(layer.y != ny) {
								layer.y = ny;
								moved = true;
							}
						} else {
							int ny = ie.ie.canvasHeight/2 - layer.getH();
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
				// Stores the zoom at opening so that cancel can put it back.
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
				
				// The seek bar is offset by one so zoom never reaches 0: progress 0 is 1 %, and
				// progress 99 is 100 % (zoom 1.0), which zoom_100 below relies on.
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
					// The committed zoom is re-read from the text field, so a typed value wins
					// over the seek bar. A value that does not parse shows a message and leaves
					// the panel open with the previewed zoom.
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
				zoom_seek.setProgress(99);
				ie.setZoom(1, false);
			}
		});
		
		zoom_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// Undoes any zoom previewed from the seek bar by restoring the value saved when
				// the panel opened.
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
				// The angle is parsed back from the text just written, so it always equals
				// progress as a float.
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
				// The committed angle comes from the edit field, not from the seek bar, so a typed
				// angle is used as entered.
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
				// Steps to the next multiple of 90 above the current angle and wraps at 360: 45 →
				// 90, 90 → 180, 270 → 0, 300 → 0. Java's % keeps the sign, so -100 gives
				// floor(-1.11) = -2, then -180 + 90 = -90.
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
				
				flipT = new FlipTool(ie);
				ie.changeTool(flipT);
				main_options.setVisibility(View.GONE);
				flip_options.setVisibility(View.VISIBLE);
				reset("flip");
				// Opening flip switches on staticView and fastFilter and immediately previews a
				// type-1 flip, with the preview flag true. Ok and cancel both switch the two flags
				// back off.
				staticView = true;
				ie.ie.fastFilter = true;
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
				ie.ie.fastFilter = false;
				// The radio buttons map to types: vertical is 2, anything else is 1. This call is
				// the only one that runs with the preview flag false.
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
				
				if(flipT != null) {
					// flipT is null until the flip tool has been opened once, so early check
					// changes do not run an action.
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
				ie.ie.fastFilter = false;
				ie.changeTool(new MoveTool());
				show_main_toolbars();
				flip_options.setVisibility(View.GONE);
				back_shortcut_for_btn = null;
			}
		};
		findViewById(R.id.flip_cancel).setOnClickListener(flip_cancel_listener);
		
		
		
		/* ****************** [ Effects ] ********************** */

		for(int i = 0; i < maxProps; i++) {
			// Effect property controls are looked up by name as effects_edit_0 …
			// effects_edit_(maxProps-1) and effects_seek_0 …. The layout must define every index
			// below maxProps.
			setOnFocusSelectAll( (EditText) findViewByName("effects_edit_"+i) );
		}
		findViewById(R.id.effects).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				ft = new FiltersTool(ie);
				ie.changeTool(ct);
				main_options.setVisibility(View.GONE);
				effects_options.setVisibility(View.VISIBLE);
				
				effects_gallery.setVisibility(View.VISIBLE);
				effects_properties.setVisibility(View.GONE);
				effects_no_prop.setVisibility(View.GONE);
				effects_preview.setChecked(false);
				
				init_filters();
				
				// -1 means no filter is chosen. The seek bars, ok, reset and preview all check for
				// it before touching filters.get(selected_filter).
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
					// The filter is applied only when the drag is released. onProgressChanged
					// below only rewrites the matching effects_edit_<i> text, so a drag runs
					// applyEffects once, not once per step.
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
					// A float property shows its value as a percent of the seek bar's max:
					// progress 30 of max 60 shows 50. Any other type shows min plus progress: min
					// "-100" with progress 150 shows 50.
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
				effects_holder.removeAllViews();
				staticView = false;
				ie.ie.fastFilter = false;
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
				ie.refresh(true);
			}
		});
		effects_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// Cancel works in two stages. While a filter's properties are showing, it only
				// returns to the gallery and sets keep_back_shortcut rather than clearing
				// back_shortcut_for_btn. A second cancel then closes the effects panel.
				if(effects_properties.getVisibility() == View.VISIBLE) {
					staticView = false;
					selected_filter = -1;
					effects_gallery.setVisibility(View.VISIBLE);
					effects_properties.setVisibility(View.GONE);
					effects_no_prop.setVisibility(View.GONE);
					effects_preview.setChecked(false);
					ie.clearBuffers();
					ie.changeTool(new MoveTool());
					ie.refresh(false, true);
					keep_back_shortcut = true;
				} else {
					effects_holder.removeAllViews();
					ie.clearBuffers();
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
				// Clearing the flag after emptying the holder makes the next open rebuild the list
				// through init_frames.
				frames_initilised = false;
				staticView = false;
				ie.ie.fastFilter = false;
				// frames and frames_names are parallel resource arrays, so selected_frame indexes
				// both, and the two arrays must stay in the same order.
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
				ie.clearBuffers();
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

				select_sticker();
			}
		});
		stickers_cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;

				stickers_holder.removeAllViews();
				// Clearing the flag after emptying the holder makes the next open rebuild the list
				// through init_stickers.
				stickers_initilised = false;
				ie.clearBuffers();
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
				// Progress is mapped to -1..1 around its midpoint: 5000 → 0, 7500 → 0.5 (shown as
				// 50), 0 → -1 (shown as -100).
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
				ie.ie.fastFilter = false;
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

				ie.clearBuffers();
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
				// Focus moves to the matching edit field before the keyboard is hidden.
				color_bri_edit.requestFocus();
				hideKeyboard();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(noNewActionAllowed())
					return;
				
				// When forceNoSeekProgressEvent is set, progress changes are ignored. This lets
				// the bars be positioned without rewriting the edits or re-entering
				// updateColorFromHSV.
				if(forceNoSeekProgressEvent)
					return;
				
				float p;
				// Progress is read as ten-thousandths: 2500 becomes 0.25 and is shown as 25.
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
				
				// Both ok and cancel hide the picker and make currView visible again. main_options
				// is not touched here.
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
				// Mode 1 is used for resize and mode 2 for crop. The keep-ratio state is read once
				// here, and later toggles go through setKeepRatio.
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
				// Zooming to fit happens after the panel is shown, so the whole image is in view
				// while the rectangle is edited.
				ie.zoomToFit(true);
			}
		});
		((ToggleButton) findViewById(R.id.resize_ratio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(noNewActionAllowed())
					return;

				// erst is shared by resize and crop, so this toggle changes whichever of those
				// tools was created last. Before either has been opened, erst is null and the
				// toggle does nothing to a tool.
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
				erst = new EditRectSelectionTool(ie, 2, false, new ResizeListener() {
					@Override
					public void onResize(Rect bounds) {
						Layer layer = ie.ie.currLayer;
						// With no current layer, the margins are measured against the whole
						// canvas. Otherwise they are measured against the layer's box. Example: a
						// layer at x = 50, width 400, with bounds 100..300 shows left 50, width
						// 200, right 150, and the three add back up to 400.
						if(layer == null) {
							// whole canvas selected
							crop_width.setText(String.valueOf(bounds.right - bounds.left));
							crop_height.setText(String.valueOf(bounds.bottom - bounds.top));
							crop_left.setText(String.valueOf(bounds.left));
							crop_top.setText(String.valueOf(bounds.top));
							crop_right.setText(String.valueOf(ie.ie.canvasWidth - bounds.right));
							crop_bottom.setText(String.valueOf(ie.ie.canvasHeight - bounds.bottom));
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
				ie.zoomToFit(true);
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

				pt = new PencilTool(ie);
				pt.setColor(currColor);
				pt.setStrokeWidth(currPencilSize);
				ie.changeTool(pt);
				main_options.setVisibility(View.GONE);
				pencil_options.setVisibility(View.VISIBLE);
				reset("pencil");
				// With no current layer, an empty one is created so strokes have a target.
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

				// Sizes start at 1: progress 0 gives a 1 px stroke. The size is kept in
				// currPencilSize so the next PencilTool starts with it.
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
				// fastFilter stays on for the whole fill session and is switched off by fill_ok.
				ie.ie.fastFilter = true;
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

				ie.ie.fastFilter = false;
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

				// fit is the FillTool created when the fill panel was opened.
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
				// The tolerance is handed to the tool only when the drag ends, as progress / 10000
				// (0.255 for 2550). The text field meanwhile shows progress / 100 with integer
				// division, so 2550 shows 25.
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

				String type = getShapeType();
				boolean outline = getShapeOutline();
				
				// The row visibility depends on the spinner's text. Only Oval shows the angle
				// rows. The stroke-width row shows for Line always, and for Rectangle and Oval
				// only when drawn as an outline.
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

				ie.ie.fastFilter = false;
				// Stroke width and angles are parsed from the edit fields. The stroke-width bar
				// writes progress + 1, so its minimum is 1, while the angle bars write their
				// progress unchanged.
				ie.doAction(ie.ie.currentTool, "shape", false, new Object[] { 
					Shape.getShapeValue(shape_type.getSelectedItemPosition()),
					Integer.parseInt(shape_stroke_width_edit.getText().toString()),
					Integer.parseInt(shape_start_angle_edit.getText().toString()),
					Integer.parseInt(shape_sweep_angle_edit.getText().toString()),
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
				reset("text");
				
				Layer layer = ie.ie.currLayer;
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
				try {
					// The size must parse as an integer: "12.5" fails, shows a message and keeps
					// the text panel open. The result is widened to float for the action.
					size = Integer.parseInt(text_size_edit.getText().toString());
				} catch (Throwable e) {
					msg("2131034274 2131034265");
					return;
				}
				boolean bold = text_bold.isChecked();
				boolean italic = text_italic.isChecked();
				String font_name = text_font.getSelectedItem().toString();
				String text = text_phrase.getText().toString();
				ie.ie.fastFilter = false;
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
				// ie is checked here because this bar can report progress while ie is still null.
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
				
				close_select_options();
				// The two flags are {false, true} for duplicate, {true, true} for separate and
				// {true, false} for delete.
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
				ie.changeTool(st);
				assignBackKey(select_cancel_listener);
			}
		});
		findViewById(R.id.select_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noNewActionAllowed())
					return;
				
				// Ok does not close the selection. The user has to pick duplicate, separate or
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
				
				// Every child of actions_list is cast to CheckButton and carries its Command as
				// the tag. Selected ones are collected in display order.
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
					// The name counts the rows already in saved_actions_list: with three saved,
					// the new one is "Action 3".
					cv.put("name", t(R.string.Action) + " " + saved_actions_list.getChildCount());
					// The commands are stored under the row id returned by this insert.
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
				// The flag is set before open() so that the image chosen next gets the wallpaper
				// step.
				autorun_set_wallpaper = true;
				open();
			}
		});
		findViewById(R.id.splash_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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

		show_main_toolbars();
		applySettings();
		init_filters_cotagories();
		showWhatsNew();
	}
}
