/*
 * A mutable color held as hue, saturation and value in the three-element array layout used by
 * Android's Color.colorToHSV and HSVToColor, plus a separate integer alpha. It can be built from
 * components or from a packed color, changed through setters, and turned back into a packed color
 * with getColor.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

import com.zalvotec.debug.DO;

import java.util.Arrays;
import java.util.Objects;

public class HSVA {
    private final float[] hsv = new float[3];
    private int alpha;

    public HSVA(float hue, float saturation, float value, int alpha) {
        this.alpha = alpha;
        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
    }

    public HSVA(int color) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HSVA hsva = (HSVA)o;
        // Arrays.equals compares the floats by their bit patterns, so NaN equals NaN but 0.0 and
        // -0.0 differ.
        return alpha == hsva.alpha && Arrays.equals(hsv, hsva.hsv);
    }

    public int getAlpha() {
        return alpha;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }


    public float getHue() {
        return hsv[0];
    }

    public float getSaturation() {
        return hsv[1];
    }

    public float getValue() {
        return hsv[2];
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects get equal hashes.
        return Objects.hash(alpha) * 31 + Arrays.hashCode(hsv);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setHue(float hue) {
        hsv[0] = hue;
    }

    public void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    public void setValue(float value) {
        hsv[2] = value;
    }

    @Override
    public String toString() {
        return DO.d(this) + "{" +
                "hsv=" + Arrays.toString(hsv) +
                ", alpha=" + alpha +
                '}';
    }
}
