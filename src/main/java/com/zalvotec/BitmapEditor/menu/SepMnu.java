package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import android.view.Menu;

/**
 * A thin divider between groups of toolbar items: a disabled item with no label.
 */
public class SepMnu extends ButnMnu {
	public SepMnu() {
		super("", com.solvelin.appsupport.R.drawable.menu_separator, null, null);
	}

	@Override
	public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu toolbarMenu, int toolbarMenuId, Menu parent) {
		super.addToSubMenu(context, menuBuilder, toolbarMenu, toolbarMenuId, parent);
		menuItem.setEnabled(false);
	}
}
