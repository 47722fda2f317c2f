/*
 * Keeps a list's multi-selection in a SparseBooleanArray keyed by adapter position and copies each
 * change onto the Item.selected flag of the adapter item, so every item must be an Item.
 * ActionModeCompat toggles positions through setChecked and reads countSelected and
 * getFirstSelected to title the mode. deselect and closeListActionModeAndDeselect clear both the
 * array and the item flags. Static helpers set an adapter or a choice mode on a GridView, a
 * ListView or a ListViewWrapper.
 */
package com.solvelin.appsupport.components.actionbar;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;

import java.util.ArrayList;

public abstract class ListActionModeListener extends ActionModeListener {

    /**
     * Holds only checked positions, since unchecking deletes the key; a missing key reads as
     * false.
     */
    SparseBooleanArray checkedSBArray = new SparseBooleanArray();
    /**
     * When true, deselect unchecks every position, which also resets Item.selected on items whose
     * position is not in the array.
     */
    private boolean forceDeselectAll = false;
    protected AdapterWrapper adapter;
    @Deprecated
    protected AbsListView listView;

    @Deprecated
    public ListActionModeListener(ActionModeCompat actionModeCompat, AbsListView listView, ArrayAdapter<?> adapter) {
        this(actionModeCompat, "unnamed list", listView, new AdapterWrapper(adapter));

    }

    @Deprecated
    public ListActionModeListener(ActionModeCompat actionModeCompat, String listName, AbsListView listView, BaseAdapter adapter) {
        this(actionModeCompat, listName, listView, new AdapterWrapper(adapter));

    }

    @Deprecated
    public ListActionModeListener(ActionModeCompat actionModeCompat, String listName, AbsListView listView, BaseAdapter adapter, boolean forceDeselectAll) {
        this(actionModeCompat, listName, listView, new AdapterWrapper(adapter), forceDeselectAll);
    }

    @Deprecated
    public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AbsListView listView, AdapterWrapper adapter) {
        this(actionModeCompat, name, listView, adapter, false);
    }

    @Deprecated
    public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AbsListView listView, AdapterWrapper adapter, boolean forceDeselectAll) {
        super(actionModeCompat, name);

        if (actionModeCompat == null)
            throw (new Error("actionModeCompat=" + actionModeCompat));
        if (adapter == null)
            throw (new Error("adapter=" + adapter));

        this.listView = listView;
        this.adapter = adapter;
        this.forceDeselectAll = forceDeselectAll;
    }

    /**
     * These constructors leave listView null, so the deprecated prepareListViewForMultiSelect
     * overload that wraps listView needs one of the deprecated constructors.
     */
    public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AdapterWrapper adapter) {
        this(actionModeCompat, name, adapter, false);
    }

    public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AdapterWrapper adapter, boolean forceDeselectAll) {
        this(actionModeCompat, name, null, adapter, forceDeselectAll);
    }

    // -------------------------------------------------------------------------------------

    public static void setAdapter(Object wrapper, AdapterWrapper adapter) {
        // Bare GridView and ListView get the BaseAdapter, and a ListViewWrapper gets the wrapped
        // adapter. Any other type throws, and a null wrapper throws NullPointerException from
        // getClass().
        if (wrapper instanceof GridView) {
            ((GridView) wrapper).setAdapter(adapter.getBaseAdapter());
        } else if (wrapper instanceof ListView) {
            ((ListView) wrapper).setAdapter(adapter.getBaseAdapter());
        } else if (wrapper instanceof ListViewWrapper) {
            ((ListViewWrapper) wrapper).setAdapter(adapter.getAdapter());
        } else {
            throw new IllegalArgumentException("unsupported class: " + wrapper.getClass());
        }
    }

    /**
     * Checkable views get the checked state; other views use the activated state instead.
     */
    public static void setChecked(View child, boolean isChecked) {
        if (child == null) throw new Error("child=" + child);
        if (child instanceof Checkable)
            ((Checkable) child).setChecked(isChecked);
        else
            child.setActivated(isChecked);
    }

    public static void setChoiceMode(Object wrapper, int choiceMode) {
        if (wrapper instanceof GridView) {
            ((GridView) wrapper).setChoiceMode(choiceMode);
        } else if (wrapper instanceof ListView) {
            ((ListView) wrapper).setChoiceMode(choiceMode);
        } else if (wrapper instanceof ListViewWrapper) {
            ((ListViewWrapper) wrapper).setChoiceMode(choiceMode);
        } else {
            throw new IllegalArgumentException("unsupported class: " + wrapper.getClass());
        }
    }

    @Deprecated
    public void closeListActionMode() {
        closeListActionModeAndDeselect();
    }

    // call this to finish actionMode and also deselect and refresh listview checks so highlighted selection will disappear
    public void closeListActionModeAndDeselect() {
        // Closes the current mode first, which may reopen one from statesHistory, then clears this
        // list even when it was not the current mode.
        actionModeCompat.closeActionMode(null);
        deselect();
    }

    /**
     * Only positions below the adapter count are counted, so keys past the end do not add to the
     * total.
     */
    protected int countSelected() {
        int result = 0;
        for (int i = 0; i < getCount(); i++)
            if (checkedSBArray.get(i)) {
                result++;
            }
        return result;
    }

    /**
     * Unchecks through setChecked so each Item.selected is reset, then clears any keys past the
     * adapter count and refreshes the list.
     */
    protected void deselect() {
        for (int i = 0; i < getCount(); i++) {
            if (forceDeselectAll || checkedSBArray.get(i)) {
                setChecked(i, false);
            }
        }
        checkedSBArray.clear();
        adapter.notifyDataSetChanged();
    }

    protected int getCount() {
        return adapter.getCount();
    }

    protected Object getFirstSelected() {
        for (int i = 0; i < getCount(); i++) {
            if (checkedSBArray.get(i))
                return getItem(i);
        }
        return null;
    }

    protected Object getItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Walks the array's keys rather than every position; the cast to T is unchecked, so itemClass
     * only fixes the type parameter.
     */
    public <T> ArrayList<T> getSelectedItems(Class<T> itemClass) {
        ArrayList<T> result = new ArrayList<T>();
        for (int i = 0; i < checkedSBArray.size(); i++) {
            int position = checkedSBArray.keyAt(i);
            if (isChecked(position))
                result.add((T) getItem(position));
        }
        return result;
    }

    public boolean isChecked(int position) {
        return checkedSBArray.get(position);
    }

    public void processItemLongClick(int position) {
        actionModeCompat.processItemLongClick(this, adapter, position);
    }

    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            setChecked(i, true);
        }
        adapter.notifyDataSetChanged();
        int selectedCount = countSelected();
        // Five items give "5 selected", exactly one gives that item's text, and an empty adapter
        // gives "0 selected"; actionMode must be open here.
        actionMode.setTitle(selectedCount != 1 ? (selectedCount + " selected") : getFirstSelected().toString());
    }

    public void setChecked(int position, boolean isChecked) {
        if (isChecked) {
            checkedSBArray.put(position, true);
        } else {
            checkedSBArray.delete(position);
        }

        if (position >= getCount())
            throw new Error("Invalid position=" + position + ", count=" + getCount());
        // Throws ClassCastException for adapter items that are not Item; the range check above
        // keeps getItem from being asked for a position past the end.
        Item item = (Item) getItem(position);
        item.selected = isChecked;
    }
}
