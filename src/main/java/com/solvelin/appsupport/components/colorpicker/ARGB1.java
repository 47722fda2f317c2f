package com.solvelin.appsupport.components.colorpicker;

/**
 * A color split into its channels, each 0..1.
 */
public class ARGB1 {
    public float alpha, red, green, blue;

    public ARGB1(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
