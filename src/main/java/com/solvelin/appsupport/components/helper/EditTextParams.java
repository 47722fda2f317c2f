package com.solvelin.appsupport.components.helper;

import android.widget.EditText;

/**
 * An edit field together with the listener told when its text was changed, e.g. by the numpad popup.
 */
public class EditTextParams {

	public interface OnEditTextChangedListener {
		/** @param fromNumpad true when the text was committed by the numpad popup or by leaving the field */
		void onTextChanged(boolean fromNumpad);
	}

	public EditText et;
	public OnEditTextChangedListener onEditTextChangedListener;

	public EditTextParams(EditText et, OnEditTextChangedListener onEditTextChangedListener) {
		this.et = et;
		this.onEditTextChangedListener = onEditTextChangedListener;
	}
}
