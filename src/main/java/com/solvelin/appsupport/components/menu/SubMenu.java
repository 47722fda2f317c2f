/*
 * Builds a nested Android sub menu from a list of ButtonMenu children. addToSubMenu adds this
 * entry under a parent menu and keeps the builder and top menu for the children. It then calls
 * updateSubMenuItem, which clears the sub menu and re-adds every child with this sub menu as its
 * parent, so SubMenu children nest recursively. Visibility set on this entry is pushed down to
 * every direct child.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

public class SubMenu extends ButtonMenu {
	public ArrayList<ButtonMenu> subitems = new ArrayList<ButtonMenu>();

	Menu menu;
	MenuBuilder mb; // passed on to the sub items
	android.view.SubMenu subMenuItem;
	
	
	public SubMenu(int labelRes, int iconRes) {
		super(labelRes, iconRes, null, null);
	}
	
	public SubMenu(String label, int iconRes) {
		super(label, iconRes, null, null);
	}

	public SubMenu add(int idx, ButtonMenu submenu) {
		subitems.add(idx, submenu);
		return this;
	}
	public SubMenu add(ButtonMenu submenu) {
		subitems.add(submenu);
		return this;
	}
	
	public ButtonMenu get(int idx) {
		return subitems.get(idx);
	}
	
	public ButtonMenu remove(int idx) {
		return subitems.remove(idx);
	}
	
	public boolean remove(ButtonMenu item) {
		return subitems.remove(item);
	}

	@Override
	ArrayList<ButtonMenu> getDbSubItems() {
		return subitems;
	}

	@Override 
	protected boolean hasDbSubItems() {
		return true;
	}

	public int size() {
		return subitems.size();
	}

    public boolean expandable = true;

    /**
     * Positions outside the list, such as -1 or size(), count as not a separator instead of
     * throwing.
     */
    public boolean isSeparator (int position) {
        if (position < 0 || position >= subitems.size()) {
            return false;
        } else {
            return subitems.get(position) instanceof SeparatorMenu;
        }
    }

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		for (ButtonMenu subItem : subitems) {
			subItem.setVisible(visible);
		}
	}

	public android.view.SubMenu addSubMenuToSubMenu(Context context, Menu parentMenu) {
        android.view.SubMenu subMenu = buildMenuItem(parentMenu).getSubMenu();
        MenuItem mi = subMenu.getItem();
        // The entry is always shown as an action, and an icon is set only for a positive resource
        // id.
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (iconRes > 0) {
            mi.setIcon(iconRes);
        }

        return subMenu;
    }

	/**
	 * A non-null label takes precedence over labelRes; the item uses menuId with group and order 0.
	 */
	@Override
	protected MenuItem buildMenuItem(Menu parentMenu) {
		android.view.SubMenu subMenuItem = (label != null) ?
				parentMenu.addSubMenu(0, menuId, 0, label) : parentMenu.addSubMenu(0, menuId, 0, labelRes);
		return subMenuItem.getItem();
	}
	
	@Override
	public void addToSubMenu(Context context, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int idForPopupIcon, Menu parentMenu) {
        this.mb = mb;
        this.menu = menu;
        // The Android sub menu must exist before updateSubMenuItem runs, since that method clears
        // and fills it.
        subMenuItem = addSubMenuToSubMenu(context, parentMenu);

        // menuItem is set to the item of the sub menu created here, not to a separate item.
        menuItem = subMenuItem.getItem();
		updateSubMenuItem();
	}

    /**
     * Clears the sub menu and adds every item of {@link #subitems} to it again.
     */
    public void updateSubMenuItem() {
		// Clearing first keeps repeated calls from adding each child twice.
		subMenuItem.clear();
		if (subitems != null) {
			for (int i = 0; i < subitems.size(); i ++) {
				ButtonMenu subItem = subitems.get(i);
				// Each child gets the before hook, the add and then the after hook in that order,
				// all with topMenuItemId and this sub menu as the parent.
				subItem.onBeforeAddToSubMenu(context, toolbar, topMenuItemId, subMenuItem);
				subItem.addToSubMenu(context, mb, menu, toolbar, topMenuItemId, subMenuItem);
				subItem.onAddedToSubMenu(context, toolbar, topMenuItemId, subMenuItem);
			}
		}
	}


    protected Drawable getMenuItemIcon(Context context, int iconRes) {
        // An iconRes of 0 or below returns null, so no drawable is looked up.
        if (iconRes > 0) {
            return getSuperMenuItemIcon(context, iconRes);
        } else {
            return null;
        }
    }

    protected Drawable getSuperMenuItemIcon(Context context, int iconRes) {
        return getMenuItemIcon(context, iconRes, tint, getTintAttr());
    }
	
}
