/*
 * Implements a toolbar menu button that holds one color, draws it as a tinted bar behind its icon,
 * and opens a color-picker popup under its toolbar item when tapped. Picker changes go through
 * setColor(Activity, int, boolean), which stores the color, tells the OnColorChangedListener, and
 * redraws the icon on the UI thread. The color is saved and restored as a string through
 * getDbValue and setDbValue. An optional OnShowColorPopupWindowListener can supply a bitmap later,
 * once the picker builds its image tab.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.dialogs.ColorPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.DH;

public class ColorMenu extends ButtonMenu {

    /**
     * Starts at defColor. Each new popup opens with this value, and setMenuItemIcon tints the bar
     * with it.
     */
    private int color;

    BaseActivity activity;

    /**
     * Holds the popup from the latest click so the later bitmap callback can reach it.
     */
    ColorPopupWindow dlg;

    public ColorMenu(String dbName, String label, int iconRes, int defColor, boolean hasImgTab, boolean compactTabs,
                     BaseActivity activity, OnColorChangedListener onColorChangedListener) {
        this(dbName, label, iconRes, defColor, hasImgTab, compactTabs, activity, onColorChangedListener, null);
    }

    public ColorMenu(String dbName, String label, int iconRes, int defColor, boolean hasImgTab, boolean compactTabs,
                     BaseActivity activity, OnColorChangedListener onColorChangedListener,
                     final OnShowColorPopupWindowListener onShowColorPopupWindowListener) {
        super(label, iconRes, null, null);

        this.dbName = dbName;
        this.activity = activity;
        this.color = defColor;
        this.onColorChangedListener = onColorChangedListener;

        // A new popup is built on every click, seeded with the current color, so it always starts
        // from the latest value.
        this.onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dlg = new ColorPopupWindow(context, label, color, hasImgTab, compactTabs,
                        new ColorPickerView.OnColorChangedListener() {
                            @Override public void onColorChanged(int color_, boolean ended) {
                                // silent is !ended and setColor passes !silent on, so the
                                // listener's isLive argument equals ended.
                                ColorMenu.this.setColor(activity, color_, !ended);
                            }
                            @Override
                            public void onImgTabCreated() {
                                if(onShowColorPopupWindowListener != null) {
                                    // The bitmap may arrive after this returns. It is handed to
                                    // whatever popup dlg holds at that moment.
                                    onShowColorPopupWindowListener.getPickerBitmap(new OnBitmapReadyListener() {
                                        @Override
                                        public void onBitmapReady(Bitmap bitmap) {
                                            if (dlg != null)
                                                dlg.setPickerBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                });

                // A null toolbar, a topMenuItemId of zero or less, or an id not found in the
                // toolbar each leave anchorView null and post a message. The popup is then not
                // shown, but the click is still consumed by returning true.
                View anchorView;
                if(toolbar == null) {
                    anchorView = null;
                    AH.msg(context, "Error: toolbar=" + toolbar);

                } else if(topMenuItemId > 0) {
                    anchorView = toolbar.findViewById(topMenuItemId);
                    if(anchorView == null)
                        AH.msg(context, "Error: anchorView=" + anchorView);
                } else {
                    AH.msg(context, "Error: topMenuItemId=" + topMenuItemId);
                    anchorView = null;
                }

                if(anchorView != null)
                    dlg.showAsDropDown(anchorView);
                return true;
            }
        };
    }

    @Override
    public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu menu, MenuToolbar toolbar, int topMenuItemId_, Menu parentMenu) {
        // Adds only this button's item, with its icon, to parentMenu. The menuBuilder, menu,
        // toolbar and id arguments are not used here.
        addMenuItem(context, parentMenu, iconRes);
    }

    Drawable lightAboveDrawable, darkAboveDrawable;

    /**
     * Both tinted variants are built once, on the first call, and cached; later calls only choose
     * between them by isDarkTheme. fg and bg swap colorOnSurfaceVariant and colorOnSurfaceInverse
     * according to the theme at that first call. If either attribute lookup throws, white and
     * black are used instead.
     */
    Drawable getAboveDrawable(boolean isDarkTheme) {
        BaseActivity activity = this.activity;
        boolean dark = AH.isDarkTheme(activity);
        if(lightAboveDrawable == null) {
            int fg, bg;
            try {
                int onSurfaceVariant = ATR.getColor(activity, R.attr.colorOnSurfaceVariant);
                int onSurfaceVariantInverse = ATR.getColor(activity, R.attr.colorOnSurfaceInverse);
                fg = dark ? onSurfaceVariant : onSurfaceVariantInverse;
                bg = dark ? onSurfaceVariantInverse : onSurfaceVariant;
            } catch (Throwable ex) {
                ex.printStackTrace();
                fg = Color.WHITE;
                bg = Color.BLACK;
            }
            lightAboveDrawable = DH.tintNonMaterial3DrawableResId(activity, iconRes, fg);
            darkAboveDrawable = DH.tintNonMaterial3DrawableResId(activity, iconRes, bg);
        }
        return isDarkTheme ? darkAboveDrawable : lightAboveDrawable;
    }

    // --- logic

    public int getColor() {
        return color;
    }

    /**
     * Stores the color and redraws the icon on the calling thread without calling the listener.
     */
    public void setColor(Context context, int color) {
        this.color = color;
        setMenuItemIcon(context);
    }

    // --- icon logic

    @Override
    protected void setMenuItemIcon(Context context) {
        // The icon is the color-bar drawable tinted with the current color, with the button's icon
        // tinted with colorOnSurfaceVariant laid over it. Nothing is drawn when iconRes is 0 or
        // negative. Before menuItem exists the color is only stored.
        if(this.iconRes > 0) {
            Drawable bkg = ContextCompat.getDrawable(context, R.drawable.baseline_format_color_bar_24);
            bkg = DH.tintNonMaterial3Drawable(bkg, color);
            Drawable fore = ContextCompat.getDrawable(context, iconRes);
            fore = DH.tintNonMaterial3Drawable(fore, ATR.getColor(activity, R.attr.colorOnSurfaceVariant));
            Drawable combined = DH.getCombinedDrawable(context, bkg, fore);
            if(this.menuItem != null)
                this.menuItem.setIcon(combined);
        }
    }

    // --- db value

    @Override
    protected String getDbValue() {
        // The saved string must be one that Color.parseColor in setDbValue can read back, or the
        // restore will throw.
        return COL.getColor8Hex(getColor());
    }

    @Override
    protected void setDbValue(String newVal) {
        // Restoring redraws the icon on the calling thread, then reports the change with isLive
        // false.
        setColor(context, Color.parseColor(newVal));
        onColorChanged(false);
    }

    // --- listeners

    private OnColorChangedListener onColorChangedListener;

    /**
     * Does nothing when no listener was passed to the constructor.
     */
    protected void onColorChanged(boolean isLive) {
        if(onColorChangedListener != null)
            onColorChangedListener.onChanged(this.color, isLive);
    }

    /**
     * The listener runs on the caller's thread before the icon redraw. runOnUiThread runs the
     * redraw at once when already on the UI thread, and otherwise posts it. The redraw uses the
     * context field, not the activity argument.
     */
    public void setColor(Activity activity, int color, boolean silent) {
        this.color = color;
        onColorChanged(!silent);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMenuItemIcon(context);
            }
        });
    }

    /**
     * isLive follows the flag computed by the caller, such as ended from the picker or false on
     * restore.
     */
    public interface OnColorChangedListener {
        void onChanged(int color, boolean isLive);
    }

    public interface OnShowColorPopupWindowListener {
        /**
         * Implementations call back onBitmapReady when the bitmap is ready, possibly later.
         */
        void getPickerBitmap(OnBitmapReadyListener onBitmapReadyListener);
    }

    public interface OnBitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }
}
