/*
 * A toolbar color entry. Its icon is a swatch of the current color with the icon drawn on top, and
 * tapping it expands an inline ColorPickerView action view. The constructor installs a
 * created-listener that binds the picker to the color field once onAddedToSubMenu runs. Each
 * picker change updates the field, notifies the caller, refreshes the fragment's current tab and
 * redraws the icon on the UI thread. The fragment's activeColorPicker field is shared between
 * pickers, so one picker can switch off the previously active one.
 */
package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.COL;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.widgets.ColorPickerView;
import com.zalvotec.debug.D;

public class ColrMnu extends ButnMnu {
    public interface OnColorChangedListener {
        void onChanged(int color);
    }

    int color;

    public ColrMnu(final String label, final int iconRes, int color, final BEFragment fragment, final OnColorChangedListener listener) {
        super(label, iconRes, null, null);
        this.color = color;

        // This is assigned after super(), which stored null. actionView already exists when this
        // runs, because addToSubMenu calls setMenuActionView before onAddedToSubMenu invokes this
        // listener.
        onMenuItemCreatedListener = new OnMenuItemCreatedListener() {
            @Override
            public void onMenuItemCreated(final MenuItem menuItem, View actionView) {
                final ColorPickerView colorPicker = (ColorPickerView) actionView.findViewById(R.id.menu_action_color);
                // This reads the field, so the picker starts from the current color each time
                // the item is created.
                colorPicker.setColor(ColrMnu.this.color);
                colorPicker.setOnPickerActiveChangeListener(new ColorPickerView.OnPickerActiveChangeListener() {
                    @Override
                    public void onPickerActiveChange(boolean active, boolean turnOtherPickersOff) {
                        // The previously active picker is switched off first, even if it is this
                        // one. The shared field is then set to this picker, or cleared when it
                        // becomes inactive.
                        if (turnOtherPickersOff)
                            if (fragment.activeColorPicker != null)
                                fragment.activeColorPicker.setPickerActive(false);
                        fragment.activeColorPicker = active ? colorPicker : null;
                    }
                });
                colorPicker.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
                    @Override
                    public void onColorChange(int color, boolean userChanged) {
                        ColrMnu.this.color = color;
                        listener.onChanged(color);
                        fragment.getCurTab().refreshFast();
                        // The redraw is posted to the activity's UI thread and uses the context
                        // stored in onAddedToSubMenu.
                        fragment.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setMenuItemIcon(context);
                            }
                        });
                    }
                });
            }
        };
    }

    @Override
    public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu toolbarMenu, int toolbarMenuId, Menu parent) {
        addMenuItem(context, parent, label, iconRes);
        setMenuActionView(context, menuBuilder, toolbarMenu, menuItem, R.layout.toolbar_action_color);
    }

    /**
     * Composites B over A on unpremultiplied 0–1 channels. Opaque white A with black B at alpha
     * 0.5 gives alpha 1 and red 1·1·0.5/1 + 0 = 0.5, which becomes 127 after truncation. If both
     * alphas are 0, the divisions give NaN, which casts to 0.
     */
    public static int getOverlayColor(int argbA, int argbB) {
        float alpha1 = Color.alpha(argbA) / 255.0f,
                red1 = Color.red(argbA) / 255.0f,
                green1 = Color.green(argbA) / 255.0f,
                blue1 = Color.blue(argbA) / 255.0f;
        float alpha2 = Color.alpha(argbB) / 255.0f,
                red2 = Color.red(argbB) / 255.0f,
                green2 = Color.green(argbB) / 255.0f,
                blue2 = Color.blue(argbB) / 255.0f;

        float alpha = 1 - ((1 - alpha1) * (1 - alpha2));
        float red = red1 * alpha1 * (1 - alpha2) / alpha + red2 * alpha2 / alpha;
        float green = green1 * alpha1 * (1 - alpha2) / alpha + green2 * alpha2 / alpha;
        float blue = blue1 * alpha1 * (1 - alpha2) / alpha + blue2 * alpha2 / alpha;

        return Color.argb((int) (alpha * 255), (int) (red * 255), (int) (green * 255), (int) (blue * 255));
    }

    @Override
    protected void setMenuItemIcon(Context context) {
        if (iconRes > 0) {
            D.w("color=" + COL.getColorDebug(color));
            // Flattening onto white gives the color as seen on a light backing, even when the
            // chosen color is translucent.
            int color2 = getOverlayColor(Color.WHITE, this.color);
            D.w("visibleColor=" + Integer.toHexString(color2));
            float brightness = DH.getColorIntensity(color2);
            D.w("brightness=" + brightness);
            float colorBrightThreshold = 0.9f;
            // Very bright colors get a faint black overlay to stay visible. For example,
            // brightness 0.95 gives ratio (0.95−0.9)/0.1 = 0.5 and an overlay alpha of 10 out of
            // the maximum 20.
            if (brightness > colorBrightThreshold) {
                float alphaMax = 20;
                float ratio = (brightness - colorBrightThreshold) / (1 - colorBrightThreshold);
                int alpha = (int) (alphaMax * ratio);
                int color3 = Color.argb(alpha, 0, 0, 0);
                color2 = getOverlayColor(color2, color3);
                D.w("visibleColor=" + Integer.toHexString(color2));
            }
            float colorBackMustDarkenThreshold = 0.8f;

            Drawable background = DH.tintDrawable(ContextCompat.getDrawable(context, R.drawable.ic_selected_black_30dp), color2);
            // This test uses the brightness measured before the darkening step. Above 0.8, the
            // icon takes the theme's drawableTintMenuDropdown color; otherwise it is drawn white.
            int colorDarkenFinal = brightness > colorBackMustDarkenThreshold ? ATR.getColor(context, R.attr.drawableTintMenuDropdown) : Color.WHITE;
            Drawable foreground = DH.getTintedDrawable(context, iconRes, colorDarkenFinal);
            Drawable combined = DH.getCombinedDrawable(context, background, foreground);
            menuItem.setIcon(combined);
        }
    }
}
