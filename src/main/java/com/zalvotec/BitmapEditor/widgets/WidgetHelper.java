/*
 * Recolors a preview view's background in place when that background is a layer list whose second
 * layer is a shape drawable.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

public class WidgetHelper {

	/**
	 * Static Methods (logic not related to changing a property)
	 */
	public static void setColorPreviewBackground(View preview, int color) {
		// Any other kind of background, or a layer list whose layer at index 1 is not a
		// GradientDrawable, is left unchanged without an error.
		if (preview.getBackground() instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) preview.getBackground();
			if (layers.getDrawable(1) instanceof GradientDrawable) {
				GradientDrawable layer1 = (GradientDrawable) layers.getDrawable(1);
				layer1.setColor(color);
				preview.invalidate();
			}
		}
	}
}
