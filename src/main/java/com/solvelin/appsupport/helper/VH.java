package com.solvelin.appsupport.helper;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

/**
 * View helpers.
 */
public class VH {

	/**
	 * Measures a view that is not laid out. With wrapWidth greater than 0 the width is limited to
	 * it (text wraps), otherwise the view takes the width it wants.
	 */
	public static Point measureViewSize(TextView view, int wrapWidth) {
		int widthSpec = wrapWidth > 0 ? View.MeasureSpec.makeMeasureSpec(wrapWidth, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
	}
}
