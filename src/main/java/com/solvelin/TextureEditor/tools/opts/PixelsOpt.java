/*
 * Pixel-valued seekbar options with no unit suffix. All constructors end in the checkable one,
 * which starts the value at 0, passes false and the requested number of fraction digits, and wraps
 * the listener. The uniform variants write each value into a float uniform and then refresh the
 * tool.
 */
package com.solvelin.TextureEditor.tools.opts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedWrapper;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class PixelsOpt extends SeekbarMenu
{
	public PixelsOpt(String name, String title, Integer icon, float min, float max, float step, int floatDigits, OnChangedFloatListener listener)
	{
		// Delegates with checkable set to true.
		this(	name,
				true, title, icon,
				min, max, step, floatDigits, listener );
	}

	public PixelsOpt(String name, String title, Integer icon, float min, float max, float step, OnChangedFloatListener listener)
	{
		// Shows 0 fraction digits, so values display as whole numbers.
		this(name, title, icon, min, max, step, 0, listener);
	}

	public PixelsOpt(String name, String title, Integer icon, float min, float max, int floatDigits, final TUniformFloat uniform, final Tool tool)
	{
		this(	name,
				title,
				_getIcon(icon),
				uniform.get(),
				min, max, floatDigits, new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float val)
					{
						uniform.set(val);
						tool.refresh();
					}
				});
	}

	public PixelsOpt(String name, String title, Integer icon, float min, float max, final TUniformFloat uniform, final Tool tool)
	{
		// Uses 0 fraction digits.
		this(name, title, icon, min, max, 0, uniform, tool);
	}

	public PixelsOpt(String name, boolean checkable, String title, Integer icon, float min, float max, float step, int floatDigits, OnChangedFloatListener listener)
	{
		super(name, checkable,
				title,
				_getIcon(icon),
				0, TEApplication.getEditor(), min, max, step, false, floatDigits, null, new OnChangedWrapper(listener));
	}

	private static int _getIcon(Integer icon)
	{
		// Null and 0 both select the default focus icon.
		return icon == null || icon == 0 ? R.drawable.baseline_filter_center_focus_24 : icon;
	}
}
