/*
 * Shows a ColorPickerView in a focusable PopupWindow styled as a list popup, sized through DIM.px
 * from 300 by 210. Colour changes reach the listener passed to the constructor, and the picker
 * stays reachable through getListView and setPickerBitmap.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.zalvotec.debug.DIM;

public class ColorPopupWindow extends PopupWindow {
    ColorPickerView content;

    public ColorPopupWindow(Context context, String title, int color, boolean showAlpha, boolean showHex, ColorPickerView.OnColorChangedListener l) {
        super(context, null, R.attr.listPopupWindowStyle);

        setWidth(DIM.px(context, 300));
        setHeight(DIM.px(context, 210));
        setFocusable(true);

        ColorPickerView content = new ColorPickerView(context, showAlpha, showHex);
        content.setColor(color);
        content.setOnColorChangedListener(l);
        content.setTitle(title);
        setContentView(content);
        // The local variable shadows this field, so it must be stored here for the two methods
        // below.
        this.content = content;
    }

    public View getListView() {
        return content;
    }

    public void setPickerBitmap(Bitmap b) {
        content.setPickerBitmap(b);
    }

}
