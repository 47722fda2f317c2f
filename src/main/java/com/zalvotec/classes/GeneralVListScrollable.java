/*
 * A scrolling ListView with the same subclass hooks as the non-scrolling list. The inner adapter
 * serves items and binds recycled rows through onCreateItemView and onUpdateView. refresh notifies
 * the adapter and, while the list is empty, shows the empty label in the list's parent and hides
 * the list. Clicks pass the item at the clicked position to the GeneralListener.
 */
package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

public abstract class GeneralVListScrollable<T, U> extends ListView implements GeneralList<T, U, T>
{
	public List<T> items = null;
	protected Context context;
	protected GeneralAdapter adapter = null;
	int listItemResource = 0;
	TextView emptyLabel = null;
	String emptyNotification = "Nothing here";
	
	protected GeneralListener<T> itemEventListener = null;
	
	public GeneralVListScrollable(Context context)
	{
		super(context);
		init(context, null, 0);
	}
	
	public GeneralVListScrollable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public GeneralVListScrollable(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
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
			@SuppressWarnings("unchecked")
			U holder = convertView != null ? (U) convertView.getTag() : null;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(listItemResource, null);
				holder = onCreateItemView(convertView);
				convertView.setTag(holder);
			}
			// Triggers are attached each time a row is bound, using its current position.
			if (itemEventListener != null)
				GeneralVListScrollable.this.onCreateSelectionListenerTriggers(holder, position);

			GeneralVListScrollable.this.onUpdateView(holder, getItem(position), position);

			return convertView;
		}
	}

	private void init(Context ctx, AttributeSet attrs, int defStyle)
	{
		if (ctx == null)
			throw new IllegalArgumentException("Context can not be null!");

		context = ctx;
		items = new ArrayList<T>();
		// The adapter is set before the row layout is known. This works because getView reads
		// listItemResource only when it inflates.
		this.setAdapter(adapter = new GeneralAdapter());
		
		listItemResource = onCreateItemResourceId();
		
		emptyNotification = onCreateEmptyNotification();
		if (emptyNotification != null)
		{
			emptyLabel = new TextView(ctx);
			emptyLabel.setText(emptyNotification);
		}
	}

	/**
	 * The label goes into the list's parent, not into the list. For example, with 0 items once
	 * attached, the label is added and the list is GONE. After items arrive and refresh runs, the
	 * label is removed and the list is VISIBLE again.
	 */
	private void updateEmptyLabelVisibility() {
		if (emptyLabel != null && size() > 0 && emptyLabel.getParent() != null)
		{
			((ViewGroup) getParent()).removeView(emptyLabel);
			setVisibility(View.VISIBLE);
		}
	
		// Needs the list to have a parent, so before attachment the check waits for
		// onAttachedToWindow.
		if (emptyLabel != null && size() == 0 && emptyLabel.getParent() == null && getParent() != null)
		{
			((ViewGroup) getParent()).addView(emptyLabel);
			setVisibility(View.GONE);
		}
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
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Re-checked on attachment because the label can't be added to the parent before this
		// point.
		updateEmptyLabelVisibility();
	}
	
	public String onCreateEmptyNotification()
	{
		return null;
	}
	
	public abstract int onCreateItemResourceId();
	
	public abstract U onCreateItemView(View view);
	
	public void onCreateSelectionListenerTriggers(U view, int idx) {}
	
	public abstract void onUpdateView(U view, T item, int idx);
	
	protected void refresh()
	{
		// add, remove and clear don't notify the adapter, so rows change only after refresh, which
		// also runs through setItems.
		adapter.notifyDataSetChanged();
		updateEmptyLabelVisibility();
	}
	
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
		refresh();
	}

	public void setOnItemClickListener(GeneralListener<T> listener)
	{
		itemEventListener = listener;
		// Re-attaches triggers to the rows now on screen. Child i maps to adapter position
		// getFirstVisiblePosition() + i, so with the first visible row at 10, child 2 is position
		// 12.
		for (int i = 0; i < getChildCount(); i++)
			onCreateSelectionListenerTriggers((U) getChildAt(i).getTag(), getFirstVisiblePosition() + i);
		
		super.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id)
			{
				D.i("original");
				// The position reported by the ListView indexes items directly.
				itemEventListener.onEvent(items.get(idx));
			}
		});
	}
	
	public int size()
	{
		// Handles a null items list, unlike add, remove and get, which use it directly.
		return items != null ? items.size() : 0;
	}
	
}
