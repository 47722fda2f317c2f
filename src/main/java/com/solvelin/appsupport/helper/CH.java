/*
 * Builds and shows appcompat popup menus with their icons made visible and padded, and switches
 * inter-word justification on a TextView. Both menu builders fill the menu first, from a resource
 * or a caller callback. They then call fixPopupMenuIconsNotShown and show the popup, because the
 * icon fix only touches items that already exist.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

public class CH {


    /**
     * Makes the popup menu icons visible and pads them horizontally.
     */
    public static void fixPopupMenuIconsNotShown(Context context, PopupMenu popupMenu) {

        // Only appcompat's MenuBuilder offers setOptionalIconsVisible, so any other Menu is left
        // unchanged.
        if (!(popupMenu.getMenu() instanceof MenuBuilder))
            return;

        MenuBuilder menu = (MenuBuilder) popupMenu.getMenu();
        menu.setOptionalIconsVisible(true);

        for (MenuItem menuItem : menu.getVisibleItems()) {
            // 8dp converted to pixels, e.g. 16px at density 2.0, used as both the left and the
            // right inset.
            final int iconMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()); // 8dp

            Drawable icon = menuItem.getIcon();
            if (icon == null)
                continue;

            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP)
                icon = new InsetDrawable(icon, iconMarginPx, 0, iconMarginPx, 0);
            else
                // API 21 and below: widen by the horizontal insets
                icon = new InsetDrawable(icon, iconMarginPx, 0, iconMarginPx, 0) {
                    @Override
                    public int getIntrinsicWidth() {
                        // Reports the height plus both insets, e.g. a 48px-tall icon with 16px
                        // insets reports a width of 80px.
                        return getIntrinsicHeight() + iconMarginPx + iconMarginPx;
                    }
                };

            menuItem.setIcon(icon);
        }
    }

    /**
     * setJustificationMode exists only from API 26, so on older versions nothing is changed.
     */
    public static void setTextViewJustify(TextView textView, boolean justify) {
        int mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mode = justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE;
        else
            mode = justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            textView.setJustificationMode(mode);
    }

    private void showMenu(View v, int menuResId, PopupMenu.OnMenuItemClickListener listener) {
        Context context = v.getContext();

        final PopupMenu popup = new PopupMenu(context, v);
        final Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(menuResId, menu);

        fixPopupMenuIconsNotShown(context, popup);

        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }


    /**
     * Fills the popup's empty menu before its icons are fixed and the popup is shown.
     */
    public interface OnCreateMenuListener {
        void onCreateMenu(Menu menu);
    }

    public static void showPopupMenu(View v, OnCreateMenuListener onCreateMenuListener) {
        Context context = v.getContext();

        final PopupMenu popup = new PopupMenu(context, v);
        Menu menu = popup.getMenu();

        onCreateMenuListener.onCreateMenu(menu);

        fixPopupMenuIconsNotShown(context, popup);

        popup.show();
    }

}
