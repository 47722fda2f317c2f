/*
 * Tracks selected items in a HashMap used as a set, keyed by the items themselves, so selection
 * follows items rather than positions and equal items share one state. clear and remove keep the
 * selection in step with the list, and every selection change notifies the adapter to redraw.
 */
package com.zalvotec.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SelectableArrayListAdapter<T> extends ArrayAdapter<T> {
	
	public HashMap<T, Void> selections = new HashMap<>();

	public SelectableArrayListAdapter(Context context, int resource) {
		super(context, resource);
	}

	public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	/** Be sure to call super if overriding */
	@Override
	public void clear() {
		// The selection is reset before the items go, so no selected item outlives the list.
		selections = new HashMap<>();
		super.clear();
	}
	
	/**
	 * Looks up the item at position, so selecting one of several equal items selects them all.
	 */
	public void setSelected(int position, boolean selected) {
		if (selected)
			selections.put(getItem(position), null);
		else
			selections.remove(getItem(position));
		notifyDataSetChanged();
	}
	
	public List<T> getSelectedItems() {
		// Returns a copy in hash order, not list order.
		return new ArrayList<>(selections.keySet());
	}
	
	public int getSelectedItemsCount() {
		return selections.size();
	}
	
	public boolean isSelected(int position) {
		return selections.containsKey(getItem(position));
	}
	
	public void removeSelection() {
		selections = new HashMap<>();
		notifyDataSetChanged();
	}
	
	/** Remove selection for the given item too */
	@Override
	public void remove(T object) {
		selections.remove(object);
		super.remove(object);
	}
	
}
