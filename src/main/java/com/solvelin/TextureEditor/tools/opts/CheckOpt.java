/*
 * Check box menu options that either bind their checked state to a boolean uniform or forward
 * clicks to a listener the caller supplies.
 */
package com.solvelin.TextureEditor.tools.opts;

import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;

public class CheckOpt extends CheckMenu
{
	public CheckOpt(String name, String title, Integer icon, final TUniformBool uniform, final Tool tool)
	{
		super(name, title, _getIcon(icon), uniform.get(), new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Copies the item's checked state into the uniform before refreshing the tool;
				// returning true marks the click as handled.
				uniform.set(item.isChecked());
				tool.refresh();
				return true;
			}
		});
	}

	public CheckOpt(String name, String title, Integer icon, boolean checked, final MenuItem.OnMenuItemClickListener listener)
	{
		super(name, title, _getIcon(icon), checked, listener);
	}

	private static int _getIcon(Integer icon)
	{
		// Null and 0 both mean no icon was given, so the default check box drawable is used; any
		// other value is used as the drawable id.
		return icon == null || icon == 0 ? R.drawable.baseline_check_box_24 : icon;
	}
}
