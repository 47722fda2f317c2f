package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.zalvotec.ImageEditor.tool.ColorsTool;
import com.zalvotec.ImageEditor.tool.EraseTool;
import com.zalvotec.ImageEditor.tool.FillTool;
import com.zalvotec.ImageEditor.tool.FiltersTool;
import com.zalvotec.ImageEditor.tool.PencilTool;
import com.zalvotec.ImageEditor.tool.select.ShapeSelectionTool;
import com.zalvotec.ImageEditor.tool.select.TextTool;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.Locale;

public class ImageEditor_Activity extends Activity {

	//Views
	private View effects_list;
	private LinearLayout effects_holder;
	private LinearLayout effects_holder_cat;
	private View effects_gallery;
	private View effects_properties;
	private boolean filters_initilised;
	private EditText color_R_edit;
	private EditText color_G_edit;
	private EditText color_B_edit;
	private EditText color_bri_edit;
	private EditText color_sat_edit;
	private EditText color_alp_edit;
	private EditText color_hue_edit;
	private EditText color_HEX_edit;
	private SurfaceView color_preview_sv;
	private SeekBar color_hue_seek;
	private SeekBar color_alp_seek;
	private SeekBar color_sat_seek;
	private SeekBar color_bri_seek;

	//Vars
	private EditText colors_bri_edit;
	private EditText colors_con_edit;
	private EditText colors_sat_edit;
	boolean colors_initialised;
	public boolean staticView;
	private int currColor;
	private boolean sett_hidesloweffects;
	private IEView ie;

	//Effects
	private ArrayList<Filter> filters;
	private TextView effects_no_prop;
	public ToggleButton effects_preview;
	private int selected_filter;
	int maxProps;

	//Tools
	private PencilTool pt;
	private EraseTool et;
	private FillTool fit;
	private ShapeSelectionTool sst;
	private ColorsTool ct;
	private FiltersTool ft;
	private TextTool textT;
	boolean forceNoSeekProgressEvent;

	//Filter startup
	private void select_filters_category(final int id) {
		//deselect previous category
		deselect_all_views(effects_holder_cat, effects_holder_cat.getChildAt(id));

		effects_holder.removeAllViews();
		effects_list.scrollTo(0, 0); //upper
		int i = -1;
		for (Filter filter : filters) {
			D.w("filter=" + filter);
			// Incremented for every filter, including skipped ones, so each tag keeps matching its
			// position in filters.
			i++;
			// When slow effects are hidden, only filters with speed 1 are listed.
			if (filter.category == id && (!sett_hidesloweffects || filter.speed == 1)) {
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
						// The tag is the filter's index in the full filters list, not its position
						// among the shown buttons, so select_filter can index filters directly.
						int id = (Integer) v.getTag();
						select_filter(id);
					}
				});
			}
		}
	}

	void set_filter_defaults() {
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
					// Maps the value into 0-1. For min 0, max 2 and value 0.5 this gives 0.25, so
					// progress is 2500 and the edit box shows 25.
					float perc = (val - min) / (max - min);
					D.w("perc=" + perc);
					// 10000 steps give two decimals of percent resolution on the seek bar.
					sb.setMax(10000); //100*100
					sb.setProgress((int) (perc * sb.getMax()));
					D.w("perc*sb.getMax()=" + (perc * sb.getMax()));

					// For floats the edit box holds a percent of the range, not the raw value;
					// applyEffects converts it back.
					et.setText(String.valueOf(Math.round(perc * 100f)));
				} else { //integer
					int val = Integer.parseInt(f.properties[i].value);
					D.w("val=" + val);
					// The integer seek bar runs from 0 to max-min and is offset by min. For min
					// -50, max 50 and value 10, max is 100 and progress is 60, while the edit box
					// shows the raw 10.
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
		// Ignored until the filters are initialised.
		if (filters_initilised) {
			staticView = true;
			selected_filter = id;
			effects_gallery.setVisibility(View.GONE);
			effects_properties.setVisibility(View.VISIBLE);

			// Must run before applyEffects, which reads the values from the edit boxes filled
			// here.
			set_filter_defaults();

			Filter f = filters.get(selected_filter);
			if (f.properties.length > 0) {
				effects_no_prop.setVisibility(View.GONE);
			} else {
				effects_no_prop.setVisibility(View.VISIBLE);
				effects_no_prop.setText(t(R.string.alert_effect_applied,f.name));
			}
			// Type 2 resets zoom to 1 and type 3 to the fit zoom before the preview is applied.
			if (f.type == 2) {
				//all image
				ie.ie.viewZoom = 1f;
				ie.ie.refreshBeforeLastAction = true;
			} else if (f.type == 3) {
				//fit
				ie.ie.viewZoom = ie.ie.getFitCanvasZoom();
				ie.ie.refreshBeforeLastAction = true;
			}
			applyEffects();
		}
	}

	private void applyEffects() {
		if (filters_initilised) {
			Filter f = filters.get(selected_filter);
			Object[] v = new Object[maxProps];
			for (int i = 0; i < maxProps; i++) {
				//values
				if (i < f.properties.length) {
					D.w("i=" + i);
					EditText et = (EditText) findViewByName("effects_edit_" + i);
					// This text must parse as a number: a percent for float properties, the raw
					// value for the others.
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
			// Applying always turns the preview toggle on.
			if (!effects_preview.isChecked()) effects_preview.setChecked(true);
			ie.ie.fastFilter = true;
			ft.setValues(ie, filters.get(selected_filter).name, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
		}
	}

	private Drawable resDrw(int resID) {
		// getIdentifier returns 0 for an unknown name, so a missing icon yields null and the
		// button gets no image.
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
		// "Blur" becomes "effect_blur_128". Locale.US keeps the lowercasing independent of the
		// device language.
		return getR("effect_" + name.toLowerCase(Locale.US) + "_128");
	}

	public int bigFrameR(String name) {
		return getR("frame_" + name.toLowerCase(Locale.US));
	}

	public int stickerR(String name) {
		return getR("sticker_" + name.toLowerCase(Locale.US));
	}

	public int getR(String name) {
		int resID = getApplicationContext().getResources().getIdentifier(name, "drawable", getApplicationContext().getPackageName());
		D.i("resID=" + resID);
		return resID;
	}
	
	//---------------------------Colors
	//brightness, contrast, saturation
	private void applyColors() {
		try {
			// The boxes hold percents, so 100 becomes 1.0. Errors are caught, so bad text leaves
			// the colors unchanged.
			float newBri = Float.parseFloat(colors_bri_edit.getText().toString()) / 100f;
			float newCon = Float.parseFloat(colors_con_edit.getText().toString()) / 100f;
			float newSat = Float.parseFloat(colors_sat_edit.getText().toString()) / 100f;
			if (ct != null) {
				ie.ie.fastFilter = true;
				ct.setColors(ie, newBri, newCon, newSat);
			}
		} catch (Throwable e) {
			handle_process_error(e);
		}
	}

	private int getAlpha255() {
		// Percent to 0-255: 50 gives 127.5, which rounds to 128.
		int alp = Math.round((float) Integer.parseInt(color_alp_edit.getText().toString()) / 100f * 255f);
		D.d("alp=" + alp);
		return alp; 
	}

	private void updateColorPreview() {
		if (colors_initialised) {
			//color
			SurfaceHolder sh = color_preview_sv.getHolder();
			// lockCanvas returns null while the surface is not ready, so drawing and unlocking are
			// skipped then.
			Canvas cv = sh.lockCanvas();
			try {
				color_preview_sv.setBackgroundColor(Color.argb(0, 0, 0, 0));
				D.w("cv=" + cv);
				if (cv != null) {
					Paint p = new Paint();
					// The colored rectangle is inset by 2 px on each side, leaving the bitmap
					// under it visible as a border.
					int m = 2;
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
					D.w("bmp=" + bmp);
					cv.drawBitmap(bmp, new Matrix(), p);
					p.setColor(currColor);
					cv.drawRect(new RectF(m, m, color_preview_sv.getWidth() - m, color_preview_sv.getHeight() - m), p);
				}
			} catch (Throwable e) {
				handle_process_error(e);
			} finally {
				// Unlocked in finally so the surface is not left locked after a drawing error.
				if (cv != null) sh.unlockCanvasAndPost(cv);
			}

			//seek bars colors
			float hue = (float) Integer.parseInt(color_hue_edit.getText().toString());
			float sat = (float) Integer.parseInt(color_sat_edit.getText().toString()) / 100f;
			float bri = (float) Integer.parseInt(color_bri_edit.getText().toString()) / 100f;
			setSeekbarGradiend(color_hue_seek, 0, 0, true);
			// Each bar's gradient uses the settings before it: saturation at full brightness,
			// brightness at the current saturation, and alpha with the full current color.
			int c = Color.HSVToColor(new float[]{hue, 1, 1}); //1 sat 1 bright
			setSeekbarGradiend(color_sat_seek, Color.WHITE, c, false);
			c = Color.HSVToColor(new float[]{hue, sat, 1});
			setSeekbarGradiend(color_bri_seek, Color.BLACK, c, false);
			c = Color.HSVToColor(new float[]{hue, sat, bri});
			setSeekbarGradiend(color_alp_seek, Color.TRANSPARENT, c, false);
		}
	}

	void setSeekbarGradiend(SeekBar sb, int startColor, int endColor, boolean allColors) {
		// Every bar takes the hue bar's width. Before layout the width is 0 and nothing is drawn.
		int fw = color_hue_seek.getWidth();
		if (fw > 0) {
			int pad = (int) dpToPx(10);
			// 10 dp of padding on each side; a 300 px bar at 20 px padding leaves a 260 px
			// gradient.
			int w = fw - pad * 2;
			int h = 1;
			Bitmap bmp = Bitmap.createBitmap(fw, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			if (allColors) {
				//all colors
				float sw = (float) w / 6f;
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
		// The value includes alpha as the leading digits. toHexString drops leading zeros, so a
		// fully transparent red gives "FF0000" rather than eight digits.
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
		int c = getColorFromHEX();
		currColor = c;
		D.w("Color.alpha(c)=" + Color.alpha(c));
		if (pt != null) pt.setColor(c);
		updateColorPreview();

		//update all other values
		float[] hsv = new float[3];
		// RGBToHSV ignores alpha, so the alpha box is filled separately below.
		Color.RGBToHSV(Color.red(c), Color.green(c), Color.blue(c), hsv); //can't set alpha
		color_hue_edit.setText(String.valueOf(Math.round(hsv[0])));
		color_sat_edit.setText(String.valueOf(Math.round(hsv[1] * 100f)));
		color_bri_edit.setText(String.valueOf(Math.round(hsv[2] * 100f)));
		// Alpha 128 gives 50.2, which rounds to 50.
		color_alp_edit.setText(String.valueOf(Math.round((float) Color.alpha(c) / 255 * 100)));
		updateHSVseekBars();
		color_R_edit.setText(String.valueOf(Color.red(c)));
		color_G_edit.setText(String.valueOf(Color.green(c)));
		color_B_edit.setText(String.valueOf(Color.blue(c)));
	}

	private void updateHSVseekBars() {
		D.i("updateHSVseekBars()");
		// True only during the setProgress calls below, so listeners can tell these changes apart
		// from user input.
		forceNoSeekProgressEvent = true;
		int n = Integer.parseInt(color_hue_edit.getText().toString());
		// The seek bars use 100 steps per unit, so hue 180 becomes progress 18000.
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
			// Color.parseColor accepts #RRGGBB or #AARRGGBB. On failure the current color is kept.
			c = Color.parseColor("#" + hex);
		} catch (Throwable e) {
			handle_process_error(e);
		}
		return c;
	}
}
