/*
 * Acts as the root of a menu tree. It collects ButtonMenu items and installs them into an Android
 * Menu bound to a toolbar. addToMenu runs three hooks per item, in a fixed order.
 * updateAfterItemsToggledVisibility then hides redundant separators after items change visibility.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;

public class MenuBuilder extends SubMenu {

	public MenuToolbar toolbar;
	public int maxItems;
	public boolean isApplyingPreset;

	public MenuBuilder() {
		super(null, 0);
	}

	@Override
	public MenuBuilder add(ButtonMenu menu) {
		// Returns this so add calls can be chained.
		super.add(menu);
		return this;
	}

	public MenuBuilder addToMenu(Context context, Menu parentMenu, MenuToolbar toolbar_) {
		this.toolbar = toolbar_;
		if(subitems != null) {
			for(ButtonMenu subItem : subitems) {
				// Each item receives its own menuId as the top-item id, and parentMenu is passed
				// as both the target menu and the parent.
				subItem.onBeforeAddToSubMenu(context, toolbar_, subItem.menuId, parentMenu);
				subItem.addToSubMenu(context, MenuBuilder.this, parentMenu, toolbar_, subItem.menuId, parentMenu);
				subItem.onAddedToSubMenu(context, toolbar_, subItem.menuId, parentMenu);
			}
		}
		return this;
	}

	/**
	 * Scans backward and returns null when no visible item precedes index.
	 */
	protected ButtonMenu getLastVisibleItemBefore(int index) {
		for(int i = index - 1; i >= 0; i--) {
			ButtonMenu curr = subitems.get(i);
			if(curr.isVisible)
				return curr;
		}
		return null;
	}
	protected ButtonMenu getNextVisibleItemAfter(int index) {
		for(int i = index + 1; i < subitems.size(); i++) {
			ButtonMenu curr = subitems.get(i);
			if(curr.isVisible)
				return curr;
		}
		return null;
	}

	/**
	 * For items [A, sep1, sep2, B], sep1 stays shown, since the visible item before it is A. sep2
	 * is hidden, since sep1 comes right before it. A trailing separator is hidden because nothing
	 * visible follows it. A leading one stays visible.
	 */
	public void updateAfterItemsToggledVisibility() {
		int nItems = subitems.size();
		for(int i = 0; i<nItems; i++) {
			ButtonMenu item = subitems.get(i);
			if(item instanceof SeparatorMenu) {
				ButtonMenu before = getLastVisibleItemBefore(i);
				ButtonMenu after = getNextVisibleItemAfter(i);
				boolean show = !(before instanceof SeparatorMenu);
				if(after == null)
					show = false;
				item.setVisible(show);
			}
		}
	}
}
