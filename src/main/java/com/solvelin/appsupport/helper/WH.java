/*
 * Builds an action-bar SearchView for a menu item and keeps its query in an optional
 * SearchViewState. It reports submitted searches and open/close events to listeners and restores a
 * stored query when the view is built. It also shows tooltips, either as a toast positioned near a
 * view or on long press from a layout attribute.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

public class WH
{
	public interface OnToggleVisibilityListener
	{
		void onToggleVisibility(Boolean visible);
	}

	public interface OnSearchListener
	{
		void onSearch(String query, Boolean submitted);
	}

	public interface SearchViewState
	{
		String getSearchViewQuery();
		void setSearchViewQuery(String query);
	}

	/**
	 * Requires activity.menu to be filled already, since the item is looked up there by id.
	 */
	public static SearchView initSearchView(
			final BaseActivity activity,
			final SearchViewState state,
			int resourceIdMenuSearch,
			final OnSearchListener onSearchListener,
			final OnToggleVisibilityListener onToggleVisibilityListener)
	{
		MenuItem searchMenuItem = activity.menu.findItem(resourceIdMenuSearch);
		SearchView result = initSearchView(activity, state, searchMenuItem, onSearchListener, onToggleVisibilityListener);
		return result;
	}

	/**
	 * Passes a null toggle listener, so open/close visibility callbacks are skipped.
	 */
	public static SearchView initSearchView(
			final BaseActivity activity,
			final SearchViewState state,
			int resourceIdMenuSearch,
			final OnSearchListener onSearchListenerShouldBe)
	{
		return initSearchView(activity, state, resourceIdMenuSearch, onSearchListenerShouldBe, null);
	}

	/**
	 * @param state                     optional
	 */
	public static SearchView initSearchView(
			final BaseActivity activity,
			final SearchViewState state,
			final MenuItem searchMenuItem,
			final OnSearchListener onSearchListenerShouldBe)
	{
		return initSearchView(activity, state, searchMenuItem, onSearchListenerShouldBe, null);
	}

	/**
	 * @param state                                 optional
	 */
	public static SearchView initSearchView(
			final BaseActivity activity,
			final SearchViewState state,
			final MenuItem searchMenuItem,
			final OnSearchListener onSearchListenerShouldBe,
			final OnToggleVisibilityListener onToggleVisibilityListenerShouldBe)
	{
		// The stored query is read once here and captured by the listeners below. Reopening the
		// view therefore restores this value, not later submissions. onSearchListenerShouldBe must
		// be non-null, since it is called without a check.
		final String searchViewQueryStored = state != null ? state.getSearchViewQuery() : null;

		final SearchView result = new SearchView(activity.getActionbarContext());
		result.setMaxWidth(DIM.pxFromDp(activity, 220f));
		// Starts expanded when a query was stored and collapsed otherwise.
		result.setIconified(searchViewQueryStored == null);
		MenuItemCompat.setActionView(searchMenuItem, result);

		_setSearchViewQuery(activity, state, searchViewQueryStored);
		_getSearchViewTextView(result).setText(searchViewQueryStored != null ? searchViewQueryStored : "");

		result.setOnSearchClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				_setSearchViewQuery(activity, state, searchViewQueryStored);
				if (onToggleVisibilityListenerShouldBe != null)
					onToggleVisibilityListenerShouldBe.onToggleVisibility(true);
			}
		});

		result.setOnCloseListener(new SearchView.OnCloseListener()
		{
			public boolean onClose()
			{
				// Closing clears the state, reports hidden, then calls onSearch(null, false) so
				// the caller can drop its filter. Returning false lets SearchView run its default
				// close handling.
				_setSearchViewQuery(activity, state, null);
				if (onToggleVisibilityListenerShouldBe != null)
					onToggleVisibilityListenerShouldBe.onToggleVisibility(false);
				onSearchListenerShouldBe.onSearch(null, false);
				return false;
			}
		});

		result.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			public boolean onQueryTextChange(String newText)
			{
				// Typing alone never triggers a search; only a submit reaches the listener.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				if (activity != null)
					activity.closeDrawer();
				if (state != null)
					state.setSearchViewQuery(query);
				onSearchListenerShouldBe.onSearch(query, true);
				// Returning false lets SearchView run its default submit action after the listener
				// has run.
				return false;
			}
		});

		// A stored query is replayed once with submitted=false, so the caller can reapply it on
		// rebuild.
		if (searchViewQueryStored != null)
			onSearchListenerShouldBe.onSearch(searchViewQueryStored, false);

		return result;
	}

	protected static void _setSearchViewQuery(
			BaseActivity activity,
			SearchViewState state,
			String searchViewQueryStored)
	{
		// Does nothing without state. It closes the drawer only when the state goes from no query
		// to a query.
		if (state != null) {
			if (activity != null && state.getSearchViewQuery() == null && searchViewQueryStored != null)
				activity.closeDrawer();
			state.setSearchViewQuery(searchViewQueryStored);
		}
	}

	/**
	 * Workaround to reach the search view's text view through its child layout positions.
	 */
	public static AutoCompleteTextView _getSearchViewTextView(SearchView searchView)
	{
		try {
			int searchBarPlateContainerId = 2;
			int searchBarPlateId = 1;
			int searchViewTextId = 0;

			// Path: child 0 of the SearchView, then its child 2, then child 1, then child 0. A
			// missing child or a wrong type ends in the catch and returns null.
			LinearLayout searchBarLinearLayout = (LinearLayout) searchView.getChildAt(0);
			LinearLayout searchFrameLinearLayout = (LinearLayout) searchBarLinearLayout.getChildAt(searchBarPlateContainerId);
			LinearLayout searchBarPlateLinearLayout = (LinearLayout) searchFrameLinearLayout.getChildAt(searchBarPlateId);
			AutoCompleteTextView result = (AutoCompleteTextView) searchBarPlateLinearLayout.getChildAt(searchViewTextId);
			return result;
		} catch (Throwable ignored) {
			return null;
		}
	}

	public static void _openSearchViewWithQuery(Activity activity, SearchView searchView, String query)
	{
		searchView.setIconified(false); // opens searchview

		// false sets the text without submitting it.
		searchView.setQuery(query, false);

		// query text workaround
		EditText searchT = (EditText) searchView.findViewById(R.id.search_src_text);
		// Moves the cursor to the start so the beginning of a long query is visible, then hides
		// the keyboard.
		searchT.setSelection(0);
		KB.hideKeyboard(activity, searchView);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Show the tip below/above the view as toast
	 */
	public static void showTip(View view, CharSequence tip)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);

		// Both offsets are relative to the visible window frame, which is what toast gravity
		// offsets are measured from.
		int statusBarOffset = location[0] - rect.left;
		int aboutActionBarOffset = location[1] - rect.top;

		// sp values scale with density and font scale; for example, at a factor of 2, 45 sp is 90
		// px and 30 sp is 60 px.
		int showBelowtipOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 45, view.getResources().getDisplayMetrics());
		int xOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 30, view.getResources().getDisplayMetrics());
		Toast toast = Toast.makeText(view.getContext(), tip, Toast.LENGTH_SHORT);

		// With the view top 200 px into the frame and a 90 px offset, the toast goes at y=110,
		// above the view. At 60 px, 60-90 is negative, so it goes at 60 plus the view height,
		// below it.
		if (aboutActionBarOffset - showBelowtipOffset >= 0)
			toast.setGravity(Gravity.TOP | Gravity.START, statusBarOffset + xOffset, aboutActionBarOffset - showBelowtipOffset);
		else
			toast.setGravity(Gravity.TOP | Gravity.START, statusBarOffset + xOffset, aboutActionBarOffset + view.getHeight());
		try {
			toast.show();
		} catch (Throwable t) {

			t.printStackTrace();
			A.sendNonFatalException(t);

			// If showing the toast fails, the same text falls back to AH.msg.
			AH.msg(view.getContext(), tip.toString());
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static void applyToolTipListener(View view, final CharSequence tip)
	{
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				AH.showMessage(view, tip.toString());
				// Returning true consumes the long press, so no other long-click handling runs.
				return true;
			}
		});
	}

	/**
	 * For layout view only: set tool tip listener if the view has the tip attribute set
	 * Add this to your view:
	 * {@code
	 * <Button
	 * ns2:tip = '...'
	 * ... />
	 * }
	 * In your activity:
	 * {@code
	 * WH.setToolTipListener(findViewById(R.id.pause_playback), attrs);
	 * }
	 */
	public static void setToolTipListener(View view, AttributeSet attrs)
	{
		// A null view or null attrs does nothing. The TypedArray is recycled after the tip is
		// read, whether or not a listener was set.
		if (view != null && attrs != null) {
			Context context = view.getContext();
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WidgetExt);
			final String tip = a.getString(R.styleable.WidgetExt_tip);
			if (!Str.isEmpty(tip))
				applyToolTipListener(view, tip);
			a.recycle();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static void setBackground(View view, Drawable background)
	{
			view.setBackground(background);
	}
}
