package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.zalvotec.ImageEditor.tool.MoveTool;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;

public class ImageEditor_Activity extends Activity {

	private int mis_whatsnew_on;
	
	private int currColor;
	private int prevColor;
	private View currView;
	private Point prevMove;
	private float prevAlpha;
	private int prevOverlay;

	private IEView ie;

	private SurfaceView color_preview_sv;
	private HorizontalScrollView layers;
	private View toolbar;
	private View main_options;
	private View color_options;
	private View colors_options;
	private View effects_options;
	private View zoom_options;

	private View move_options;
	private EditText move_edit_x;
	private EditText move_edit_y;
	private EditText move_alpha_edit;

	private View rotate_options;
	private View fill_options;
	private View flip_options;
	private View crop_options;
	private View resize_options;
	private View pencil_options;
	private View text_options;
	private View shape_options;
	private View align_options;
	private View frames_options;
	private View splash_options;
	private View stickers_options;
	private View select_options;
	private View actions_options;
	private View new_options;
	/**
	 * Holds the selected action's database id, or 0 for the undo history.
	 */
	int curr_action;
	View curr_action_btn;
	public Spinner shape_type;
	CheckButton undo_history;

	Cursor row;
	SQLoh db;
	private LinearLayout actions_list;
	private LinearLayout saved_actions_list;
	int maxProps;

	/**
	 * The camera output file is VMpath followed by VMpath_cam.
	 */
	public static String VMpath = "/mnt/sdcard/Image Editor VM/";
	public static String VMpath_cam = "camera.jpg";

	private boolean show_ads;
	/**
	 * Rounds half up and returns a whole number of pixels: with density 1.5, 65 dp gives 97.5 +
	 * 0.5, truncated to 98.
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
	 * The argument is in inches, despite its name.
	 */
	float inToPx(float dp) {
	 
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, dp, this.getResources().getDisplayMetrics());
	 
	}
	/**
	 * Sets a 65 dp square with no horizontal padding. When the button has no layout params yet,
	 * only text size and padding change.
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
	 * Records position, alpha and overlay of the current layer before the move options are shown.
	 */
	protected void backupLayerState() {
		prevMove = new Point(ie.ie.currLayer.x, ie.ie.currLayer.y);
		prevAlpha = ie.ie.currLayer.alpha;
		prevOverlay = ie.ie.currLayer.overlay;
		reset("move");
	}

	/**
	 * Returns true when a new action must be refused, and has already told the user why. ie is
	 * checked before ie.ie, and ie.ie before its fields. A zero-sized canvas also closes the
	 * project.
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
		if (ie.long_process_running) {
			msg(R.string.long_process_running);
			return true;
		}
		if (!(ie.ie.canvasWidth > 0 && ie.ie.canvasHeight > 0)) {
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
	 * Any spinner item whose text contains "outline" counts as an outlined shape.
	 */
	protected boolean getShapeOutline() {
		return shape_type.getSelectedItem().toString().indexOf("outline") > -1;
	}
	/**
	 * Keeps only the first word of the spinner item: "rect outline" gives "rect", and an item
	 * without a space is returned whole.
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


	protected void show_color_picker(View v) {
		// prevColor keeps the colour in use before the picker opened.
		prevColor = currColor;
		currView = v;
		// The options view that opened the picker is hidden while the picker is shown, and kept in
		// currView.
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

	protected void refresh_saved_actions() {
		saved_actions_list.removeAllViews();

		// the first entry shows the undo history instead of a saved action
		CheckButton btn = new CheckButton(getApplicationContext());
		btn.setText(t(R.string.Undo_history));
		// Tag 0 marks the undo history. Saved actions are tagged with their database id, and
		// select_action treats only ids above 0 as saved actions.
		btn.setTag(Integer.valueOf(0));
		btn.setSelected(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_action(v);
			}
		});
		saved_actions_list.addView(btn);
		// This comes after addView for the same reason: before that, getLayoutParams is null and
		// the size is left unchanged.
		setBtnProps(btn);
		undo_history = btn;
		curr_action_btn = undo_history;

		row = db.query("SELECT id, name FROM actions ORDER BY name");
		D.e("row.getCount()=" + row.getCount());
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
				// Only saved actions get a context menu; the undo history entry does not.
				registerForContextMenu(actionBtn);
			} while (row.moveToNext());
		}
		refresh_history_commands();
	}

	protected void select_action(View v) {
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

	/**
	 * add_action inserts each button at index 0, so the last command in undoList appears first in
	 * the list.
	 */
	private void refresh_history_commands() {
		actions_list.removeAllViews();
		for (int i = 0; i < ie.ie.undoList.size(); i++) {
			Command command = ie.ie.undoList.get(i);
			add_action(command, false);
		}
	}

	private void refresh_action_commands(int action_id) {
		D.w("(" + action_id + ")");
		actions_list.removeAllViews();
		row = db.query("SELECT * FROM commands WHERE action_id=" + action_id + " ORDER BY id asc");
		row.moveToFirst();
		if (row.getCount() > 0) {
			do {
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
						params[i] = row.getBlob(i + 5);
					} catch (Throwable e) {
						msg("Error reading property no. " + i + ". " + e.getMessage());
						params[i] = null;
						handle_process_error(e);
					}
				}
				Command command = getCommand(name, all_canvas, layers, params);
				if (command != null) {
					command.id = id;
					add_action(command, true);
				}
			} while (row.moveToNext());
		}
	}

	// parses a comma separated list of layer orders into the matching layers
	private Layer[] readLayers(String str) {
		ArrayList<Layer> targetLayers = new ArrayList<>();
		String[] ids = str.split(",");
		for (String id : ids) {
			Layer layer = getLayer(Integer.parseInt(id));
			if (layer != null) {
				targetLayers.add(layer);
			}
		}
		Layer[] dst = new Layer[targetLayers.size()];
		for (int i = 0; i < targetLayers.size(); i++) {
			dst[i] = targetLayers.get(i);
		}
		return dst;
	}

	/**
	 * This is the inverse of readLayers: layers with order 0 and 2 give "0,2".
	 */
	private String saveLayers(Layer[] layers) {
		String[] dst = new String[layers.length];
		for (int i = 0; i < layers.length; i++) {
			dst[i] = String.valueOf(layers[i].order);
		}
		return implode(",", dst);
	}

	/**
	 * The glue goes only between items: {"1","3"} with "," gives "1,3", one item gives that item,
	 * and an empty array gives "".
	 */
	public String implode(String glue, String[] strArray) {
		String ret = "";
		for (int i = 0; i < strArray.length; i++) {
			ret = ret + (i == strArray.length - 1 ? strArray[i] : strArray[i] + glue);
		}
		return ret;
	}

	protected Layer getLayer(int order) {
		if (ie != null) {
			for (Layer layer : ie.ie.layers) {
				if (layer.order == order) {
					return layer;
				}
			}
		}
		return null;
	}

	private Command getCommand(String name, Boolean all_canvas, String layers, byte[][] params) {
		D.i("name=" + name + ", layers, params");

		// This runs before the try, so an unparsable layers string propagates out of getCommand
		// instead of producing a null command.
		Layer[] targetLayers = readLayers(layers);
		
		Command command = null;
		// Each branch unpacks params by position, so the order here must match the order in which
		// each command's properties were stored. Any exception in a constructor or cast is
		// reported and turns into a null command, which refresh_action_commands skips.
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
			Button btn = new CheckButton(getApplicationContext());
			btn.setText(action != null ? action.name : "invalid action");
			btn.setTag(action);
			if (historyCommand) {
				btn.setSelected(true);
			}
			// The icon is the drawable named after the command plus "_48", for example "crop_48".
			// When there is no command or no such drawable, the effects icon is used.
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
					// A click only toggles selection; nothing runs until the selection is used
					// elsewhere.
					v.setSelected(!v.isSelected());
				}
			});
			if (action != null) {
				// This links the command back to its button, so the button can be found from the
				// command.
				action.tag = btn;
			}
			registerForContextMenu(btn);
			// Prepending puts the newest button first. setBtnProps runs after addView because
			// layout params are only set once the button has a parent.
			actions_list.addView(btn, 0);
			setBtnProps(btn);
		} catch (IndexOutOfBoundsException e) {
			D.w("ie.ie.undoList.size()=" + ie.ie.undoList.size());
			D.w("action.id=" + action.id);
			throw e;
		}
	}

	private void hideSplash() {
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
		Layer layer = ie.getCurrLayer();
		if (ie==null) {
			return;
		}
		String x = move_edit_x.getText().toString();
		String y = move_edit_y.getText().toString();
		String alpha = move_alpha_edit.getText().toString();
		// Nothing changes unless both x and y are filled in.
		if (x.length() > 0 && y.length() > 0) {
			try {
				layer.x = Integer.parseInt(x);
				layer.y = Integer.parseInt(y);
				// The field holds a percentage: "50" becomes an alpha of 0.5.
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
			if (ie.ie.canvasWidth > 0 && ie.ie.canvasHeight > 0) {
				// The new layer covers the whole canvas and is placed at 0,0.
				ie.addLayer(new BufferedImage(ie.ie.canvasWidth, ie.ie.canvasHeight, ie.ie),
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
		File file = new File(VMpath + VMpath_cam);
		// An older photo is removed first, so the file at this path can only come from the new
		// capture.
		if (file.exists()) {
			file.delete();
		}
		Uri outputFileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		try {
			// Request code 3 identifies this capture in the result callback.
			startActivityForResult(intent, 3);
		} catch (android.content.ActivityNotFoundException anfe) {
			msg(R.string.no_camera_app);
		} catch (Throwable e) {
			handle_process_error(e);
		}
	}


	protected void hide_all_options() {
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
		assignBackKey(null);
		// All option panels are hidden first, so only the main toolbars remain visible.
		hide_all_options();
		hideKeyboard();
		main_options.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		redrawLayerThumbs();
	}

	private void clearVM() {
		// for each file in the VM directory
		File VMdir = new File(VMpath);
		if (VMdir.isDirectory()) {
			// Only direct children are deleted; a non-empty subdirectory stays.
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

			PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			// Storing the current versionCode means the dialog shows only once for each newer
			// version.
			if (mis_whatsnew_on < pi.versionCode) {

				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("whatsnew_on", pi.versionCode);
				edit.commit();

				this.showDialog(1);
			}
		} catch (Throwable e) {
			handle_process_error(e);
		}
	}
}
