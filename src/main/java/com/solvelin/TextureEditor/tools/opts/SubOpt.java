/*
 * A submenu container whose title is resolved from a string resource through Tool.getString and
 * which shows the given icon.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.SubMenu;

public class SubOpt extends SubMenu
{
	public SubOpt(@StringRes int titleRes, @DrawableRes int icon)
	{
		super(Tool.getString(titleRes), icon);
	}
}
