package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;

import com.solvelin.appsupport.R;

/**
 * A thin divider between groups of toolbar items: a disabled item with no label.
 */
public class SeparatorMenu extends ButtonMenu {

	public SeparatorMenu() {
		super("", R.drawable.menu_separator, null, null);
	}

	@Override
	public void addToSubMenu(Context context, MenuBuilder builder, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		super.addToSubMenu(context, builder, menu, toolbar, topMenuItemId, subMenu);
		menuItem.setEnabled(false);
	}
}
