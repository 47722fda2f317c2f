package com.solvelin.appsupport.components.menu;

/**
 * The older appsupport spinner that BitmapEditor's tools build: an AbstractSpinnerMenu of String
 * values (an item's label when it is given no value); the item whose value equals the selected
 * one starts checked.
 */
public class SpinnerMenu extends AbstractSpinnerMenu<String> {

	public interface OnItemSelectedListener extends AbstractSpinnerMenu.OnItemSelectedListener<String> {
	}

	public SpinnerMenu(String label, String selectedValue) {
		this(label, 0, selectedValue);
	}

	public SpinnerMenu(String label, int iconRes, String selectedValue) {
		super(null, label, iconRes, selectedValue);
	}

	public SpinnerMenu add(String label, int iconRes) {
		return add(label, label, iconRes);
	}

	public SpinnerMenu add(String label, String value, int iconRes) {
		add(value, label, value, iconRes);
		return this;
	}
}
