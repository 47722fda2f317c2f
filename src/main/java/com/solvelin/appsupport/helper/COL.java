/*
 * Formats color ints as hex or debug strings, shifts a color's HCT tone, and moves colors to and
 * from the clipboard through CB. copy always writes a leading '#', which Color.parseColor in paste
 * accepts, so a copied color can be pasted back. Messages go through Helper.showMessage on the
 * anchor's root view.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.color.utilities.Hct;
import com.zalvotec.debug.D;
import com.zalvotec.debug.Helper;

public class COL {

    static public void copy(View anchorView, int color) {
        copy(anchorView, getShortHex(color));
    }


    /**
     * Empty text only shows "Nothing to copy". Otherwise a missing '#' is added, e.g. "FF0000"
     * becomes "#FF0000", before the text goes to the clipboard.
     */
    static public void copy(View anchorView, String text) {
        if (text.length() > 0) {
            if (!text.startsWith("#"))
                text = "#" + text;
            CB.setClipboardContent(anchorView.getContext(), text);
            Helper.showMessage(anchorView.getRootView(), text + " copied to clipboard");
        } else
            Helper.showMessage(anchorView.getRootView(), "Nothing to copy");
    }


    @NonNull
    static public String getARGBColorHex(int color) {
        // %08X prints the int as unsigned hex with alpha, so 0xFF336699 gives "#FF336699".
        return String.format("#%08X", color);
    }

    @ColorInt
    static public int getAdjustedToneColor(@ColorInt int color, double toneDelta) {

        D.w("color=" + getColorDebug(color));
        D.w("toneDiff=" + toneDelta);

        // Tone is HCT lightness on a scale of 0 to 100, so a delta of 10 moves tone 40 to 50.
        Hct hctColor = Hct.fromInt(color);

        D.w("hctColor.getTone()=" + hctColor.getTone());
        hctColor.setTone(hctColor.getTone() + toneDelta);
        D.w(">hctColor.getTone()=" + hctColor.getTone());

        color = hctColor.toInt();
        D.w("newColor=" + getColorDebug(color));

        return color;
    }

    @NonNull
    static public String getColor6Hex(int color) {
        // The mask drops alpha, so 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    @NonNull
    public static String getColor6HexNoHash(int color) {
        return String.format("%06X", 0xFFFFFF & color);
    }

    @NonNull
    @Deprecated
    static public String getColor8Hex(int color) {
        return String.format("#%08X", color);
    }

    @NonNull
    public static String getColor8HexNoHash(int color) {
        return String.format("%08X", color);
    }

    @NonNull
    @Deprecated
    public static String getColorDebug(int color) {
        return getColor8Hex(color) +
                "(r=" + Color.red(color) +
                ",g=" + Color.green(color) +
                ",b=" + Color.blue(color) + ")";
    }

    @NonNull
    public static String getColorInfo(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // toHexString adds no zero padding. Hue is in degrees from 0 to 360, and saturation and
        // value run from 0 to 1.
        return "#" + Integer.toHexString(color) + "(h = " + hsv[0] + " ,s = " + hsv[1] + " ,v = " + hsv[2] + ')';
    }


    @NonNull
    static public String getShortHex(int color) {
        // Opaque colors get six digits and others get eight, e.g. 0xFF00FF00 gives "#00FF00" and
        // 0x8000FF00 gives "#8000FF00".
        if (Color.alpha(color) == 255)
            return getColor6Hex(color);
        else
            return getColor8Hex(color);
    }

    @NonNull
    public static String getShortHexNoHash(int color) {
        if (Color.alpha(color) == 255)
            return getColor6HexNoHash(color);
        else
            return getColor8HexNoHash(color);
    }

    /**
     * Returns the parsed color, or null when the clipboard holds no text or parsing throws; both
     * cases show "No color in clipboard".
     */
    static public Integer paste(View anchorView) {
        CharSequence charSequence = CB.getClipboardContent(anchorView.getContext());
        D.w("charSequence=" + charSequence);
        if (charSequence != null)
            try {
                return Color.parseColor(charSequence.toString());
            } catch (Throwable t) {
                // ignore, reported below
            }
        Helper.showMessage(anchorView.getRootView(), "No color in clipboard");
        return null;
    }


}
