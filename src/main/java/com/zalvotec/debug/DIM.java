/*
 * Converts sizes between dp, sp and pixels using Android DisplayMetrics. A dp value is multiplied
 * by density and an sp value by scaledDensity, and a pixel value is divided by the same factor.
 * Methods that return int round with Math.round, while float results keep their fractions. No
 * state is kept: each call reads the metrics again from the given Context, View or system
 * Resources.
 */
package com.zalvotec.debug;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DIM {
    /**
     * Reads the system Resources, not a Context's, so the result follows the device-wide display
     * metrics. TypedValue.applyDimension does the unit conversion, for example 16 with
     * COMPLEX_UNIT_DIP at density 2.0 gives 32.
     */
    public static int px(float dp, int unit) {
        return Math.round(
                TypedValue.applyDimension(
                        unit, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int px(float dp) {
        return px(dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Does not round, for example 45 px at density 1.5 gives 30.0.
     */
    public static float dpFromPx(Context ctx, int px) {
        return px / ctx.getResources().getDisplayMetrics().density;
    }

    public static float dpFromPx(View v, int px) {
        return px / v.getResources().getDisplayMetrics().density;
    }

    public static int pxFromDp(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static float pxToSp(Context ctx, float px) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return px / metrics.scaledDensity;
    }

    public static float spFromPx(Context ctx, int px) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return px / metrics.scaledDensity;
    }

    public static int pxFromSp(Context ctx, int sp) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel, for example sp 14 at scaledDensity 3.0 gives 42.
        return Math.round(sp * metrics.scaledDensity);
    }

    public static int px(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    @Deprecated
    public static float dpToSp(Context ctx, float sp) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return sp * metrics.density / metrics.scaledDensity;
    }

    public static int pxFromDp(View v, float dp) {
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    public static int px(View v, float dp) {
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }


    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().scaledDensity;
    }
}
