/*
 * Button menu items that hand the click listener to ButtonMenu along with null as its last
 * argument. One constructor takes the title as a string resource resolved through Tool.getString,
 * the other takes the title text directly.
 */
package com.solvelin.TextureEditor.tools.opts;

import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.ButtonMenu;

public class ButtonOpt extends ButtonMenu
{
	public ButtonOpt(@StringRes int titleRes, @DrawableRes int icon, MenuItem.OnMenuItemClickListener listener)
	{
		super(Tool.getString(titleRes), icon, listener, null);
	}
	public ButtonOpt(String title, @DrawableRes int icon, MenuItem.OnMenuItemClickListener listener)
	{
		super(title, icon, listener, null);
	}
}
