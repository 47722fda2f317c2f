/*
 * Implements a menu button that holds one selected string and opens a popup list under its toolbar
 * item when tapped. getDbValue and setDbValue save and restore that string, mapping null to "" and
 * back. setValue stores the string and always reports it to listMenuListener. Both the popup's
 * adapter and its sizing come from the listener.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.zalvotec.debug.D;

public class ListMenu extends ButtonMenu {

	public String selectedFontName;
	protected ListMenuListener listMenuListener;

	public ListMenu(String dbName, String title, int iconRes,
					String selectedFontName, ListMenuListener listMenuListener,
					OnMenuItemCreatedListener onMenuItemCreatedListener) {
		super(title, iconRes, null, onMenuItemCreatedListener);

		this.dbName = dbName;
		this.selectedFontName = selectedFontName;
		this.listMenuListener = listMenuListener;
	}

	// --- dbValue logic

	@Override
	protected String getDbValue() {
		return selectedFontName != null ? selectedFontName : "";
	}

	@Override
	protected void setDbValue(String newDbValue) {
		// "" restores to null. setValue calls the listener without a null check, so a listener
		// must be set before any value is restored.
		setValue(newDbValue.length() > 0 ? newDbValue : null);
	}

	public void setValue(String val) {
		this.selectedFontName = val;
		D.w(">selectedFontName=" + selectedFontName);
		listMenuListener.onItemSelected(this.selectedFontName);
	}

	// --- ITEM logic

	@Override
	public void onAddedToSubMenu(final Context activity, final MenuToolbar toolbar, final int topMenuItemId, Menu parentMenu) {
		super.onAddedToSubMenu(activity, toolbar, topMenuItemId, parentMenu);

		// Without a listener the item gets no click handler here.
		if(listMenuListener != null) {
			this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// A new popup is made on every click, and the listener receives it before
					// building the adapter so it can size the window.
					ListPopupWindow dialog = new ListPopupWindow(activity);
					dialog.getListView().setDividerHeight(0);
					ArrayAdapter<?> adapter = listMenuListener.getAdapter(dialog);
					dialog.getListView().setAdapter(adapter);

					// A zero id or a view missing from the toolbar throws inside the click
					// handler. Returning false leaves the click unconsumed.
					if(topMenuItemId == 0)
						throw new IllegalArgumentException("topMenuItemId_=" + topMenuItemId);
					View topView = toolbar.findViewById(topMenuItemId);
					if(topView == null)
						throw new IllegalArgumentException("topView=" + topView);
					dialog.showAsDropDown(topView);
					return false;
				}
			});
		}
	}

	// --- listener

	public interface ListMenuListener {
		/**
		 * Called on each click to supply the rows. The popup is passed in so the listener can set
		 * its size.
		 */
		ArrayAdapter<?> getAdapter(ListPopupWindow dialog);
		void onItemSelected(String id);
	}
}
