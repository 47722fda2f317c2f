/*
 * Serves RecyclerView items built lazily from cursor rows. getItem converts a row once through
 * getNewItem and caches the result by position. setItems swaps the cursor, drops the cache and
 * refreshes the view.
 */
package com.solvelin.appsupport.adapter.recyclable;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclableCursorAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclableBaseAdapter<T, VH> {
    protected Cursor cursor;
    protected LongSparseArray<T> items = new LongSparseArray<>();

    @Override public T getItem(int position) 							{
        if(cursor != null) {
            T item = items.get(position);
            if(item == null) {
                // The cursor is moved only on a cache miss, right before getNewItem reads the
                // current row.
                cursor.moveToPosition(position);
                item = getNewItem(cursor);
                items.put(position, item);
            }
            return item;
        } else return null;
    }

    @Override public int getItemCount() {
        if(cursor != null)	return cursor.getCount();
        else return 0;
    }

    public abstract T getNewItem(Cursor cursorItem);

    public void setItems(Cursor cursor) {
        this.cursor = cursor;
        // Without clearing, positions cached from the old cursor would return stale items.
        items.clear();
        notifyDataSetChanged();
    }
}
