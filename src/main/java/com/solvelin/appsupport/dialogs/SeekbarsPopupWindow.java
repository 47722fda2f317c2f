package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.ButtonMenu;

import java.util.ArrayList;

/**
 * A drop-down popup showing the edit views of menu items (seekbars, text fields) one under the
 * other. It takes focus so their fields can be typed in, and closes on a touch outside.
 */
public class SeekbarsPopupWindow extends PopupWindow {

	public SeekbarsPopupWindow(Context context, ArrayList<? extends ButtonMenu> items) {
		super(context, null, R.attr.listPopupWindowStyle);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		for (ButtonMenu item : items) {
			View view = item.getView();
			// a view shown in an earlier popup is still attached there
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(content);
		setContentView(scrollView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}
}
