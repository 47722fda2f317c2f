package com.solvelin.appsupport.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;

/**
 * A content fragment that keeps several documents (tabs): the list tabs, the current one curTab,
 * and tabsAdapter, which shows them as tabs. Subclasses make the documents (getNewTab) and the
 * adapter (getNewTabAdapter).
 */
public abstract class TabbedBaseContentFragment<T extends BaseTabItem<?>, APP extends BaseApplication<?>, ACT extends ContentBaseActivity<?, ?, ?>> extends BaseContentFragment<APP, ACT> {

	public Context ct;
	public TabsView<T> tabs;
	protected TabsAdapter<T> tabsAdapter;
	protected T curTab;
	protected boolean tabsHaveIcons;
	public ActionBar actionBar;
	public ActionModeCompat actionModeCompat;
	/** The options menu, as inflateMenu gets to fill it */
	public Menu menu_2;
	public LinearLayout adHolder;
	/** Set while the fragment closes: no new work may start */
	public boolean exiting;
	/** True until the subclass has done its first-time initialisation */
	public boolean initialisedFirstTime = true;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		ct = context;
		actionModeCompat = new ActionModeCompat(activity);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		createView(inflater, container);
		return fragRootLayout;
	}

	/** Sets up the fragment's views once its layout is inflated (fragRootLayout) */
	protected void createView(LayoutInflater inflater, ViewGroup container) {
		actionBar = activity.getSupportActionBar();
		if (tabs == null)
			tabs = new TabsView<>(ct);
		if (tabsAdapter == null)
			tabsAdapter = getNewTabAdapter();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		menu_2 = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	/** A new document named name */
	protected abstract T getNewTab(TabbedBaseContentFragment<T, APP, ACT> a, String name);

	/** The adapter that shows the documents as tabs */
	protected abstract TabsAdapter<T> getNewTabAdapter();

	public String getNewTabName() {
		return getString(R.string.Untitled) + " " + (tabs.size() + 1);
	}

	/** Adds a new document and makes it the current one */
	public void addNewDocument() {
		T tab = getNewTab(this, getNewTabName());
		tabs.add(tab);
		selectDocument(tab);
	}

	public T getCurTab() {
		return curTab;
	}

	public boolean hasCurTab() {
		return curTab != null;
	}

	public void setCurTab(T tab) {
		curTab = tab;
	}

	/** Makes the document at index the current one; -1: none */
	public void setCurTabIndex(int index) {
		setCurTab(index == -1 ? null : tabs.get(index));
	}

	/** Makes doc the current document: only its view is shown */
	public void selectDocument(T doc) {
		setCurTab(doc);
		for (T tab : tabs)
			tab.setVisibility(tab == doc ? View.VISIBLE : View.GONE);
		if (tabsAdapter != null)
			tabsAdapter.notifyDataSetChanged();
	}

	/** Selects the document before the current one (the first if it was the first); none if there are none */
	protected void selectPreviousTab() {
		if (tabs.size() == 0) {
			setCurTabIndex(-1);
			return;
		}
		int index = curTab != null ? tabs.indexOf(curTab) - 1 : tabs.size() - 1;
		selectDocument(tabs.get(Math.max(index, 0)));
	}

	/** Brings the action bar in line with the fragment's state (its tabs) */
	protected void updateActionBar() {
		if (tabsAdapter != null)
			tabsAdapter.notifyDataSetChanged();
	}

	/** Lets view be dragged; nothing by default */
	protected void registerForDrag(View view) {
	}
}
