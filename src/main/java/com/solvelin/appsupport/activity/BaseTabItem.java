package com.solvelin.appsupport.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A document of a TabbedBaseContentFragment, shown as one of its tabs: its name is the tab's text,
 * its view (createView) goes into the fragment's body.
 */
public abstract class BaseTabItem<F extends TabbedBaseContentFragment<?, ?, ?>> {

	public ContentBaseActivity<?, ?, ?> activity;
	public Context ct;
	public String name;
	/** The view createView made last */
	protected View view;

	public BaseTabItem(F frag, String name) {
		this.activity = frag.activity;
		this.ct = frag.ct != null ? frag.ct : frag.activity;
		this.name = name;
	}

	/** The view that shows this item */
	public abstract View createView();

	/**
	 * Makes the item's view anew and puts it into container, behind the views already there, shown
	 * or hidden.
	 */
	public void rebuildViews(ViewGroup container, boolean visible) {
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		view = createView();
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		container.addView(view, 0);
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setVisibility(int visibility) {
		if (view != null)
			view.setVisibility(visibility);
	}
}
