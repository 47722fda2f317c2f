/*
 * A thin subclass that only forwards the context to the library ListPopupWindow constructor.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;

public class ListPopupWindow extends com.solvelin.appsupport.dialogs.ListPopupWindow {

	public ListPopupWindow(Context ctx) {
		super(ctx);
	}
}
