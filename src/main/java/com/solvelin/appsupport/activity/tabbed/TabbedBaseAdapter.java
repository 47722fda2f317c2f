/*
 * Keeps a TabLayout in step with a list of items. notifyDataSetChanged adds or removes tabs at the
 * end until the counts match, rewrites each tab's text and icon, selects items marked selected,
 * and shows or hides the strip. Tab selections in the layout are forwarded by index to the
 * OnSelectListener, unless they are suppressed through the dontRunOnTabClicked flag. The flag is a
 * plain boolean, so a nested suppress/resume pair clears it early. An ItemSpinnerAdapter over the
 * same list is notified as well.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.adapter.tab.ItemSpinnerAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.google.android.material.tabs.TabLayout;
import com.zalvotec.debug.D;

import java.util.List;

public class TabbedBaseAdapter<T extends ThumbItem>
{
    /**
     * Stores the caller's list reference, so later changes to that list show up in
     * notifyDataSetChanged.
     */
    protected List<? extends T> items;
    protected boolean hasIcons, hideSingleTab;
    protected OnSelectListener onSelectFunc;
    TabLayout tabLayout;
    BaseActivity activity;
    ItemSpinnerAdapter<T> adapter;
    public boolean dontRunOnTabClicked;

    /**
     * Compares tabs by identity, and throws Error when the tab is not in the layout.
     */
    public static int getTabIndex(TabLayout tabLayout, TabLayout.Tab tab)
    {
        for (int i=0; i<tabLayout.getTabCount(); i++)
            if (tabLayout.getTabAt(i) == tab)
                return i;
        throw new Error("tab not found");
    }

    /**
     * Call runOnTabClicked() after you finished changing selected tab progamatically
     *      (this will not work in a nested way).
     */
    public void dontRunOnTabClicked()
    {
        dontRunOnTabClicked = true;
    }

    public TabbedBaseAdapter(List<T> items, boolean hideSingleTab, TabbedBaseActivity activity, OnSelectListener onSelectFunc)
    {
        this.items = items;
        this.hasIcons = true;
        this.onSelectFunc = onSelectFunc;
        this.activity = activity;
        // The activity's tabsLayout must already be set, or the listener registration below fails.
        tabLayout = activity.tabsLayout;
        this.hideSingleTab = hideSingleTab;

        adapter = new ItemSpinnerAdapter<T>(activity, items, hasIcons) {
            @Override
            public int getViewTypeCount()
            {
                return 1;
            }
        };

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int index = getTabIndex(tabLayout, tab);

                tabsOnClickOnly(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            { }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            { }
        });
    }

    public void notifyDataSetChanged()
    {
        int n = items.size(), nt = tabLayout.getTabCount();
        // With hideSingleTab, 1 item hides the strip and 2 items show it; without it, any
        // non-empty list shows it.
        boolean isVisible = items.size() > (hideSingleTab ? 1 : 0);
        if (isVisible)
            tabLayout.setVisibility(View.VISIBLE);
        else
            tabLayout.setVisibility(View.GONE);

        // update also activity actionbar text
        activity.updateTitle();

        // see if we had to remove tabs (from the end, so the indexes stay valid)
        if (n < nt)
            for (int i = nt - 1; i >= n; i --)
                tabsRemove(i);

        // see if we had to add tabs
        if (nt < n)
            for (int i = nt; i < n; i ++)
                tabsAdd(items.get(i));

        // By this point the tab count equals the item count, so getTabAt(i) returns a tab for
        // every index.
        for (int i=0; i<items.size(); i++)
        {
            final T item = items.get(i);

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setText(shrinkName(items.get(i).name));

            if (hasIcons)
            {
                Object icon = item.getIcon(activity);
                // An Integer icon is passed to ATR.getResource as an id; if that throws, an error
                // icon is shown instead.
                if (icon instanceof Drawable)
                    tab.setIcon((Drawable) icon);
                else if (icon instanceof Integer)
                    try
                    {
                        int attrId = (int)icon;
                        tab.setIcon(ATR.getResource(activity, attrId));
                    } catch (Throwable t)
                    {
                        // probably a wrong icon was set, so an error icon is shown instead
                        D.w("ERROR setting icon for item="+item+", item.iconAttrId="+ AH.getResourceInfo(activity, item.iconResId));
                        t.printStackTrace();
                        tab.setIcon(R.drawable.baseline_error_24);
                    }
                else
                    tab.setIcon(null);
            }

            // Selecting here fires onTabSelected and so the listener, unless the caller has
            // suppressed it.
            if (item.selected)
                setSelected(i);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * See {@link #dontRunOnTabClicked()}.
     */
    public void runOnTabClicked()
    {
        dontRunOnTabClicked = false;
    }

    public void setSelected(int index)
    {
        tabLayout.getTabAt(index).select();
    }

    protected String shrinkName(String str)            { return AH.shrink(str, 20); }

    public void tabsAdd(ThumbItem item)
    {
        //// new tab: this must be called only once when added (creation)
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(shrinkName(item.name));
        // The tag is the tab count before adding, which is the tab's index when it is appended;
        // the third tab gets tag 2.
        tab.setTag(tabLayout.getTabCount());

        // Adding a tab to an empty TabLayout selects it, which would otherwise fire the listener
        // during a refresh.
        boolean isFirstTabEver = tabLayout.getTabCount() == 0;
        if (isFirstTabEver)
            // adding the first tab selects it, which would call onTabSelected() -> tabsOnClickOnly()
            dontRunOnTabClicked();

        tabLayout.addTab(tab);

        if (isFirstTabEver)
            runOnTabClicked();
    }

    /**
     * Called from TabLayout.OnTabSelectedListener; notifies onSelectFunc unless it was suppressed
     * by {@link #dontRunOnTabClicked()}.
     */
    public void tabsOnClickOnly(int index)
    {
        // The listener is skipped while the flag is set.
        if (! dontRunOnTabClicked)
        {
            if (onSelectFunc != null)
                onSelectFunc.onSelect(index);
        }
        else
            D.i("skipped: tabsOnClickOnly");
    }

    public void tabsRemove(int index)
    {
        // The listener is suppressed during removal, since removing a selected tab can change the
        // selection. An out-of-range index removes nothing, but the tags are still renumbered.
        if (index > -1 && index < tabLayout.getTabCount())
        {
            dontRunOnTabClicked();
            try
            {
                tabLayout.removeTabAt(index);
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
            runOnTabClicked();
        }
        // refresh the tag(pos) in TabLayout, so we keep the order in adapter.onSelect(pos)
        for (int i=0; i < tabLayout.getTabCount(); i ++)
        {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Tags are renumbered to match positions; after removing index 0 of three tabs, the
            // remaining tags become 0 and 1.
            tab.setTag(i);
        }
    }

    public interface OnSelectListener
    {
        public void onSelect(int position);
    }
}
