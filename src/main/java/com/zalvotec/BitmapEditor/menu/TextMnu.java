/*
 * Provides a menu item whose action view is the toolbar_action_edit_text layout.
 */
package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvotec.BitmapEditor.R;

public class TextMnu extends ButnMnu
{
	public TextMnu(String menuText, int menuIconResId, final MenuItem.OnMenuItemClickListener onMenuItemClickListener
	        , OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		super(menuText, menuIconResId, onMenuItemClickListener, onMenuItemCreatedListener);
	}

	@Override
	public void addToSubMenu(Context context, MenuBuilder parent, Menu rootMenu, int addAfterId_ignored, Menu topMenu)
	{
		// The addAfterId argument is ignored; the item is added directly to topMenu before its
		// edit-text action view is set.
		addMenuItem(context, topMenu, label, iconRes);
		this.setMenuActionView(context, parent, rootMenu, this.menuItem, R.layout.toolbar_action_edit_text);
	}
}
