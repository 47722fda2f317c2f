/*
 * Turns a ButtonMenu into a checkable entry with separate on and off icons and a stored true/false
 * value. The checked field is the stored state, and setChecked copies it to the MenuItem when that
 * exists. updateIcon then draws the on icon only while this entry is the top-level item. A click
 * toggles the state, can show an enabled/disabled message, and then calls the click listener. The
 * same listener also runs when a stored value is restored.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;

/** works with boolean: String.valueOf(true/false) */
public class CheckMenu extends ButtonMenu {
	int iconOnRes, iconOffRes;
	boolean checked, showNotification;

	public CheckMenu(String dbName, String label, int iconOn, int iconOff,
	                 boolean check, MenuItem.OnMenuItemClickListener l, OnMenuItemCreatedListener cl) {
		this(dbName, label, iconOn, iconOff, check, false, l, cl);
	}

	public CheckMenu(String dbName, String label, int iconOnOff,
	                 boolean check, MenuItem.OnMenuItemClickListener l) {
		this(dbName, label, iconOnOff, iconOnOff, check, false, l, null);
	}

	public CheckMenu(String dbName, String label, int iconOnOff,
	                 boolean check, MenuItem.OnMenuItemClickListener l, OnMenuItemCreatedListener cl) {
		this(dbName, label, iconOnOff, iconOnOff, check, false, l, cl);
	}

	public CheckMenu(String dbName, String label, int iconOn, int iconOff,
	                 boolean check, boolean showNotification, MenuItem.OnMenuItemClickListener l, OnMenuItemCreatedListener cl) {
		// The constructor picks the starting icon from the initial check state.
		super(label, check ? iconOn : iconOff, l, cl);
		this.dbName = dbName;
		this.label = label;
		iconOnRes = iconOn;
		iconOffRes = iconOff;
		checked = check;
		this.showNotification = showNotification;
	}

	/**
	 * Reuses the click listener as the change callback and passes it this entry's MenuItem.
	 */
	private void onChanged() {
		if(onMenuItemClickListener != null) {
			onMenuItemClickListener.onMenuItemClick(menuItem);
		}
	}

	/**
	 * The item is made checkable and takes the stored state when it is created, before
	 * onAddedToSubMenu sets its icon.
	 */
	public void addToSubMenu(Context context, MenuBuilder builder, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		addMenuItem(context, subMenu, 0);
		menuItem.setCheckable(true);
		menuItem.setChecked(checked);
	}

	public boolean getChecked() {
		return checked;
	}

	@Override
	protected String getDbValue() {
		// Stored as "true" or "false".
		return String.valueOf(checked);
	}

	/**
	 * Reads the MenuItem, so it needs addToSubMenu to have run first. getChecked returns the field
	 * and works at any time.
	 */
	public boolean isChecked() {
		return menuItem.isChecked();
	}

	@Override
	public void onAddedToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		super.onAddedToSubMenu(context, toolbar, topMenuItemId, subMenu);
		updateIcon(context);
	}

	@Deprecated
	public void setChecked(Context context, boolean checked) {
		this.checked = checked;
		if(menuItem != null) {
			menuItem.setChecked(checked);
			updateIcon(context);
		}
	}

	/**
	 * Uses the context stored by onBeforeAddToSubMenu. Before that, only the field changes,
	 * because there is no MenuItem yet and updateIcon returns early.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if(menuItem != null) {
			menuItem.setChecked(checked);
			updateIcon(context);
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case. Null or any other text
	 * unchecks. Restoring also calls the click listener.
	 */
	@Override
	protected void setDbValue(String s) {
		setChecked(Boolean.parseBoolean(s));
		onChanged();
	}

	/**
	 * Uses one resource for both states and for the base iconRes, so the icon no longer changes
	 * with the check state.
	 */
	public void setIcon(int iconRes) {
		this.iconRes = iconRes;
		iconOnRes = iconRes;
		iconOffRes = iconRes;
		updateIcon(context);
	}

	protected void setOnMenuItemClickListener(final Context context, int topMenuItemId) {
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Toggles from the MenuItem's current check mark rather than from the field.
				setChecked(context, !item.isChecked());
				if(showNotification) {
					String msg = label + " " + context.getString(checked ? R.string.t_enabled : R.string.t_disabled);
					AH.showMessage(toolbar, msg, true);
				}
				onChanged();
				return true;
			}
		});
	}

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	/**
	 * An iconOnRes of 0 or less removes the icon. A checked entry shows the selected version of
	 * its on icon only when it is the top-level item (topMenuItemId equals menuId). A checked
	 * entry inside a submenu shows the off icon.
	 */
	protected void updateIcon(Context context) {
		if(menuItem == null || context == null) {
			return;
		}
		Drawable icon = null;
		if(iconOnRes > 0) {
			if(checked) {
				if(topMenuItemId == menuId) {
					icon = DH.getSelectedDrawable(context, iconOnRes);
					menuItem.setIcon(icon);
				} else {
					menuItem.setIcon(iconOffRes);
				}
			} else {
				menuItem.setIcon(iconOffRes);
			}
		} else
			menuItem.setIcon(null);
	}
}
