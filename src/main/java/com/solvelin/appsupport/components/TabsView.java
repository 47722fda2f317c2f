package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The holocompat row of tabs, also holding a list of items (the documents behind a fragment's tabs,
 * for example); vertical = true stacks the tabs in a vertical scroll view instead.
 */
public class TabsView<T> extends com.zalvotec.components.holocompat.TabsView implements Iterable<T> {

    protected final ArrayList<T> items = new ArrayList<>();
    protected boolean vertical;
    protected ScrollView vsv;

    public TabsView(Context context) {
        super(context);
    }

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabsView(Context context, AttributeSet attrs, boolean noBackground, boolean smallSeparator, boolean vertical) {
        super(context, attrs, noBackground, smallSeparator);
        this.vertical = vertical;
        if (vertical) {
            // the tabs move from the horizontal scroll view into a vertical one
            removeView(hsv);
            hsv.removeView(ll);
            ll.setOrientation(LinearLayout.VERTICAL);
            vsv = new ScrollView(context);
            vsv.setVerticalScrollBarEnabled(false);
            vsv.addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(vsv, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public View getSeparator() {
        View v = super.getSeparator();
        if (vertical) {
            // across the column: full width, a divider's height
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mDividerWidth);
            if (smallSeparator)
                params.setMargins(mDividerMarginTop, 0, mDividerMarginBottom, 0);
            v.setLayoutParams(params);
        }
        return v;
    }

    @Override
    public void selectTab(int position, boolean smoothScroll) {
        if (!vertical) {
            super.selectTab(position, smoothScroll);
            return;
        }
        super.selectTab(position, false);
        if (smoothScroll && position < getTabCount()) {
            View selectedTab = getTabAt(position);
            // the scroll offset that centers the tab vertically
            int y = selectedTab.getTop() - getHeight() / 2 + selectedTab.getMeasuredHeight() / 2;
            vsv.smoothScrollTo(getScrollX(), y);
        }
    }

    /*	The items	*/

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    public void add(T item) {
        items.add(item);
    }

    public boolean remove(T item) {
        return items.remove(item);
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
