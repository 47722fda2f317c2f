/*
 * Watches keys before the input method sees them and, when back is released, hands the listener
 * this field and its current text; the key then goes on as usual, so the keyboard still closes.
 */
package com.zalvotec.BitmapEditor.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the back key closes the soft keyboard.
 */
public class EditTextBackEvent extends EditText {

	public interface EditTextImeBackListener {
		void onImeBack(EditTextBackEvent ctrl, String text);
	}

	private EditTextImeBackListener onImeBack;

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release counts, so one press gives one call; with no listener set nothing is
		// reported.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBack != null)
			onImeBack.onImeBack(this, getText().toString());
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		onImeBack = listener;
	}
}
