package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import com.zalvotec.ImageEditor.tool.FillTool;
import com.zalvotec.ImageEditor.tool.FlipTool;
import com.zalvotec.ImageEditor.tool.PencilTool;
import com.zalvotec.ImageEditor.tool.select.EditRectSelectionTool;
import com.zalvotec.ImageEditor.tool.select.RotateTool;
import com.zalvotec.ImageEditor.tool.select.SelectionTool;
import com.zalvotec.ImageEditor.tool.select.ShapeSelectionTool;
import com.zalvotec.ImageEditor.tool.select.TextTool;
import com.zalvotec.debug.D;
import java.util.ArrayList;

public class ImageEditor_Activity extends Activity {

	AssetManager am;

	private IEView ie;

	private View move_options;
	private View resize_options;
	private View zoom_options;
	private View crop_options;
	private View color_options;
	private View colors_options;
	private View pencil_options;
	private View shape_options;
	
	private EditText fill_toleration_edit;
	private SeekBar fill_toleration_seek;


	private EditText crop_width;
	private EditText crop_height;

	private EditText crop_left;
	private EditText crop_right;
	
	private EditText crop_top;
	private EditText crop_bottom;
	
	private EditText resize_width;
	private EditText resize_height;

	private EditText new_width;
	private EditText new_height;
	
	private EditText zoom_edit;
	private SeekBar zoom_seek;

	private EditText move_edit_x;
	private EditText move_edit_y;
	
	private EditText move_alpha_edit;
	private SeekBar move_alpha_seek;
	
	private EditText rotate_edit;
	private SeekBar rotate_seek;
	
	private EditText color_hue_edit;
	private EditText color_sat_edit;
	private EditText color_bri_edit;
	private EditText color_alp_edit;
	
	private EditText color_R_edit;
	private EditText color_G_edit;
	private EditText color_B_edit;
	
	private EditText color_HEX_edit;
	
	private EditText colors_bri_edit;
	private SeekBar  colors_bri_seek;

	private EditText colors_con_edit;
	private SeekBar  colors_con_seek;
	
	private EditText colors_sat_edit;
	private SeekBar  colors_sat_seek;


	private EditText pencil_edit;
	private SeekBar pencil_seek;

	public Spinner move_overlay_spin;
	public Spinner text_font;
	public EditText text_size_edit;
	private SeekBar  text_size_seek;
	
	private EditText shape_width;
	private EditText shape_height;
	public EditText shape_stroke_width_edit;
	private SeekBar  shape_stroke_width_seek;
	public EditText shape_start_angle_edit;
	private SeekBar  shape_start_angle_seek;
	public EditText shape_sweep_angle_edit;
	private SeekBar  shape_sweep_angle_seek;
	public Spinner shape_type;
	
	private float prevAlpha;
	private Point prevMove;
	private int prevColor;
	private float prevZoom;
	private int prevOverlay;
	
	
	
	private FlipTool flipT;
	private TextTool textT;
	private RotateTool rt; 
	private SelectionTool st;
	private PencilTool pt;
	
	private FillTool fit;

	private EditRectSelectionTool erst;
	private ShapeSelectionTool sst;

	public CheckBox pencil_smooth;
	public CheckBox pencil_erase;

	public EditText text_phrase;
	public CheckBox text_bold;
	public CheckBox text_italic;

	public ArrayList<FontInfo> fontInfos;
	boolean fonts_initialised;
	private RadioButton flip_horizontal;
	private RadioButton flip_vertical;

	boolean overlays_initialised;

	private int currColor;
	


@SuppressWarnings("deprecation")
private void reset(String action)
{
	D.i("reset()");
	try
	{	
		// An unknown action does nothing; a null action throws and ends up in the catch below.
		if (action.equals("new"))
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			new_width .setText(String.valueOf(dm.widthPixels));
			new_height.setText(String.valueOf(dm.heightPixels));
		}
		else
		if (action.equals("color"))
		{
			currColor = prevColor;
			// toHexString drops leading zeros, so a colour with zero alpha yields fewer than eight
			// digits, for example "123456".
			String hex = Integer.toHexString(currColor);
			D.w("hex="+hex);
			color_HEX_edit.setText(hex.toUpperCase());
			updateColorFromHEX();
		} else
		if (action.equals("zoom"))
		{
			// Turns the zoom factor into a percentage truncated to one decimal; for example,
			// 1.2345 becomes floor(1234.5)/10 = 123.4.
			float zoom = (float) (Math.floor(prevZoom * 1000)/10);
			zoom_edit.setText(String.valueOf(zoom));
			// Seek progress is one below the percentage, so progress 0 stands for 1%; 123.4 gives
			// 122.
			zoom_seek.setProgress(((int)zoom)-1);
			zoom_edit.requestFocus();
		} else
		if (action.equals("move"))
		{
			// The spinner needs its adapter before setSelection, so the overlays are built lazily
			// on the first move reset.
			if (!overlays_initialised ) 
				init_overlays();
			move_edit_x.setText(String.valueOf(prevMove.x));
			move_edit_y.setText(String.valueOf(prevMove.y));
			
			move_alpha_edit.setText(String.valueOf((int) (prevAlpha*100)));
			// Alpha is 0..1, shown as a percentage and scaled to the seek bar's own maximum.
			move_alpha_seek.setProgress((int) (move_alpha_seek.getMax() * prevAlpha));
			
			move_overlay_spin.setSelection(IEView.getOverlayIndex(prevOverlay));

			updateMove();
			move_edit_x.requestFocus();
		}
		else 
		if (action.equals("align"))
		{
			Layer l = ie.getCurrLayer();
			l.x = prevMove.x;
			l.y = prevMove.y;
			move_edit_x.requestFocus();
		}
		else
		if (action.equals("colors"))
		{
			// Zero adjustment sits at the midpoint 5000 of each seek bar, matching the mapping
			// used on blur.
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
			// Resize defaults to the current layer's size, or to the canvas size when there is no
			// layer.
			if (ie.ie.currLayer != null)
			{
				resize_width .setText(String.valueOf(ie.ie.currLayer.getW()));
				resize_height.setText(String.valueOf(ie.ie.currLayer.getH()));
			}
			else
			{
				resize_width .setText(String.valueOf(ie.ie.canvasWidth));
				resize_height.setText(String.valueOf(ie.ie.canvasHeight));
			}
			resize_width.requestFocus();
			update_resize_selection();
		} 
		else 
		if (action.equals("rotate"))
		{
			rotate_edit.setText("270");
			rotate_seek.setProgress(270);
			// rt, fit, textT, sst and st may still be null, so only the fields are reset then.
			if (rt != null) rt.setAngle(270);
			ie.refresh(true,true);
		} else
		if (action.equals("crop"))
		{
			crop_width .setText(String.valueOf(ie.ie.canvasWidth));
			crop_height.setText(String.valueOf(ie.ie.canvasHeight));

			crop_left .setText("0");
			crop_right.setText("0");
			
			crop_top   .setText("0");
			crop_bottom.setText("0");

			crop_width.requestFocus();
			update_crop_selection(null);
		} else
		if (action.equals("pencil"))
		{
			pencil_edit  .setText("40");
			pencil_seek  .setProgress(39);
			pencil_erase .setChecked(false);
			pencil_smooth.setChecked(true);
		} else
		if (action.equals("fill"))
		{
			// Edit 100 corresponds to seek 10000 and a tool toleration of 1.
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
			
			// The font size is a twentieth of the visible width, clamped to 1..300; a width of
			// 1080 gives 54, and the seek bar takes size-1.
			int fSize = Math.round(ie.ie.getVisibleBounds().width()/20f);
			if (fSize < 1) fSize = 1;
			if (fSize > 300) fSize = 300;
			
			text_size_seek.setProgress(fSize-1);
			text_size_edit.setText(String.valueOf(fSize));
			text_phrase   .setText("");
			text_bold     .setChecked(false);
			text_italic   .setChecked(false);
			
			text_phrase .setText( "Insert text here");
			text_phrase.requestFocus();
			// Selecting the placeholder lets the first keystroke replace it.
			text_phrase.selectAll();
			
			if (textT != null)
				textT.reset(ie);
		} else
		if (action.equals("shape"))
		{
			shape_width  .setText(String.valueOf(ie.ie.canvasWidth));
			shape_height .setText(String.valueOf(ie.ie.canvasHeight));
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
	overlays_initialised = true;
	
	String[] overlaysNames = IEView.getOverlaysNames();

	ArrayAdapter<String> adapter_overlay = 
		new ArrayAdapter<String>(this  , android.R.layout.simple_spinner_item, overlaysNames);
	adapter_overlay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    move_overlay_spin.setAdapter(adapter_overlay);

}



private void init_fonts()
{
	// The flag is set first, so a failure below does not cause the fonts to be added again on the
	// next reset.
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
			// The name is the part before the first dot; a name with no dot throws, which ends the
			// loop and keeps the fonts already added.
			String name = fn.substring(0, fn.indexOf("."));
			fontInfos.add(new FontInfo(am, name, fn)); 
		}
		
	} catch (Throwable t)
	{
		handle_process_error(t);
	}
	
	// Spinner positions match fontInfos indices, with the three built-in families first.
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
	// An empty field counts as 1; non-numeric text throws NumberFormatException to the caller's
	// catch.
	int w=1;
	if (resize_width .getText().length()>0) w = Math.round(Float.parseFloat(resize_width .getText().toString()));
	
	int h=1;
	if (resize_height.getText().length()>0) h = Math.round(Float.parseFloat(resize_height.getText().toString()));
	
	// Centres the selection on the canvas; canvas 1000 and w 600 give x 200. The result is
	// negative when w exceeds the canvas.
	int x = (ie.ie.canvasWidth -w)/2;
	int y = (ie.ie.canvasHeight-h)/2;
	
	if (erst != null)
		erst.setSize(ie, new Rect(x,y,x+w,y+h));
}



/**
 * et is the field just edited, or null when nothing was; only that field decides which values get
 * rebalanced.
 */
private void update_crop_selection(EditText et)
{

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
		W = ie.ie.canvasWidth;
		H = ie.ie.canvasHeight;
	}
	
	// keep left + width + right equal to the target width, adjusting the fields not just edited
	if (x + w + xr != W)
	{
		if (et == crop_width)
		{
			// Re-centres the width, and the odd pixel goes to the right margin; for example,
			// W=1000 and w=601 give left 199 and right 200.
			x  = (W - w)/2;
			xr = W - w - x;
		} else
		if (et == crop_left || et == crop_right)
		{
			// Width is derived from the margins; with a null or unrelated field, a mismatched sum
			// is left as typed.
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
	
	
	// Writes back the rounded integers, so fractional input is normalised in the fields.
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
		W = ie.ie.canvasWidth;
		H = ie.ie.canvasHeight;
	}
	
	if (ie.ie.currLayer != null)
	{
		lx = ie.ie.currLayer.x;
		ly = ie.ie.currLayer.y;
	}

	// Always re-centres on the layer, or on the canvas if there is none; the parsed margins are
	// overwritten and only width and height survive.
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

	// The rectangle is shifted by the current layer's x/y, which stay 0 when there is no layer.
	if (erst != null)
		erst.setSize(ie, new Rect(lx+x,ly+y,lx+x+w,ly+y+h));
}



/**
 * Converts between the zoom factor and the percentage shown; 1.5 corresponds to 150.
 */
private float zoomToEdit(float n) { return n*100; }
private float editToZoom(float n) { return n/100; }



/**
 * Selects all text on focus; on blur, it commits that field to whichever options panel is visible.
 */
private void setOnFocusSelectAll(EditText et)
{
	et.setOnFocusChangeListener(new View.OnFocusChangeListener() 
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			try
			{
				D.i("onFocusChange()");
				EditText et = (EditText)v;
				// Only EditTexts get this listener, so the cast holds.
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
						float z = Float.parseFloat(et.getText().toString());
						// The cast binds before the subtraction, so 150.7 gives progress 149,
						// matching the offset used in reset.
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
						// Maps -100..100 onto seek progress 0..10000 with 0 at 5000; for example,
						// 40 gives (0.4+1)*5000 = 7000.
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
						// The group that was edited is the source the colour is recomputed from.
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
						
						// The shape is centred on the canvas the same way as the resize selection.
						int x = (ie.ie.canvasWidth -sW)/2;
						int y = (ie.ie.canvasHeight-sH)/2;
						
						if (sst != null) sst.setSize(ie, new Rect(x,y,x+sW,y+sH));
						
					}
					
					if (pencil_options.getVisibility() == View.VISIBLE && 
							et == pencil_edit)
					{
						// Pencil width c maps to seek progress c-1; empty text throws into the
						// catch.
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




}
