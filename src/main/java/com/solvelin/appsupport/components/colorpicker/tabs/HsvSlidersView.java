/*
 * Maps the four SlidersView sliders to HSVA: hue in whole degrees, saturation and value as
 * percents that are divided by 100, and alpha as 0..255.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.solvelin.appsupport.components.colorpicker.HSVA;

/**
 * Sliders for hue 0–360, saturation and value 0–100 (percent), and alpha 0–255.
 */
public class HsvSlidersView extends SlidersView {
    public HsvSlidersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HsvSlidersView(Context context) {
        super(context);
    }

    @Override
    public int getColor() {
        // For example, progress 120, 50, 100 and 255 builds HSVA(120, 0.5, 1.0, 255).
        return new HSVA(
                seekBar0.getProgress(),
                seekBar1.getProgress() / 100f,
                seekBar2.getProgress() / 100f,
                seekBar3.getProgress()
        ).getColor();
    }

    @Override
    public void setColor(int color) {
        HSVA hsva = new HSVA(color);
        seekBar3.setProgress(hsva.getAlpha());
        seekBar0.setProgress(Math.round(hsva.getHue()));
        // Rounding to whole percents loses detail: a saturation of 0.333 shows as 33 and reads
        // back as 0.33, so getColor may differ slightly from the color that was set.
        seekBar1.setProgress(Math.round(hsva.getSaturation() * 100));
        seekBar2.setProgress(Math.round(hsva.getValue() * 100));
        // The superclass is called last so that each label shows the slider value just set.
        super.setColor(color);
    }

    @Override
    protected void setValues() {
        textView0.setText("Hue");
        textView1.setText("Saturation");
        textView2.setText("Value");
        textView3.setText("Alpha");

        seekBar0.setMax(360);
        seekBar1.setMax(100);
        seekBar2.setMax(100);
        seekBar3.setMax(255);
    }
}
