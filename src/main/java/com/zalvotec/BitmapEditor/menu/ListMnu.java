/*
 * Adds a toolbar menu entry that opens a dropdown list when tapped, anchored under the toolbar
 * view of its top-level menu item. The list contents come from an OnCreateListListener, which
 * supplies an adapter for each new popup. No click listener goes to the base class; the handler is
 * installed in onAddedToSubMenu once the base class has attached the item.
 */
package com.zalvotec.BitmapEditor.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zalvotec.BitmapEditor.widgets.ListPopupWindow;

public class ListMnu extends ButnMnu
{
	public interface OnCreateListListener
	{
		ArrayAdapter<?> getAdapter(ListPopupWindow listPopupWindow);
	}

	ToolbarMenu          tb;
	OnCreateListListener onListCreateListener;

	public
	ListMnu(Activity context, ToolbarMenu tb, String name, int iconId, OnCreateListListener onListCreateListener_,
			OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		super(name, iconId, null, onMenuItemCreatedListener);
		this.tb = tb;
		this.onListCreateListener = onListCreateListener_;
	}

	@Override
	public void onAddedToSubMenu(final Context context, final int topMenuItemId_, Menu topMenu)
	{
		super.onAddedToSubMenu(context, topMenuItemId_, topMenu);

		if (onListCreateListener != null) {
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
                    final ListPopupWindow listPopupWindow = new ListPopupWindow(context);
                    listPopupWindow.getListView().setDividerHeight(0);
					// A new popup is built on every tap, so the listener is asked for a fresh
					// adapter each time and receives that popup.
					listPopupWindow.getListView().setAdapter(onListCreateListener.getAdapter(listPopupWindow));

					// The anchor is looked up by id in the toolbar, so the id 0 cannot work here.
					if (topMenuItemId_ == 0)
						throw new IllegalArgumentException("topMenuItemId_=" + topMenuItemId_);

					// get the view of the top menu item to anchor the popup to
					View topView = tb.findViewById(topMenuItemId_);
					if (topView == null)
						throw new IllegalArgumentException("topView=" + topView);

                    listPopupWindow.showAsDropDown(topView);

					// Returning false leaves the click unconsumed under Android's menu click
					// contract.
					return false;
				}
			});
		}
	}
}
