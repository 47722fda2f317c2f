/*
 * A SlidersView that reads and writes colors as HSLA: bars 0 to 2 hold hue (0 to 360), saturation
 * and luminance (0 to 100), and bar 3 holds alpha as a percentage. getColor builds the color from
 * the bar positions, and setColor sets the bars from a color before handing it to SlidersView.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.solvelin.appsupport.components.colorpicker.HSLA;

public class HslSlidersView extends SlidersView {
    public HslSlidersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HslSlidersView(Context context) {
        super(context);
    }

    @Override
    public int getColor() {
        // Alpha is stored as a percent and passed as a fraction, so progress 50 becomes 0.5.
        return new HSLA(
                seekBar0.getProgress(),
                seekBar1.getProgress(),
                seekBar2.getProgress(),
                (float) seekBar3.getProgress() / 100
        ).getColor();
    }

    @Override
    public void setColor(int color) {
        HSLA hsla = new HSLA(color);
        // Rounded to the nearest whole step: alpha 0.5 gives progress 50, and a hue of 199.6 gives
        // 200.
        seekBar3.setProgress(Math.round(hsla.getAlpha() * 100));
        seekBar0.setProgress(Math.round(hsla.getHue()));
        seekBar1.setProgress(Math.round(hsla.getSaturation()));
        seekBar2.setProgress(Math.round(hsla.getLuminance()));
        super.setColor(color);
    }

    @Override
    protected void setValues() {
        textView0.setText("Hue");
        textView1.setText("Saturation");
        textView2.setText("Luminance");
        textView3.setText("Alpha");

        // These maxima match the scales getColor passes to HSLA.
        seekBar0.setMax(360);
        seekBar1.setMax(100);
        seekBar2.setMax(100);
        seekBar3.setMax(100);
    }
}
