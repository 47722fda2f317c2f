/*
 * Numeric helpers for clamping, tolerance comparison, rounding to a number of decimals, and a
 * modulo that is never negative for a positive divisor.
 */
package com.zalvotec.helpers;

public class Num {
    public static float clamp(float a, float min, float max) {
        // A range with min > max is rejected before any comparison, while min == max is allowed.
        if (min > max) {
            throw new IllegalArgumentException(
                    "clamp() called with min > max");
        }
        if (a < min) {
            return min;
        } else  if (a > max) {
            return max;
        }
        return a;
    }

    public static int clamp(int a, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException(
                    "clamp() called with min > max");
        }
        if (a < min) {
            return min;
        } else  if (a > max) {
            return max;
        }
        return a;
    }

    public static boolean isWithin(float a, float b, float epsilon) {
        // The tolerance is inclusive, so a difference equal to epsilon still counts as within.
        return Math.abs(a - b) <= epsilon;
    }

    public static float round(float a) {
        return Math.round(a);
    }

    public static float round(float a, int numDecimals) {
        double fac = Math.pow(10, numDecimals);
        // For example, 3.14159 with 2 decimals: fac is 100, round(314.159) is 314, and 314 / 100
        // gives 3.14, stored as the nearest float.
        return (float)(Math.round(a * fac) / fac);
    }

    //modulo whose result takes the sign of the divisor
    public static int mod(int x, int y)
    {
        // Adding y before the second % turns Java's dividend-signed remainder into a
        // divisor-signed one: x=-1, y=3 gives -1 % 3 = -1, then -1 + 3 = 2, then 2 % 3 = 2. A zero
        // y throws ArithmeticException.
        return (x % y + y) % y;
    }
}
