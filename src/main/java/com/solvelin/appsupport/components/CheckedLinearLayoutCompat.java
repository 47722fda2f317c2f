/*
 * LinearLayoutCompat that implements Checkable by keeping a flag and adding state_checked to its
 * drawable state. Background selectors can then react to checking. setChecked and toggle both
 * refresh the drawable state so the change shows.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.LinearLayoutCompat;

@Deprecated
public class CheckedLinearLayoutCompat extends LinearLayoutCompat implements Checkable {

    private static final int[] mCheckedStateSet = {
            android.R.attr.state_checked
    };

    private boolean mChecked = false;

    public CheckedLinearLayoutCompat(Context context) {
        super(context);
    }

    public CheckedLinearLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, mCheckedStateSet);
        }
        return drawableState;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Makes the framework call onCreateDrawableState again, which adds or omits state_checked
        // from the new flag.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
