/*
 * Maps the four sliders one to one onto the ARGB255 channels red, green, blue and alpha, each
 * 0..255, so a color set here reads back unchanged.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.solvelin.appsupport.components.colorpicker.ARGB255;

/**
 * Sliders for red, green, blue and alpha, each 0–255.
 */
public class RgbSlidersView extends SlidersView {
    public RgbSlidersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RgbSlidersView(Context context) {
        super(context);
    }

    @Override
    public int getColor() {
        // Slider order matches ARGB255's red, green, blue, alpha parameter order.
        return new ARGB255(seekBar0.getProgress(), seekBar1.getProgress(), seekBar2.getProgress(), seekBar3.getProgress()).getColor();
    }

    @Override
    public void setColor(int color) {
        ARGB255 argb = new ARGB255(color);
        seekBar0.setProgress(argb.red);
        seekBar1.setProgress(argb.green);
        seekBar2.setProgress(argb.blue);
        seekBar3.setProgress(argb.alpha);
        // Progress set from code reports fromUser false, so these moves don't reach the listener.
        // The superclass then writes the new values into the labels.
        super.setColor(color);
    }

    @Override
    protected void setValues() {
        textView0.setText("Red");
        textView1.setText("Green");
        textView2.setText("Blue");
        textView3.setText("Alpha");

        seekBar0.setMax(255);
        seekBar1.setMax(255);
        seekBar2.setMax(255);
        seekBar3.setMax(255);
    }
}
