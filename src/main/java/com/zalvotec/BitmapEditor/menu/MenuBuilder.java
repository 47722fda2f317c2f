package com.zalvotec.BitmapEditor.menu;

import android.view.Menu;

import com.solvelin.appsupport.activity.ContentBaseActivity;

/**
 * Root of the menu tree, with no label and no icon.
 */
public class MenuBuilder extends SubMnu
{
	public int maxItems;
	public ToolbarMenu toolbar;

	public MenuBuilder()
	{
		super(null, 0);
	}

	public MenuBuilder addToMenu(ContentBaseActivity                    activity
			, final Menu                                menu
			, ToolbarMenu toolbar_
	)
	{
		this.toolbar = toolbar_;
		// With no subitems, only the toolbar is stored.
		if(subitems==null)
			return this;

		for (ButnMnu r : subitems) {
			// Each top-level item uses its own menu item id as its anchor, and the same menu as both root
			// and top menu.
			r.addToSubMenu(activity, this, menu, r.menuItemId, menu);
			r.onAddedToSubMenu(activity, r.menuItemId, menu);
		}

		return this;
	}
	
	/**
	 * Skips hidden items and returns null when none is visible before pos.
	 */
	protected ButnMnu getLastVisibleItemBefore(int pos)
	{
		for (int i = pos - 1; i >= 0; i--) {
			ButnMnu r = subitems.get(i);
			if (r.isVisible)
				return r;
		}
		return null;
	}
	
	protected ButnMnu getNextVisibleItemAfter(int pos)
	{
		for (int i = pos + 1; i < subitems.size(); i++) {
			ButnMnu r = subitems.get(i);
			if (r.isVisible)
				return r;
		}
		return null;
	}

	
	/**
	 * Hides a separator when the nearest visible item before it is a separator, or when the nearest
	 * visible item after it is a separator or there is none.
	 */
	public void updateAfterItemsToggledVisibility()
	{
		// correct separator visibility
		int count = subitems.size();
		for (int i = 0; i < count; i++) {
			ButnMnu it = subitems.get(i);
			if (it instanceof SepMnu) {
				boolean isVisible = true;
				ButnMnu prevItem = getLastVisibleItemBefore(i);
				ButnMnu nextItem = getNextVisibleItemAfter(i);
				if (prevItem instanceof SepMnu)
					isVisible = false;
				if (nextItem == null || nextItem instanceof SepMnu)
					isVisible = false;
				it.setVisible(isVisible);
			}
		}
	}
}
