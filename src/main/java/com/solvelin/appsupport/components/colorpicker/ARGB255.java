/*
 * Splits a packed ARGB int into four 0..255 channel fields and packs them back.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

/**
 * A color split into its channels, each 0..255.
 */
public class ARGB255 {
    public int alpha, red, green, blue;

    public ARGB255(int color) {
        this(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
    }

    /**
     * The parameter order is red, green, blue, alpha, which differs from the argb order of the
     * packed int.
     */
    public ARGB255(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public int getColor() {
        return Color.argb(alpha, red, green, blue);
    }
}
