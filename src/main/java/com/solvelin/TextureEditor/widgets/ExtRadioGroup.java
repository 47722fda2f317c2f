/*
 * A linear layout that works as a radio group for Checkable views at any depth. Each added child
 * is scanned: Checkable views are collected and given a click listener that checks the clicked
 * view and unchecks all others, and plain view groups are searched recursively. Only views that
 * exist when a child is added are scanned.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ExtRadioGroup extends LinearLayout
{
    /**
     * Every checkable found so far, in the order found; all click listeners share this list.
     */
    private ArrayList<View> mCheckables = new ArrayList<View>();

    public ExtRadioGroup(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ExtRadioGroup(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ExtRadioGroup(Context context)
    {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        parseChild(child);
    }

    public void parseChild(View child)
    {
        if (child instanceof Checkable)
        {
            mCheckables.add(child);
            // This replaces any click listener the child already had.
            child.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    for (int i = 0; i < mCheckables.size(); i++)
                    {
                        Checkable checkable = (Checkable) mCheckables.get(i);
                        if (checkable == v) checkable.setChecked(true);
                        else checkable.setChecked(false);
                    }
                }
            });

        } else if (child instanceof ViewGroup)
        {
            // A Checkable that is also a ViewGroup takes the branch above, so its own children are
            // not searched.
            parseChildren((ViewGroup) child);
        }
    }

    public void parseChildren(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            parseChild(child);
        }
    }

}
