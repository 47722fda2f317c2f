/*
 * Adapts TextWatcher to a single callback: only onTextChanged forwards, without the text or
 * positions, and the before and after hooks do nothing, so a subclass implements one argument-less
 * method.
 */
package com.solvelin.appsupport.runnables;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class OnTextChangedListener implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onTextChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {}

	///////////////////////////////////////////////////////////////
	// listener
	///////////////////////////////////////////////////////////////

	public abstract void onTextChanged();

}
