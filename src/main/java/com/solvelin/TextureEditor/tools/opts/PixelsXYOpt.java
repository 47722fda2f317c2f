/*
 * Groups two pixel sliders, one for X and one for Y, into a sub-menu. It can report both
 * coordinates to an OnChange callback, or write them into a TUniformVec2 and refresh the tool. In
 * callback mode, each slider's listener reads the other slider's current value, so the callback
 * always receives a full x,y pair. It also receives a ChangeSource saying which slider moved.
 * setValue and the getters work directly on the two stored PixelsOpt children.
 */
package com.solvelin.TextureEditor.tools.opts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class PixelsXYOpt extends SeekbarsSubMenu {

	/**
	 * Tells an OnChange callback whether the X or the Y slider produced the change.
	 */
	public enum ChangeSource {
		USER_X_CHANGE, USER_Y_CHANGE;
	}

	private PixelsOpt optX;
	private PixelsOpt optY;


	public PixelsXYOpt(String id, String label, Integer img, String labelX, float xValue, float minX, float maxX, String labelY, float yValue, float minY, float maxY, final OnChange onChange) {
		super(label, _getIcon(img));

		// If labelX is null, the label becomes the group label plus " x". The id gets the same "
		// x" suffix.
		optX = new PixelsOpt(id + " x", false, labelX != null ? labelX : label + " x", R.drawable.baseline_swap_horiz_24, xValue, minX, maxX, 0, new OnChangedFloatListener() {
			public void onChanged(float value) {
				// The callback is optional; with a null OnChange, moving a slider updates only the
				// slider.
				if(onChange != null)
					onChange.onChange(value, (float)optY.getValue(), ChangeSource.USER_X_CHANGE);
			}
		});
		add(optX);
		optY = new PixelsOpt(id + " y", false, labelY != null ? labelY : label + " y", R.drawable.baseline_swap_vert_24, yValue, minY, maxY, 0, new OnChangedFloatListener() {
			public void onChanged(float value) {
				if(onChange != null)
					onChange.onChange((float)optX.getValue(), value, ChangeSource.USER_Y_CHANGE);
			}
		});
		add(optY);
	}


	/**
	 * Binds the sliders to a uniform: each one starts from its component and writes only that
	 * component back before refreshing the tool.
	 */
	public PixelsXYOpt(String id, String label, Integer img, String labelX, float minX, float maxX, String labelY, float minY, float maxY, final TUniformVec2 _var, final Tool tool) {
		super(label, _getIcon(img));

		optX = new PixelsOpt(id + " x", false, labelX != null ? labelX : label + " x", R.drawable.baseline_swap_horiz_24, _var.getX(), minX, maxX, 0, new OnChangedFloatListener() {
			public void onChanged(float value) {
				_var.setX(value);
				tool.refresh();
			}
		});
		add(optX);
		optY = new PixelsOpt(id + " y", false, labelY != null ? labelY : label + " y", R.drawable.baseline_swap_vert_24, _var.getY(), minY, maxY, 0, new OnChangedFloatListener() {
			public void onChanged(float value) {
				_var.setY(value);
				tool.refresh();
			}
		});
		add(optY);
	}

	public PixelsXYOpt(String id, String label, Integer img, float xValue, float minX, float maxX, float yValue, float minY, float maxY, final OnChange onChange) {
		// Leaves both per-axis labels null, so they default to the group label plus " x" and " y".
		// The icon, already resolved, passes through _getIcon again unchanged.
		this(id, label, _getIcon(img), null, xValue, minX, maxX, null, yValue, minY, maxY, onChange);
	}

	private static int _getIcon(Integer img) {
		// A null or 0 icon falls back to the crosshair icon.
		return img == null || img == 0 ? R.drawable.baseline_gps_fixed_24 : img;
	}

	public void setValue(float x, float y) {
		// Calls setValue only on a slider whose value differs from the new one; the float is
		// compared against the slider's stored value.
		if(x != optX.getValue())
			optX.setValue(x);
		if(y != optY.getValue())
			optY.setValue(y);
	}

	public double getX() {
		return optX.getValue();
	}

	public double getY() {
		return optY.getValue();
	}

	// ================================================================================================================================================================
	// ================================================================================================================================================================
	// LISTENERS

	public static interface OnChange {
		/**
		 * x and y are the current values of both sliders; changeSource names the one the user
		 * moved.
		 */
		void onChange(float x, float y, ChangeSource changeSource);
	}

}
