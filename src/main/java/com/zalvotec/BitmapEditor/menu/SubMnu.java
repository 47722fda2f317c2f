package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A toolbar entry that opens a submenu of its subitems. ToolbarMenu may also spread the subitems
 * into the toolbar itself when there is room for them.
 */
public class SubMnu extends ButnMnu {
	public ArrayList<ButnMnu> subitems = new ArrayList<>();

	protected SubMenu subMenu;

	public SubMnu(String label, int iconRes) {
		super(label, iconRes, null, null);
	}

	public SubMnu add(ButnMnu item) {
		subitems.add(item);
		return this;
	}

	public SubMnu add(int idx, ButnMnu item) {
		subitems.add(idx, item);
		return this;
	}

	public ButnMnu get(int idx) {
		return subitems.get(idx);
	}

	public ButnMnu remove(int idx) {
		return subitems.remove(idx);
	}

	public int size() {
		return subitems.size();
	}

	/** Out-of-range positions are no separator */
	public boolean isSeparator(int position) {
		return position >= 0 && position < subitems.size() && subitems.get(position) instanceof SepMnu;
	}

	@Override
	protected MenuItem buildMenuItem(Menu menu) {
		subMenu = menu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, label);
		return subMenu.getItem();
	}

	/** Adds its own item, then each subitem into its submenu */
	@Override
	public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu toolbarMenu, int toolbarMenuId, Menu parent) {
		super.addToSubMenu(context, menuBuilder, toolbarMenu, toolbarMenuId, parent);
		for (ButnMnu item : subitems) {
			item.addToSubMenu(context, menuBuilder, toolbarMenu, toolbarMenuId, subMenu);
			item.onAddedToSubMenu(context, toolbarMenuId, subMenu);
		}
	}
}
