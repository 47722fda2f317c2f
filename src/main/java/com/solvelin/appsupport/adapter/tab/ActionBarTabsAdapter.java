package com.solvelin.appsupport.adapter.tab;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.tabs.TabLayout;
import com.solvelin.appsupport.activity.BaseTabItem;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.runnables.Action1;

/**
 * Shows the items of a TabsView as the tabs of the activity's tab layout, by their names, with the
 * content fragment's current item selected. With fewer than two items the tab layout is hidden and
 * the only item's name (or none) becomes the action bar's title.
 */
public class ActionBarTabsAdapter<T extends BaseTabItem<?>> extends TabsAdapter<T> {

	protected TabbedContentBaseActivity<?, ?, ?> activity;
	protected ActionBar actionBar;
	protected Action1<Integer> onTabSelected, onTabReselected;
	/** true while the tabs are being rebuilt: the tab layout's selection events are not the user's */
	protected boolean ignoreTabEvents;
	protected boolean listening;

	public ActionBarTabsAdapter(TabsView<T> tabs, boolean tabsHaveIcons, TabbedContentBaseActivity<?, ?, ?> activity, ActionBar actionBar,
			Action1<Integer> onTabSelected, Action1<Integer> onTabReselected) {
		super(tabs, tabsHaveIcons);
		this.activity = activity;
		this.actionBar = actionBar;
		this.onTabSelected = onTabSelected;
		this.onTabReselected = onTabReselected;
	}

	@Override
	public void activateTabs() {
		if (!listening && activity.tabLayout != null) {
			listening = true;
			activity.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					if (!ignoreTabEvents && onTabSelected != null)
						onTabSelected.call(tab.getPosition());
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					if (!ignoreTabEvents && onTabReselected != null)
						onTabReselected.call(tab.getPosition());
				}
			});
		}
		super.activateTabs();
	}

	@Override
	public void notifyDataSetChanged() {
		TabLayout tabLayout = activity.tabLayout;
		if (tabLayout == null)
			return;
		int cur = -1;
		if (activity.frag instanceof TabbedBaseContentFragment) {
			Object curTab = ((TabbedBaseContentFragment<?, ?, ?>) activity.frag).getCurTab();
			for (int i = 0; i < tabs.size(); i++)
				if (tabs.get(i) == curTab)
					cur = i;
		}
		ignoreTabEvents = true;
		try {
			tabLayout.removeAllTabs();
			for (int i = 0; i < tabs.size(); i++)
				tabLayout.addTab(tabLayout.newTab().setText(tabs.get(i).name), i == cur);
		} finally {
			ignoreTabEvents = false;
		}
		tabLayout.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
		if (tabs.size() < 2)
			setStandardTitle(tabs.size() == 1 ? tabs.get(0).name : null);
	}

	/** Shows name as the title while there are no tabs to show */
	protected void setStandardTitle(String name) {
		if (actionBar != null)
			actionBar.setTitle(name);
	}
}
