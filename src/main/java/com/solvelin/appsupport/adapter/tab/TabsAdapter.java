package com.solvelin.appsupport.adapter.tab;

import com.solvelin.appsupport.components.TabsView;

/**
 * Shows the items of a TabsView as tabs somewhere on the screen.
 */
public abstract class TabsAdapter<T> {

	protected TabsView<T> tabs;
	protected boolean tabsHaveIcons;

	public TabsAdapter(TabsView<T> tabs, boolean tabsHaveIcons) {
		this.tabs = tabs;
		this.tabsHaveIcons = tabsHaveIcons;
	}

	/** Starts showing the tabs (once the screen is ready) */
	public void activateTabs() {
		notifyDataSetChanged();
	}

	/** Shows the items as they are now */
	public abstract void notifyDataSetChanged();
}
