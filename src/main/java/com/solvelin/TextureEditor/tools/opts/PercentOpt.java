/*
 * Percent seekbar options whose constructors all end in the checkable one, which passes true, 0
 * and a "%" suffix to SeekbarMenu and wraps the listener. The uniform overloads build a listener
 * that stores each value in the float uniform and refreshes the tool.
 */
package com.solvelin.TextureEditor.tools.opts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedWrapper;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class PercentOpt extends SeekbarMenu
{
	public PercentOpt(String name, String title, Integer icon, float min, float max, float step, OnChangedFloatListener listener)
	{
		// Starts the slider at value 0. _getIcon resolves the icon here, and the resolved id later
		// passes through _getIcon unchanged.
		this(	name,
				title, _getIcon(icon), 0,
				min, max, step, listener);
	}

	public PercentOpt(String name, String title, Integer icon, float min, float max, final TUniformFloat uniform, final Tool tool)
	{
		this(	name,
				title, _getIcon(icon), 0,
				min, max, uniform, tool);
	}

	public PercentOpt(String name, String title, Integer icon, int value, float min, float max, float step, OnChangedFloatListener listener)
	{
		// Delegates with checkable set to true.
		this(name, true, title, icon, value, min, max, step, listener);
	}

	public PercentOpt(String name, String title, Integer icon, int value, float min, float max, final TUniformFloat uniform, final Tool tool)
	{
		this(	name,
				title,
				_getIcon(icon),
				value,
				uniform.get(),
				min, max,
				new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float val)
					{
						uniform.set(val);
						tool.refresh();
					}
				});
	}

	public PercentOpt(String name, boolean checkable, String title, Integer icon, int value, float min, float max, float step, OnChangedFloatListener listener)
	{
		super(name, checkable, title,
				_getIcon(icon),
				value, TEApplication.getEditor(), min, max, step, true, 0, "%", new OnChangedWrapper(listener));
	}

	/**
	 * Null and 0 both select the default horizontal swap icon.
	 */
	private static int _getIcon(Integer icon)
	{
		return icon == null || icon == 0 ? R.drawable.baseline_swap_horiz_24 : icon;
	}
}
