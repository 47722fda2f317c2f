package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid form of GeneralVListScrollable: a GridView over items; subclasses supply the item
 * layout, holder and binding. The adapter is made (and set) by createAdapter, so one adapter can
 * serve the grid again after it is recreated.
 */
public abstract class GeneralVGridScrollable<T, U> extends GridView implements GeneralList<T, U, T>
{
	public List<T> items = null;
	protected Context context;
	int listItemResource = 0;

	protected GeneralListener<T> itemEventListener = null;

	public GeneralVGridScrollable(Context context)
	{
		super(context);
		init(context);
	}

	public GeneralVGridScrollable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public class GeneralAdapter extends BaseAdapter {
		public int getCount()
		{
			return items != null ? items.size() : 0;
		}

		public T getItem(int position)
		{
			if (position >= 0 && position < getCount())
				return items.get(position);
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled item view carries its holder in its tag.
			@SuppressWarnings("unchecked")
			U holder = convertView != null ? (U) convertView.getTag() : null;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(listItemResource, null);
				holder = onCreateItemView(convertView);
				convertView.setTag(holder);
				if (itemEventListener != null)
					GeneralVGridScrollable.this.onCreateSelectionListenerTriggers(holder, position);
			}

			GeneralVGridScrollable.this.onUpdateView(holder, getItem(position), position);

			return convertView;
		}
	}

	private void init(Context ctx)
	{
		if (ctx == null)
			throw new IllegalArgumentException("Context can not be null!");

		context = ctx;
		items = new ArrayList<T>();
		listItemResource = onCreateItemResourceId();
	}

	/** A new adapter over the items, set on the grid */
	public GeneralAdapter createAdapter()
	{
		GeneralAdapter adapter = new GeneralAdapter();
		setAdapter(adapter);
		return adapter;
	}

	public List<T> getItems()
	{
		return items;
	}

	public void add(int idx, T item)
	{
		items.add(idx, item);
	}

	public void add(T item)
	{
		items.add(item);
	}

	public void clear()
	{
		items.clear();
	}

	public T get(int idx)
	{
		if (idx < 0 || idx >= size())
			return null;
		return items.get(idx);
	}

	public String onCreateEmptyNotification()
	{
		return null;
	}

	public abstract int onCreateItemResourceId();

	public abstract U onCreateItemView(View view);

	public void onCreateSelectionListenerTriggers(U view, int idx) {}

	public abstract void onUpdateView(U view, T item, int idx);

	public void remove(int idx)
	{
		items.remove(idx);
	}

	public void remove(T item)
	{
		items.remove(item);
	}

	public void setItems(List<T> pitems)
	{
		items = pitems;
		if (getAdapter() instanceof BaseAdapter)
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public void setOnItemClickListener(GeneralListener<T> listener)
	{
		itemEventListener = listener;
		// item views made before the listener get their triggers now
		for (int i = 0; i < getChildCount(); i++)
			onCreateSelectionListenerTriggers((U) getChildAt(i).getTag(), getFirstVisiblePosition() + i);

		super.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id)
			{
				itemEventListener.onEvent(items.get(idx));
			}
		});
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}
}
