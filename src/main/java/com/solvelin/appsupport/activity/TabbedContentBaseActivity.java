/*
 * Adds a scrollable TabLayout while the activity sets up its tab layout. The layout starts hidden;
 * ActionBarTabsAdapter fills it and shows it only when there is more than one document.
 */
package com.solvelin.appsupport.activity;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * A ContentBaseActivity whose content fragment keeps several documents: their tabs are shown in
 * tabLayout, under the toolbar (ActionBarTabsAdapter fills it).
 */
public abstract class TabbedContentBaseActivity<APP extends BaseApplication<?>, F extends BaseContentFragment<?, ?>, AS extends BaseActivityState> extends ContentBaseActivity<APP, F, AS> {

	public TabLayout tabLayout;

	@Override
	protected void initTabLayout() {
		super.initTabLayout();
		tabLayout = new TabLayout(this);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setVisibility(View.GONE);
		ViewGroup topContainer = findViewById(R.id.top_container);
		ViewGroup parent = topContainer != null ? topContainer : rootLayout;
		// With a top_container, the strip goes after the views already in it. Without one, it
		// becomes the first child of rootLayout, so it sits above the content.
		parent.addView(tabLayout, parent == topContainer ? parent.getChildCount() : 0,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
