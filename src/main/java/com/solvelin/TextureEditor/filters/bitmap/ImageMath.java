/*
 * Static float and int helpers for pixel math: clamping, linear interpolation, per-channel
 * blending of packed ARGB ints, and a Hermite smooth step.
 */
package com.solvelin.TextureEditor.filters.bitmap;

public class ImageMath {
	

	public static final float TWO_PI = (float)(2 * Math.PI);
	
	
    public static float clamp(float x, float a, float b) {
        return (x < a) ? a : (x > b) ? b : x;
    }

    public static int clamp(int x, int a, int b) {
        return (x < a) ? a : (x > b) ? b : x;
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static int lerp(float t, int a, int b) {
        return (int)(a + t * (b - a));
    }

    /**
     * Each 8-bit channel is interpolated on its own and truncated toward zero; e.g. t=0.5 between
     * channels 0 and 255 gives (int)127.5 = 127.
     */
    public static int mixColors(float t, int rgb1, int rgb2) {
        int a1 = (rgb1 >> 24) & 0xff;
        int r1 = (rgb1 >> 16) & 0xff;
        int g1 = (rgb1 >> 8) & 0xff;
        int b1 = rgb1 & 0xff;
        int a2 = (rgb2 >> 24) & 0xff;
        int r2 = (rgb2 >> 16) & 0xff;
        int g2 = (rgb2 >> 8) & 0xff;
        int b2 = rgb2 & 0xff;

        a1 = lerp(t, a1, a2);
        r1 = lerp(t, r1, r2);
        g1 = lerp(t, g1, g2);
        b1 = lerp(t, b1, b2);

        return (a1 << 24) | (r1 << 16) | (g1 << 8) | b1;
    }

    /**
     * Below a gives 0 and at or above b gives 1; x halfway gives 0.5*0.5*(3-1) = 0.5.
     */
    public static float smoothStep(float a, float b, float x) {
        if (x < a)
            return 0;
        if (x >= b)
            return 1;
        x = (x - a) / (b - a);
        return x * x * (3 - 2 * x);
    }
	
}
