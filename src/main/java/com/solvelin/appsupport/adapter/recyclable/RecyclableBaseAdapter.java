package com.solvelin.appsupport.adapter.recyclable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose items can be read by position, like a list adapter's.
 */
public abstract class RecyclableBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	public abstract T getItem(int position);

}
