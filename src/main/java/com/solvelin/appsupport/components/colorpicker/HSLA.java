/*
 * Converts between a packed ARGB int and hue, saturation, luminance and alpha using the usual RGB
 * to HSL formulas. The int constructor derives the four values, and getColor rebuilds an int from
 * them; values given to the other constructor are stored without any range check.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

/**
 * HSL color with alpha: hue in degrees [0,360), saturation and luminance in percent [0,100],
 * alpha in [0,1].
 */
public class HSLA {
    private final float hue, saturation, luminance, alpha;

    public HSLA(float hue, float saturation, float luminance, float alpha) {
        this.hue = hue;
        this.saturation = saturation;
        this.luminance = luminance;
        this.alpha = alpha;
    }

    public HSLA(int color) {
        float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float l = (max + min) / 2;
        float h = 0, s = 0;
        // Grays have a spread of zero, so hue and saturation stay 0. This also avoids dividing by
        // zero in the saturation formula when luminance is 0 or 1.
        if (d != 0) {
            // Saturation is the channel spread divided by the largest spread this luminance
            // allows. For example, pure red (r=1, g=b=0) gives d=1 and l=0.5, so s=1/(1-0)=1,
            // which is 100 percent.
            s = d / (1 - Math.abs(2 * l - 1));
            if (max == r)
                h = 60 * (((g - b) / d) % 6);
            else if (max == g)
                h = 60 * ((b - r) / d + 2);
            else
                h = 60 * ((r - g) / d + 4);
            // Java's % keeps the sign, so in the red branch g < b gives a negative hue, which is
            // moved into [0,360).
            if (h < 0)
                h += 360;
        }
        hue = h;
        saturation = s * 100;
        luminance = l * 100;
        alpha = Color.alpha(color) / 255f;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getHue() {
        return hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getLuminance() {
        return luminance;
    }

    public int getColor() {
        float s = saturation / 100, l = luminance / 100;
        float c = (1 - Math.abs(2 * l - 1)) * s;
        // Adding 360 before the second % folds negative hues into [0,360). Dividing by 60 then
        // gives the sector 0..6 that picks the branch below.
        float h = ((hue % 360) + 360) % 360 / 60;
        float x = c * (1 - Math.abs(h % 2 - 1));
        float r, g, b;
        if (h < 1) { r = c; g = x; b = 0; }
        else if (h < 2) { r = x; g = c; b = 0; }
        else if (h < 3) { r = 0; g = c; b = x; }
        else if (h < 4) { r = 0; g = x; b = c; }
        else if (h < 5) { r = x; g = 0; b = c; }
        else { r = c; g = 0; b = x; }
        // Adding m to each channel raises them so that their midpoint equals the luminance. to255
        // rounds and clamps, so float error can't push a channel below 0 or above 255.
        float m = l - c / 2;
        return Color.argb(to255(alpha), to255(r + m), to255(g + m), to255(b + m));
    }

    private static int to255(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }
}
