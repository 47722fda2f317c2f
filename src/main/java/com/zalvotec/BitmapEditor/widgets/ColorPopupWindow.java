/*
 * A focusable popup, sized by DIM.px(ctx, 250) in both directions, whose only content is a library
 * color picker view preset to the given color and reporting changes to the given listener. The
 * second picker constructor argument is true only when a bitmap is given, and only then is the
 * bitmap passed to the picker.
 */
package com.zalvotec.BitmapEditor.widgets;

import com.zalvotec.debug.DIM;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;

public class ColorPopupWindow extends PopupWindow {

	View content;

	public ColorPopupWindow(Context ctx, int color, Bitmap bmp, ColorPickerView.OnColorChangedListener listener) {
		super(ctx, null, R.attr.listPopupWindowStyle);
		setWidth(DIM.px(ctx, 250));
		setHeight(DIM.px(ctx, 250));
		setFocusable(true);

		ColorPickerView colorSelectorView = new ColorPickerView(ctx, bmp != null, true);
		colorSelectorView.setColor(color);
		colorSelectorView.setOnColorChangedListener(listener);
		if (bmp != null)
			colorSelectorView.setPickerBitmap(bmp);
		content = colorSelectorView;

		setContentView(content);
	}

	/**
	 * Returns the picker view itself, which is the popup's whole content.
	 */
	public View getListView() {
		return content;
	}
}
