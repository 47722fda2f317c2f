/*
 * Offers a text value as a menu entry backed by a LabelEdit. Tapping the entry first lets an
 * optional OnOpenListener supply a fresh value. It then opens a SeekbarsPopupWindow holding only
 * this item, anchored to the toolbar view with id topMenuItemId. The value is read and written
 * through the LabelEdit, and the getDbValue/setDbValue overrides expose it for storage: null
 * becomes an empty string on read, and the change listener is notified on write.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.components.LabelEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

public class TextMenu extends ButtonMenu {
	public LabelEdit labelEdit;
	protected PopupWindow.OnDismissListener onPopupDismissListener;
	
	public TextMenu(final String dbName, String label, String value, int labelImg, int tint, Activity context, String hint, int inputType, final OnOpenListener onOpenListener, final OnChangedListener onChangedListener) {
		super(label, labelImg, null, null);
		this.dbName = dbName;
		this.tint = tint;
		// labelEdit has to exist before the change listener and the data are set, since both calls
		// delegate to it; getNewSeekEdit is called here, during construction.
		labelEdit = getNewSeekEdit(context);
		setOnChangedListener(onChangedListener);
		labelEdit.setData(value, labelImg, hint, inputType);
	
		onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
					// Whatever onOpen returns, null included, is passed to setValue before the
					// popup opens.
					if(onOpenListener != null) {
						String s = onOpenListener.onOpen();
						setValue(s);
					}
					ArrayList seekEdits = new ArrayList();
					seekEdits.add(TextMenu.this);
		            SeekbarsPopupWindow w = new SeekbarsPopupWindow(TextMenu.this.context, seekEdits);
		            w.showAsDropDown(toolbar.findViewById(topMenuItemId));
		            // A dismiss listener is attached only when one was registered through
		            // setOnPopupDismissListener.
		            if(onPopupDismissListener != null)
		            	w.setOnDismissListener(onPopupDismissListener);
					return true;
			}
		};
		
	}
	
	public TextMenu(String dbName, String label, String value, int labelImg, Activity context, String hint, int inputType, final OnOpenListener onOpenListener, final OnChangedListener onChangedListener) {
		// A tint of 0 is passed for callers that give none.
		this(dbName, label, value, labelImg, 0, context, hint, inputType, onOpenListener, onChangedListener);
	}
	
	public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener) {
		this.onPopupDismissListener = onPopupDismissListener;
	}
	
	@Override
	protected String getDbValue() {
		String value = getValue();
		return value != null ? value : "";
	}

	@Override
	protected void setDbValue(String s) {
		setValue(s);
		// After the value is set, the change listener, if any, gets the same string with the flag
		// true.
		if(labelEdit.onChangedListener != null)
			labelEdit.onChangedListener.onChanged(s, true);
	}
	
	public LabelEdit getNewSeekEdit(Activity context) {
		return new LabelEdit(context);
	}
	
	public void setOnChangedListener(LabelEdit.OnChangedListener onChangedListener) {
		labelEdit.setOnChangedListener(onChangedListener);
	}

	public String getValue() {
		return labelEdit.getValue();
	}

	@Override
	public View getView() {
		return labelEdit;
	}
		
	public static interface OnChangedListener extends LabelEdit.OnChangedListener{
	}
	
	public static interface OnOpenListener {
		public String onOpen();
	}

	@Override
	public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu menu, MenuToolbar toolbar, int idForPopupIcon, Menu parentMenu) {
		// Inside a sub menu only a plain item with iconRes is added; the builder, top menu,
		// toolbar and popup icon id are not used.
		addMenuItem(context, parentMenu, iconRes);
	}

	public void setValue(String valueStr) {
		labelEdit.setValue(valueStr);
	}

}
