/*
 * Shows ThumbItems by name in a spinner, using the platform's simple spinner layouts for the
 * closed view and the drop-down, with an optional start icon.
 */
package com.solvelin.appsupport.adapter.tab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.adapter.item.ThumbItem;

import java.util.List;

/**
 * Adapter of named items with an optional icon, for spinners and drop-downs.
 */
public class ItemSpinnerAdapter<T extends ThumbItem> extends BaseAdapter {

	protected Context context;
	protected List<? extends T> items;
	protected boolean hasIcons;

	public ItemSpinnerAdapter(Context context, List<? extends T> items, boolean hasIcons) {
		this.context = context;
		this.items = items;
		this.hasIcons = hasIcons;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever items are added or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bindView(int position, View convertView, ViewGroup parent, int layoutId) {
		// A recycled convertView is reused as it is; otherwise layoutId is inflated. The cast
		// relies on the root of both platform layouts being a TextView.
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false));
		T item = getItem(position);
		view.setText(item.name);
		// An iconResId of 0 or less means no icon. The drawable is cleared in that case so a
		// recycled view never keeps an earlier item's icon.
		if (hasIcons && item.iconResId > 0)
			view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconResId, 0, 0, 0);
		else
			view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		return view;
	}
}
