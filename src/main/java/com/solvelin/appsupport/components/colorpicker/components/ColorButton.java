/*
 * Image button that shows a color as its background and marks the checked state with an overlay
 * image. setColor tints the background with the same color for both the checked and the unchecked
 * state, so only the overlay image set through setChecked tells them apart. toggle and setChecked
 * both go through updateChecked.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import com.solvelin.appsupport.R;

public class ColorButton extends AppCompatImageButton implements Checkable {
    private boolean checked;

    public ColorButton(Context context) {
        super(context);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Resource 0 is used for the unchecked state, which leaves the button with no overlay image
     * over its background color.
     */
    private void updateChecked() {
        int resource = 0;
        if (checked)
            resource = R.drawable.anybkgr_selected_24;

        setImageResource(resource);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateChecked();
    }

    public void setColor(int color) {
        // Before Lollipop there is no background tint list, so the background is replaced by the
        // plain color instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled, android.R.attr.state_checked}, // checked
                    new int[] { android.R.attr.state_enabled}, // unchecked
            };

            int[] colors = new int[] {
                    color,
                    color
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            this.setBackgroundTintList(colorStateList);
        }
        else {
            setBackgroundColor(color);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
