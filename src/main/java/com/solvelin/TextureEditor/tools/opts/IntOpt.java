/*
 * Integer seekbar options that either pass each value to a listener or write it into an integer
 * uniform and refresh the tool. The uniform variant starts at the uniform's current value. Both
 * wrap their listener in OnChangedWrapper before handing it to SeekbarMenu.
 */
package com.solvelin.TextureEditor.tools.opts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedWrapper;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class IntOpt extends SeekbarMenu
{
	public IntOpt(String name, String title, Integer icon, int value, int min, int max, OnChangedIntListener listener)
	{
		super(	name,
				title,
				_getIcon(icon),
				TEApplication.getEditor(),
				value,
				min, max,
				false,
				0, null,
				new OnChangedWrapper(listener));
	}

	public IntOpt(String name, String title, Integer icon, int min, int max, final TUniformInt uniform, final Tool tool)
	{
		super(	name,
				title,
				_getIcon(icon),
				TEApplication.getEditor(),
				uniform.get(),
				min, max,
				false,
				0, null,
				new OnChangedWrapper(new OnChangedIntListener()
				{
					@Override
					public void onChanged(int val)
					{
						uniform.set(val);
						tool.refresh();
					}
				}));
	}

	private static int _getIcon(Integer icon)
	{
		// Null and 0 both select the default exposure icon; any other value is used as the
		// drawable id.
		return icon == null || icon == 0 ? R.drawable.baseline_exposure_24 : icon;
	}
}
