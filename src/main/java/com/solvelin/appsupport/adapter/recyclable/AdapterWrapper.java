/*
 * Gives list code one interface over either a classic BaseAdapter or a RecyclableBaseAdapter,
 * forwarding count, item lookup and change notification to whichever one it holds. Each
 * constructor rejects null with an Error, so exactly one field is set, and every method tests
 * baseAdapter first.
 */
package com.solvelin.appsupport.adapter.recyclable;

import android.widget.BaseAdapter;

import androidx.recyclerview.widget.RecyclerView;

public class AdapterWrapper {
		BaseAdapter baseAdapter;
		RecyclableBaseAdapter<?, ?> recyclerAdapter;
		
		public AdapterWrapper(BaseAdapter baseAdapter) {
			if(baseAdapter == null) throw new Error("Invalid baseAdapter=" + baseAdapter);
			this.baseAdapter = baseAdapter;
		}
		
		@SuppressWarnings("rawtypes")
		public AdapterWrapper(RecyclableBaseAdapter<?, ?> recyclerAdapter) {
			if(recyclerAdapter == null) throw new Error("Invalid recyclerAdapter=" + recyclerAdapter);
			this.recyclerAdapter = recyclerAdapter;
		}
		
		public BaseAdapter getBaseAdapter() 									{
			return baseAdapter;
		}
		
		public RecyclerView.Adapter<?> getRecyclerAdapter() 					{
			return recyclerAdapter;
		}
		
		/**
		 * Returns the held adapter as a plain Object, for callers that handle both kinds.
		 */
		public Object getAdapter() 												{
			if(baseAdapter != null)   return baseAdapter;
			if(recyclerAdapter != null)   return recyclerAdapter;
			return null;
		}
		
		public int getCount() 													{
			if(baseAdapter != null)   return baseAdapter.getCount();
			if(recyclerAdapter != null)   return recyclerAdapter.getItemCount();
			return 0;
		}
		
		public Object getItem(int position) 									{
			if(baseAdapter != null)   return baseAdapter.getItem(position);
			if(recyclerAdapter != null)  return recyclerAdapter.getItem(position);
			return null;
		}
		
		/**
		 * Tells the wrapped adapter to redraw its rows after the data changes.
		 */
		public void notifyDataSetChanged() {
			if(baseAdapter != null)  baseAdapter.notifyDataSetChanged();
			else if(recyclerAdapter != null)   recyclerAdapter.notifyDataSetChanged();
		}
	}
