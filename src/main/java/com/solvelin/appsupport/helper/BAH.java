package com.solvelin.appsupport.helper;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;

/**
 * Activity layout helpers.
 */
public class BAH {

	/**
	 * Adds the tab strip of a tabbed activity: under the toolbar in the top container when the
	 * activity wants tabs on top (and has that container), else at the top of its content. It
	 * stays hidden until the adapter has tabs to show.
	 */
	public static TabLayout insertTabLayout(TabbedBaseActivity activity) {
		TabLayout tabLayout = new TabLayout(activity);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setVisibility(View.GONE);

		ViewGroup topContainer = activity.findViewById(R.id.top_container);
		ViewGroup parent = activity.tabsOnTop() && topContainer != null ? topContainer : activity.rootLayout;
		parent.addView(tabLayout, parent == topContainer ? parent.getChildCount() : 0,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return tabLayout;
	}
}
