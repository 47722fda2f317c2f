/*
 * Binds LanguageItem rows for a spinner, filling the title and subtitle in both the closed view
 * and the drop-down.
 */
package com.solvelin.appsupport.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;

import java.util.ArrayList;

/**
 * Spinner adapter of languages or regions: each row shows the item's title and subtitle.
 */
public class LocalesAdapter extends ArrayAdapter<LanguageItem> {

	public LocalesAdapter(BaseActivity activity, ArrayList<LanguageItem> items) {
		// Passing R.id.title lets ArrayAdapter inflate the row and write the item's toString into
		// that view; bind then overwrites it with the item's title.
		super(activity, R.layout.language_spinner_item, R.id.title, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, super.getDropDownView(position, convertView, parent));
	}

	/**
	 * Both views share this method, so they show the same two texts. The row layout must contain
	 * both R.id.title and R.id.subtitle.
	 */
	private View bind(int position, View row) {
		LanguageItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.title);
		((TextView) row.findViewById(R.id.subtitle)).setText(item.subtitle);
		return row;
	}
}
