/*
 * Shows and hides the soft keyboard through InputMethodManager. showKeyboardIfNotShown focuses the
 * view and asks for a forced showSoftInput. When that call returns false, it toggles the keyboard
 * instead. The hide methods close the keyboard of the window that the given view belongs to, found
 * through its window token.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KB {

    public static void showKeyboardIfNotShown(View v) {
        showKeyboardIfNotShown(v.getContext(), v);
    }

    public static void showKeyboardIfNotShown(Context ctx, View v) {
        // showSoftInput targets this view, and the view generally needs focus before the request
        // takes effect.
        v.requestFocusFromTouch();
        boolean shown = showKeyboard(ctx, v);
        D.w("shown=" + shown);
        if (!shown)
            toggleKeyboard(ctx);
    }

    public static void hideKeyboard(Activity activity) {
        // The decor's root view is used only for its window token.
        hideKeyboard(activity, activity.getWindow().getDecorView().getRootView());
    }

    public static void hideKeyboard(View v) {
        hideKeyboard(v.getContext(), v);
    }

    public static void hideKeyboard(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing manager or a null view makes this a no-op.
        if (imm != null && v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Deprecated
    public static boolean showKeyboard(Context ctx, View v) {
        return ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }
}
