/*
 * Horizontal row of color buttons in which at most one is checked at a time. addColor appends a
 * button that takes an equal share of the width. When clicked, that button checks itself, unchecks
 * every other button and reports its color and the caller-supplied value to the listener.
 * selectColor checks a button by color without notifying the listener.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvotec.debug.DIM;

import java.util.ArrayList;

public class ColorsListView extends LinearLayout {
    ArrayList<ColorData> colorDataArrayList = new ArrayList<>();
    private OnColorChangedListener listener;

    public ColorsListView(Context context) {
        super(context);
    }

    public ColorsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null unchecks every button, since no entry's button equals null.
     */
    private void uncheckAll(ColorButton except) {
        for (ColorData colorData : colorDataArrayList) {
            if (colorData.button == except)
                continue;

            colorData.button.setChecked(false);
        }
    }

    public void addColor(int color, Object value) {
        final ColorData colorData = new ColorData(color);
        colorDataArrayList.add(colorData);

        colorData.button = new ColorButton(getContext());
        colorData.button.setColor(colorData.color);

        // The value is captured only by this click listener; ColorData keeps just the color and
        // the button.
        colorData.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                colorData.button.setChecked(true);
                uncheckAll(colorData.button);

                if (listener != null)
                    listener.onColorChanged(colorData.color, value);
            }
        });

        // Zero width with weight 1 splits the row's width evenly, so four colors each get a
        // quarter.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, DIM.px(54f));
        layoutParams.weight = 1;

        addView(colorData.button, layoutParams);
    }

    public void clear() {
        colorDataArrayList.clear();
        removeAllViews();
    }

    public boolean selectColor(int color) {
        // Only the first entry with a matching color is checked and later duplicates stay
        // unchecked. When no entry matches, every button is left unchecked and false is returned.
        uncheckAll(null);
        boolean selected = false;
        for (ColorData colorData : colorDataArrayList) {
            if (colorData.color == color) {
                if (selected)
                    colorData.button.setChecked(false);
                else
                    colorData.button.setChecked(selected = true);

            }
        }

        return selected;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color, Object value);
    }

    class ColorData {
        ColorButton button;
        int color;

        public ColorData(int color) {
            this.color = color;
        }
    }
}
