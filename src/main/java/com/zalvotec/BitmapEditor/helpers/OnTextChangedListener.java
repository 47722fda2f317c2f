package com.zalvotec.BitmapEditor.helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose users override only onTextChanged; the before and after hooks do nothing.
 */
public abstract class OnTextChangedListener implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void afterTextChanged(Editable s) {}

}
