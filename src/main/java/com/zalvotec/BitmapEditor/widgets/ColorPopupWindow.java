package com.zalvotec.BitmapEditor.widgets;

import com.zalvotec.debug.DIM;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;

import de.devmil.common.ui.color.ColorSelectorView;

/**
 * Popup holding a ColorSelectorView that starts at the given color. Color changes go straight to
 * the given listener.
 */
public class ColorPopupWindow extends PopupWindow {

	View content;

	public ColorPopupWindow(Context ctx, int color, Bitmap bmp, ColorSelectorView.OnColorChangedListener listener) {
		super(ctx, null, R.attr.listPopupWindowStyle);
		setWidth(DIM.px(ctx, 250));
		setHeight(DIM.px(ctx, 250));
		// Focusable, so the popup receives input while shown.
		setFocusable(true);

		ColorSelectorView colorSelectorView = new ColorSelectorView(ctx, bmp);
		colorSelectorView.setColor(color);
		colorSelectorView.setOnColorChangedListener(listener);
		content = colorSelectorView;

		setContentView(content);
	}

	/**
	 * Returns the color selector, not a list.
	 */
	public View getListView() {
		return content;
	}
}
