/*
 * A non-scrolling vertical LinearLayout with one inflated child view per item. Subclasses supply
 * the row layout, build a tag object for each row and bind an item to it. add, remove and clear
 * change only the items list. refresh brings the views in line by index: it creates missing rows,
 * binds each item, drops surplus rows from the end and toggles the empty label. The underscore
 * methods are the hooks GeneralHListWrapNoScroll overrides to place rows in wrapped lines.
 */
package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// T = item class
// U = class of the tag object created for each item view
// L = class passed to the setOnItemClickListener handler
public abstract class GeneralVListNoScroll<T, U, L> extends LinearLayout implements GeneralList<T, U, L>
{
  public List<T> items = null;
  protected Context context;
  int listItemResource = 0;
  TextView emptyLabel = null;
  String emptyNotification = "Nothing here";

  protected GeneralListener<L> itemEventListener;

  public GeneralVListNoScroll(Context ctx)
  {
    super(ctx);
    init(ctx, null, 0);
  }

  public GeneralVListNoScroll(Context ctx, AttributeSet attrs)
  {
    super(ctx, attrs);
    init(ctx, attrs, 0);
  }

  /**
   * Called from refresh with increasing indices, so a view is created only when idx equals the
   * current count, and it is appended in order.
   */
  private View getOrCreateView(int idx)
  {
    if (idx >= _getChildCount())
    {
      View view = LayoutInflater.from(context).inflate(listItemResource, null);

      // Get tag
      U tag = onCreateItemView(view);
      // Set tag for view
      view.setTag(tag);
      // Triggers are attached at creation only when a listener is already set.
      // setOnItemClickListener covers the rows created earlier.
      if (itemEventListener != null)
        onCreateSelectionListenerTriggers(tag, idx);

      _addView(view, idx);
    }
    return _getChildAt(idx);
  }

  private void init(Context ctx, AttributeSet attrs, int defStyle)
  {
    if (ctx == null)
      throw new IllegalArgumentException("Context can not be null!");

    context = ctx;
    items = new ArrayList<T>();

    // Vertical layout
    setOrientation(VERTICAL);

    // Runs from the constructor, before any subclass field initialisers, so overrides must not
    // rely on subclass fields.
    listItemResource = onCreateItemResourceId();

    emptyNotification = onCreateEmptyNotification();
    // The default returns null, which means no empty label is created.
    if (emptyNotification != null)
    {
      emptyLabel = new TextView(ctx);
      emptyLabel.setText(emptyNotification);
      addView(emptyLabel);
    }
  }

  protected void _addView(View view, int idx)
  {
    addView(view, idx);
  }

  protected View _getChildAt(int idx)
  {
    return getChildAt(idx);
  }

  protected int _getChildCount()
  {
    return getChildCount();
  }

  protected void _removeViewAt(int idx)
  {
    removeViewAt(idx);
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

  public int indexOf(T item)
  {
    return items.indexOf(item);
  }

  public int indexOfEqual(T item)
  {
    // Matches with equals on the stored items, so a null element throws.
    for (int i = 0; i < items.size(); i++)
      if (items.get(i).equals(item))
        return i;
    return -1;
  }

  public String onCreateEmptyNotification()
  {
    return null;
  }

  public abstract int onCreateItemResourceId();

  public abstract U onCreateItemView(View view);

  public void onCreateSelectionListenerTriggers(U view, int idx) {}

  public abstract void onUpdateView(U view, T item, int idx);

  public void refresh()
  {
    // The label is removed before any rows are created. Otherwise, as child 0, it would be counted
    // by _getChildCount and shift row indices.
    if (emptyLabel != null && items.size() > 0 && emptyLabel.getParent() != null)
    {
      removeView(emptyLabel);
    }

    for (int i = 0; i < items.size(); i++)
      onUpdateView((U) getOrCreateView(i).getTag(), get(i), i);

    int count = _getChildCount();
    // Removes from the highest index down so the lower indices stay valid. With 5 views and 3
    // items, index 4 goes first, then index 3.
    if (items.size() < count)
      for (int i = count - 1; i >= items.size(); i--)
        _removeViewAt(i);

    // The label is added back only once no items remain, after the last row is gone.
    if (emptyLabel != null && items.size() == 0 && emptyLabel.getParent() == null)
    {
      addView(emptyLabel);
    }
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

  public void setOnItemClickListener(GeneralListener<L> listener)
  {
    itemEventListener = listener;
    // Assumes a row exists for every item, which holds only if refresh has run since the items
    // last changed.
    for (int i = 0; i < items.size(); i++)
      onCreateSelectionListenerTriggers((U) _getChildAt(i).getTag(), i);
  }

  public int size()
  {
    return items.size();
  }
}
