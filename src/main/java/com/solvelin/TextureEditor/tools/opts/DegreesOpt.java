/*
 * Builds a slider menu for an angle in degrees, with a rotate icon by default. Every constructor
 * ends in the one that hands the value, range, degree sign and a wrapped listener to SeekbarMenu.
 * The uniform-backed constructors read the start value from a TUniformFloat, converting radians to
 * degrees when needed. They then write each change back in the chosen unit and refresh the tool.
 * OnChangedDegreesListener turns the single degree value into a degree and radian pair.
 */
package com.solvelin.TextureEditor.tools.opts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedWrapper;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class DegreesOpt extends SeekbarMenu {

	/**
	 * Says whether the bound uniform stores its angle in degrees or radians; the slider itself
	 * always works in degrees.
	 */
	public enum Unit {DEGREES, RADIANS}

	public DegreesOpt(String id, String label, Integer img, float value, OnChangedDegreesListener listener) {
		// Uses the full circle, 0 to 360 degrees, as the range, with optID 0.
		this(id, label, _getIcon(img), 0, value, 0, 360, listener);
	}

	public DegreesOpt(String id, String label, Integer img, final TUniformFloat _var, final Unit unit, final Tool tool) {
		this(id, label, _getIcon(img), 0, 0, 360, _var, unit, tool);
	}

	public DegreesOpt(String id, String label, Integer img, int optID, float minDeg, float maxDeg, final TUniformFloat _var, final Unit unit, final Tool tool) {
		// The start value is the uniform's value, passed through MH.degFromRad when the uniform
		// holds radians, so the slider always starts in degrees.
		this(id, label, _getIcon(img), optID, unit == Unit.RADIANS ? MH.degFromRad(_var.get()) : _var.get(), minDeg, maxDeg, new OnChangedDegreesListener() {
			public void onChanged(float degrees, float radians) {
				// Stores the value in the unit the uniform was declared with, then refreshes the
				// tool so the change is applied.
				_var.set(unit == Unit.RADIANS ? radians : degrees);
				tool.refresh();
			}
		});
	}

	public DegreesOpt(String id, String label, Integer img, int optID, float value, float minDeg, float maxDeg, OnChangedDegreesListener listener) {
		super(id, label, _getIcon(img), optID, TEApplication.getEditor(), value, minDeg, maxDeg, false, 0, Tool.getString(R.string.sign_degrees), new OnChangedWrapper(listener));
	}

	private static int _getIcon(Integer img) {
		// A null or 0 icon falls back to the rotate icon.
		return img == null || img == 0 ? R.drawable.baseline_rotate_left_24 : img;
	}


	// ================================================================================================================================================================
	// ================================================================================================================================================================
	// LISTENERS

	public static abstract class OnChangedDegreesListener implements OnChangedFloatListener {

		@Override
		public void onChanged(float degrees) {
			// Converts degrees to radians as PI times degrees over 180, so 90 gives about 1.5708
			// and 180 gives PI.
			onChanged(degrees, (float)(Math.PI * degrees / 180));
		}

		public abstract void onChanged(float degrees, float radians);
	}
}
