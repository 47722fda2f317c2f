package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;

/**
 * A drop-down popup holding a ListView; the caller sets its adapter. It closes on a touch outside.
 */
public class ListPopupWindow extends PopupWindow {
	private final ListView listView;

	public ListPopupWindow(Context context) {
		super(context, null, R.attr.listPopupWindowStyle);
		listView = new ListView(context);
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public ListView getListView() {
		return listView;
	}
}
