/*
 * Builds a submenu that acts as a single-choice list of CheckMenu items, each tied to a value of
 * type T. checkMenus and values are parallel lists filled together by add, so an item's index is
 * also the index of its value. Clicking an item makes it the selection, unchecks the others, can
 * copy its icon onto the parent item, and notifies the OnItemSelectedListener. For storage, the
 * submenu saves the dbName of the selected item as its one value.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.MenuItem;

import com.solvelin.appsupport.R;

import java.util.ArrayList;

public class AbstractSpinnerMenu<T> extends SubMenu {
	private ArrayList<CheckMenu> checkMenus = new ArrayList<>();
	private T selectedValue;
	CheckMenu selectedCheckMenu;
	/**
	 * True when the spinner is built without its own icon (iconRes 0). It then shows the icon of
	 * the selected item.
	 */
	private boolean useIconFromSelectedItem = false;
	private ArrayList<T> values = new ArrayList<>();
	private OnItemSelectedListener<T> onItemSelectedListener;

	public AbstractSpinnerMenu(String dbName, String label, T value) {
		this(dbName, label, 0, value);
	}

	public AbstractSpinnerMenu(String dbName, String label, int iconRes,
	                           T selectedValue) {
		super(label, iconRes);
		this.dbName = dbName;
		this.selectedValue = selectedValue;
		this.useIconFromSelectedItem = iconRes == 0;
	}

	public interface OnItemSelectedListener<T> {
		void onItemSelected(int index, T value);
	}

	/**
	 * Finds the index of the selected item and passes the value at that same index in values.
	 */
	private void onChanged() {
		if(onItemSelectedListener != null) {
			int i = checkMenus.indexOf(selectedCheckMenu);
			onItemSelectedListener.onItemSelected(i, values.get(i));
		}
	}

	private void uncheckOthers() {
		for(CheckMenu m : checkMenus) {
			if(m != selectedCheckMenu)
				m.setChecked(false);
		}
	}

	public AbstractSpinnerMenu<T> add(final String dbName, final String label,
	                                  final T value, final int iconOnOff) {
		return add(dbName, label, value, iconOnOff, iconOnOff);
	}

	/**
	 * value must not be null, because equals is called on it. An item whose value equals the
	 * initial selection starts checked. With equal values, each is checked, and the last one added
	 * becomes selectedCheckMenu.
	 */
	public AbstractSpinnerMenu<T> add(final String dbName, final String label,
	                                  final T value, final int iconOn, final int iconOff) {
		values.add(value);
		final boolean checked = value.equals(selectedValue);
		if(useIconFromSelectedItem && checked)
			iconRes = iconOn;
		final CheckMenu m = new CheckMenu(dbName, label, iconOn, iconOff, checked, null, null) {
			@Override
			protected void setOnMenuItemClickListener(final Context context, final int topMenuItemId) {
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(!item.isChecked()) {
							boolean newChecked = !item.isChecked();
							setChecked(newChecked);
						}
						String msg = label + " " + context.getString(checked ? R.string.t_enabled : R.string.t_disabled);
						showMessage(msg);
						if(onMenuItemClickListener != null)
							onMenuItemClickListener.onMenuItemClick(item);
						return true;
					}
				});
			}
		};
		// Stored as the item's onMenuItemClickListener, so it runs after the item has checked
		// itself.
		m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				selectedCheckMenu = m;
				selectedValue = value;
				uncheckOthers();
				if(useIconFromSelectedItem) {
					// The icon can only be copied once parent has been set and is an Android
					// SubMenu.
					if(m.parent instanceof android.view.SubMenu) {
						((android.view.SubMenu) m.parent).getItem().setIcon(item.getIcon());
					}
				}
				onChanged();
				return false;
			}
		});
		checkMenus.add(m);
		super.add(m);
		if(checked)
			selectedCheckMenu = m;
		return this;
	}

	@Override
	protected boolean hasDbSubItems() {
		return false;
	}

	/**
	 * Throws an Error when no item is selected, for example when no added value equalled the
	 * initial one.
	 */
	@Override
	protected String getDbValue() {
		if(selectedCheckMenu == null) {
			throw new Error("Invalid selectedCheckMenu=" + selectedCheckMenu
					+ " for this=" + this);
		}
		return selectedCheckMenu.dbName;
	}

	/**
	 * Checks the item at index without calling the listener. An index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public void selectRadioButton(int index) {
		for(CheckMenu m : checkMenus) {
			m.setChecked(false);
		}
		selectedCheckMenu = checkMenus.get(index);
		selectedCheckMenu.setChecked(true);
	}

	/**
	 * Checks the item whose dbName equals s and unchecks the rest. The listener runs only if some
	 * item matched. If none matched, nothing is selected.
	 */
	@Override
	protected void setDbValue(String s) {
		selectedCheckMenu = null;
		for(CheckMenu m : checkMenus) {
			if(m.dbName.equals(s)) {
				selectedCheckMenu = m;
				m.setChecked(true);
			} else
				m.setChecked(false);
		}
		if(selectedCheckMenu != null)
			onChanged();
	}

	public AbstractSpinnerMenu setOnItemSelectedListener(OnItemSelectedListener<T> onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;

		return this;
	}

	/**
	 * Only changes the check marks, with no listener call. selectedCheckMenu and selectedValue
	 * stay as they were. An index outside the list unchecks every item.
	 */
	public void setSelectedIndex(int index) {
		for(int i = 0; i < checkMenus.size(); i++) {
			CheckMenu m = checkMenus.get(i);
			m.setChecked(i == index);
		}
	}

	@Override
	public String toString() {
		return "AbstractSpinnerMenu{" +
				"dbName='" + dbName + '\'' +
				",selectedValue='" + selectedValue + '\'' +
				",selectedCheckMenu='" + selectedCheckMenu + '\'' +
				'}';
	}
}
