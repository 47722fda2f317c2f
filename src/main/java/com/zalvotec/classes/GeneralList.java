package com.zalvotec.classes;

import android.view.View;

import java.util.List;

/**
 * A list view over items of class T, one item view per item, whose views carry a tag of class U;
 * clicks reach a GeneralListener of L. Subclasses supply the item layout, the tag and the binding.
 */
public interface GeneralList<T, U, L>
{
	void add(int idx, T item);

	void add(T item);

	void clear();

	T get(int idx);

	void remove(int idx);

	void remove(T item);

	void setItems(List<T> pitems);

	int size();

	void setOnItemClickListener(GeneralListener<L> listener);

	String onCreateEmptyNotification();

	int onCreateItemResourceId();

	U onCreateItemView(View view);

	void onCreateSelectionListenerTriggers(U view, int idx);

	void onUpdateView(U view, T item, int idx);
}
