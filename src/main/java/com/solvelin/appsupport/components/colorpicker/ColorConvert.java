/*
 * Scales color channels between 0–255 integers and 0–1 floats; scaling up rounds to the nearest
 * integer, so 0.5 becomes 128.
 */
package com.solvelin.appsupport.components.colorpicker;

public class ColorConvert {
    static ARGB1 getARGB1(ARGB255 c) {
        return new ARGB1((float) c.red / 255, (float) c.green / 255, (float) c.blue / 255, (float) c.alpha / 255);
    }

    static ARGB255 getARGB255(ARGB1 c) {
        return new ARGB255(Math.round(c.red * 255), Math.round(c.green * 255), Math.round(c.blue * 255), Math.round(c.alpha * 255));
    }
}
