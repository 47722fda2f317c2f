/*
 * Adds a menu entry that, when tapped, opens a drop-down popup of seekbar items anchored to the
 * toolbar view with id topMenuItemId. Children are gathered with the chainable add methods into
 * subitems. That list is handed to the popup and also returned as the entry's stored sub items.
 * The optional listener is told each time, just before the popup is built.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;
import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;

public class SeekbarsSubMenu extends ButtonMenu {
	public ArrayList<SeekbarMenu> subitems = new ArrayList<SeekbarMenu>();
	OnShownListener onShownListener;
	
	
		public SeekbarsSubMenu(String label, int iconRes) {
		this(label, iconRes, null);
	}
	
	public SeekbarsSubMenu(String label, int iconRes, final OnShownListener onShownListener) {
		super(label, iconRes, null, null);
		this.onShownListener = onShownListener;
		// Tapping always opens the popup and returns true, so the tap counts as handled.
		onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				show();
				return true;
			}
		};
	}

	public SeekbarsSubMenu add(int idx, SeekbarMenu submenu) {
		subitems.add(idx, submenu);
		return this;
	}
	public SeekbarsSubMenu add(SeekbarMenu submenu) {
		subitems.add(submenu);
		return this;
	}
	
	@Override
	ArrayList<SeekbarMenu> getDbSubItems() {
		return subitems;
	}

    @Override
    protected Drawable getMenuItemIcon(Context context) {
        return DH.getSubmenuDrawable(context, getMenuItemIcon(context, iconRes, tint, getTintAttr()), tint, getTintAttr());
    }

    @Override
	protected boolean hasDbSubItems() {
		return true;
	}

	public void show() {
		// show needs context to be set; without it an Error is thrown before the listener or the
		// popup is touched.
		if(context == null)
			throw new Error("Invalid context="+context);
		if(onShownListener != null)
			onShownListener.onShown();
		SeekbarsPopupWindow w = new SeekbarsPopupWindow(context, subitems);
		w.showAsDropDown(toolbar.findViewById(topMenuItemId));
	}
	
    public static interface OnShownListener {
        public void onShown();
     }
}
