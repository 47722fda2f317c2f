/*
 * Maps the device's screen-size bucket and display density to a resolution number from 1 to 6.
 * getApkResolutionVersion tests the isR6 through isR1 tables in a fixed order, and the first match
 * wins. isR3compatible always matches, so it is tested last and gives 3 to any pair no other table
 * lists. Densities are compared with exact float equality.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Helper class for computing the APK resolution version
 * from the current screen size and density.
 */
public class ARH
{
    /**
     * Constants for screen-size reference
     */
    public class ScreenSize
    {
        /**
         * These equal Configuration.SCREENLAYOUT_SIZE_SMALL to XLARGE (1 to 4), so the int size
         * type is compared against them after widening to float.
         */
        final static float small = 1;
        final static float normal = 2;
        final static float large = 3;
        final static float xlarge = 4;
    }

    /**
     * Constants for screen-density reference
     */
    public class ScreenDensity
    {
        /**
         * These are compared with == against DisplayMetrics.density, so a density not listed here,
         * such as 2.625, matches no table and gives 3.
         */
        final static float ldpi = 0.75f;
        final static float mdpi = 1;
        final static float tvdpi = 1.33f;
        final static float hdpi = 1.5f;
        final static float xhdpi = 2;
        final static float xxhdpi = 3;
        final static float xxxhdpi = 4;
    }

    /**
     * Get APK screen/theme resolution based on current
     * screen size and density
     * @param context using this context for computation
     * @return APK screen/theme resolution
     */
    public static int getApkResolutionVersion(Context context) {
        int ret = 0;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int type = getConfigurationScreenSize(context);
        // The tables do not overlap, but R3 must stay last because it accepts everything. For
        // example, normal at 3.0 fails R6, matches R5 and gives 5, while large at 1.0 matches none
        // of R6, R5, R4, R2 or R1 and gives 3.
        if (isR6compatible(type, dm.density)) ret = 6;
        else if (isR5compatible(type, dm.density)) ret = 5;
        else if (isR4compatible(type, dm.density)) ret = 4;
        else if (isR2compatible(type, dm.density)) ret = 2;
        else if (isR1compatible(type, dm.density)) ret = 1;
        else if (isR3compatible(type, dm.density)) ret = 3;
        return ret;
    }

    public static int getConfigurationScreenSize(Context context) {
        // Masking keeps only the size bits of screenLayout; an undefined size is 0, which matches
        // no table entry.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

    }

    public static String getConfigurationScreenSizeName(Context context) {
        // Kept for 0 or any value outside the four size constants.
        String ret = "undefined";
        int type = getConfigurationScreenSize(context);
        switch (type) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                ret = "xlarge";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                ret = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                ret = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                ret = "small";
                break;
        }
        return ret;
    }


    /**
     * Aggregate information based on key parameters
     * (screen size and density).
     */

    protected static boolean isR1compatible(int type, float density) {
        if (type == ScreenSize.small && density == ScreenDensity.ldpi) {
            return true;
        }
        if (type == ScreenSize.normal && density == ScreenDensity.ldpi) {
            return true;
        }
        return false;
    }

    protected static boolean isR2compatible(int type, float density) {
        if (type == ScreenSize.small && density == ScreenDensity.mdpi) {
            return true;
        }
        if (type == ScreenSize.normal && density == ScreenDensity.mdpi) {
            return true;
        }
        if (type == ScreenSize.large && density == ScreenDensity.ldpi) {
            return true;
        }
        return false;
    }

    // fallback: matches any configuration
    protected static boolean isR3compatible(int type, float density) {
        // Ignores both arguments.
        return true;
    }

    protected static boolean isR4compatible(int type, float density) {
        if (type == ScreenSize.small && density == ScreenDensity.xhdpi) {
            return true;
        }
        if (type == ScreenSize.normal && density == ScreenDensity.xhdpi) {
            return true;
        }
        if (type == ScreenSize.large && density == ScreenDensity.tvdpi) {
            return true;
        }
        if (type == ScreenSize.large && density == ScreenDensity.hdpi) {
            return true;
        }
        if (type == ScreenSize.xlarge && density == ScreenDensity.mdpi) {
            return true;
        }
        return false;
    }

    protected static boolean isR5compatible(int type, float density) {
        // Collects matches into ret without returning early; the result equals returning on the
        // first match.
        boolean ret = false;
        if (type == ScreenSize.small && density == ScreenDensity.xxhdpi) {
            ret = true;
        }
        if (type == ScreenSize.normal && density == ScreenDensity.xxhdpi) {
            ret = true;
        }
        if (type == ScreenSize.large && density == ScreenDensity.xhdpi) {
            ret = true;
        }
        if (type == ScreenSize.xlarge && density == ScreenDensity.tvdpi) {
            ret = true;
        }
        if (type == ScreenSize.xlarge && density == ScreenDensity.hdpi) {
            ret = true;
        }
        return ret;
    }

    protected static boolean isR6compatible(int type, float density) {
        if (type == ScreenSize.small && density == ScreenDensity.xxxhdpi) {
            return true;
        }
        if (type == ScreenSize.normal && density == ScreenDensity.xxxhdpi) {
            return true;
        }
        if (type == ScreenSize.large && density == ScreenDensity.xxhdpi) {
            return true;
        }
        if (type == ScreenSize.large && density == ScreenDensity.xxxhdpi) {
            return true;
        }
        // For xlarge screens, every density from xhdpi upward maps to 6.
        if (type == ScreenSize.xlarge && density == ScreenDensity.xhdpi) {
            return true;
        }
        if (type == ScreenSize.xlarge && density == ScreenDensity.xxhdpi) {
            return true;
        }
        if (type == ScreenSize.xlarge && density == ScreenDensity.xxxhdpi) {
            return true;
        }
        return false;
    }
}
