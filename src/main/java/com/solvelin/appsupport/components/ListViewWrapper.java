/*
 * Gives one interface over either an AbsListView or a RecyclerView, whichever the constructor
 * received, and the other field stays null. Adapter, choice-mode and item-click calls are
 * forwarded to the held view. For a RecyclerView, choice mode reads as CHOICE_MODE_NONE and
 * setting it does nothing.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelin.appsupport.components.helper.OnRecyclerItemTouchListener;

public class ListViewWrapper {

    protected AbsListView absListView;
    protected RecyclerView recyclerView;

    public ListViewWrapper(AbsListView absListView) {
        this.absListView = absListView;
    }

    public ListViewWrapper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * A RecyclerView has no choice mode, so CHOICE_MODE_NONE is reported for it.
     */
    public int getChoiceMode() {
        if (absListView != null) {
            if (absListView instanceof android.widget.ListView)
                return ((android.widget.ListView) absListView).getChoiceMode();
            else if (absListView instanceof GridView)
                return ((GridView) absListView).getChoiceMode();
            else
                return absListView.getChoiceMode();
        } else {
            return AbsListView.CHOICE_MODE_NONE;
        }
    }

    /**
     * Requires a wrapper built from an AbsListView.
     */
    public void setAdapter(ListAdapter adapter) {
        if (absListView instanceof android.widget.ListView)
            ((android.widget.ListView) absListView).setAdapter(adapter);
        else if (absListView instanceof GridView)
            ((GridView) absListView).setAdapter(adapter);
        else
            absListView.setAdapter(adapter);
    }

    /**
     * Requires a wrapper built from a RecyclerView.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Dispatches on the runtime type, checking ListAdapter first. A null or any other class throws
     * IllegalArgumentException naming the class or the null.
     */
    public void setAdapter(Object adapter) {
        if (adapter != null && adapter instanceof ListAdapter)
            setAdapter((ListAdapter) adapter);
        else if (adapter != null && adapter instanceof RecyclerView.Adapter)
            setAdapter((RecyclerView.Adapter<?>) adapter);
        else
            throw new IllegalArgumentException(adapter != null ? "unsupported adapter class: " + adapter.getClass() : "invalid adapter=" + adapter);
    }

    public void setChoiceMode(int mode) {
        if (absListView != null) {
            if (absListView instanceof android.widget.ListView)
                ((android.widget.ListView) absListView).setChoiceMode(mode);
            else if (absListView instanceof GridView)
                ((GridView) absListView).setChoiceMode(mode);
            else
                absListView.setChoiceMode(mode);
        }
    }

    /**
     * An AbsListView's listeners are replaced on each call, whereas a RecyclerView gets one more
     * OnRecyclerItemTouchListener per call, so repeated calls stack them.
     */
    public void setOnTouchListeners(Context context, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener) {
        if (absListView != null) {
            absListView.setOnItemClickListener(onItemClickListener);
            absListView.setOnItemLongClickListener(onItemLongClickListener);
        } else if (recyclerView != null) {
            recyclerView.addOnItemTouchListener(new OnRecyclerItemTouchListener(context, onItemClickListener, onItemLongClickListener));
        }
    }

}
