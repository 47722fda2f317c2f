/*
 * Supplies one CategoryFragment page per filter category of the host BEFragment, and titles each
 * page with that category's title. It reads the superclass's internal fragment list by reflection,
 * so getItem can return a still-live page for a position instead of building a new one.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.Filter;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class CategoryFSPagerAdapter extends FragmentStatePagerAdapter {

    BEFragment frag;
    Filter.FilterCategory[] catNames;
    public ArrayList<CategoryFragment> cachedItems;

    public CategoryFSPagerAdapter(FragmentManager fm, BEFragment frag) {
        super(fm);
        // The field is read once, here, so the adapter keeps a reference to the list object the
        // superclass held at construction time.
        cachedItems = (ArrayList<CategoryFragment>) RH.getField(FragmentStatePagerAdapter.class, this, "mFragments");
        D.w("cachedItems.size()=" + cachedItems.size());
        this.frag = frag;
        catNames = frag.getFilterCategories();
    }

    @Override
    public Fragment getItem(int position) {
        CategoryFragment ret = null;
        if (position < cachedItems.size())
            ret = cachedItems.get(position);
        // A fresh page gets only its position as the "id" argument. CategoryFragment reads that in
        // onCreateView and finds its host in onAttach.
        if (ret == null || ret.isDestroyed) {
            ret = new CategoryFragment();
            Bundle args = new Bundle();
            args.putInt("id", position);
            ret.setArguments(args);
        }
        return ret;
    }

    @Override
    public int getCount() {
        return catNames.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return catNames[position].title;
    }
}
