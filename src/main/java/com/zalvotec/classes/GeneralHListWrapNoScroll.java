/*
 * Lays the items of the vertical list out in rows of getLineItemsCount views each. Each row is a
 * horizontal LinearLayout child. A flat item index maps to row index / n and slot index % n. With
 * n = 3, index 7 goes to row 2, slot 1. The underscore hooks redirect the base class's view
 * handling to these rows.
 */
package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvotec.debug.D;

public abstract class GeneralHListWrapNoScroll<T, U, L> extends GeneralVListNoScroll<T, U, L>
{
	public GeneralHListWrapNoScroll(Context ctx) {
		super(ctx);
	}
	
	public GeneralHListWrapNoScroll(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	@Override
	public void _addView(View view, int index) {
		getLine(index).addView(view, index % getLineItemsCount());
	}
	
	@Override
	public View _getChildAt(int index) {
		return getLine(index).getChildAt(index % getLineItemsCount());
	}
	
	@Override
	protected int _getChildCount()
	{
		int ret = 0;
		// Only LinearLayout children count as rows, so a TextView empty label is never counted as
		// an item.
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof LinearLayout)
				ret += ((LinearLayout) getChildAt(i)).getChildCount();
		return ret;
	}
	
	@Override
	protected void _removeViewAt(int index) {
		D.w("index=" + index);
		LinearLayout line = getLine(index);		
		int lineIndex = index % getLineItemsCount();
		D.w("lineIndex=" + lineIndex);
		line.removeViewAt(lineIndex);
		// An emptied row is dropped so that the row count stays in step with getLine's index
		// arithmetic.
		if (line.getChildCount() == 0)
			removeView(line);
	}
	
	protected abstract int getLineItemsCount();
	
	// returns the horizontal line holding the item at index, creating it if missing
	LinearLayout getLine(int index) {
		int idx = index / getLineItemsCount();
		// At most one row is created per call. This relies on items being added in index order, as
		// refresh does.
		if (idx >= getChildCount()) {
			LinearLayout line = new LinearLayout(context, null);
			line.setOrientation(HORIZONTAL);
			addView(line, idx);
		}
		return (LinearLayout) getChildAt(idx);
	}
}
