package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Bitmap;

/**
 * Creates the color selectors' bitmaps; when memory runs out it collects garbage and tries once more.
 */
public class ColorSelectorMemoryHandler {

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            return Bitmap.createBitmap(width, height, config);
        }
    }
}
