/*
 * A text field for editing a color as hex digits, which parses the text into an ARGB int and
 * reports it to a listener with fromTouch false. Two input modes exist: with the numpad, a touch
 * opens a numpad popup in place of the soft keyboard and the text is parsed when focus leaves the
 * field; without it, every text change is parsed. Bad text leaves the stored color unchanged and
 * shows an error on the TextInputLayout. setColor writes the color back into the field, which in
 * keyboard mode fires the text watcher again.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.COL;
import com.google.android.material.textfield.TextInputLayout;
import com.zalvotec.debug.KB;

public class HexEditView extends LinearLayout implements ColorPickerView.ColorSelector {
	private EditText edit;
	private TextInputLayout textInputLayout;
	private OnColorChangedListener listener;

	private int color;

	/**
	 * System.nanoTime of the last numpad popup, used to ignore touches within one second of it.
	 */
	private long lastTimeShownNumpad;

	public HexEditView(Context context, boolean supportNumpad) {
		super(context);
		init(supportNumpad);
	}

	private void init(boolean supportNumpad) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_edit_hex, null);
		addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		textInputLayout = view.findViewById(R.id.textInputLayout);
		edit = view.findViewById(R.id.color_hex_edit);
		// Both the numpad and the keyboard path end in onHexChanged; the fromNumpad flag is not
		// used here.
		prepareEditText(getContext(), edit, supportNumpad, new EditTextParams.OnEditTextChangedListener() {
            @Override
            public void onTextChanged(boolean fromNumpad) {
                onHexChanged();
            }
        });
	}

	private void onColorChanged(boolean fromTouch) {
		if(listener != null)
			listener.onColorChanged(getColor(), fromTouch);
	}

	/**
	 * Prefixes pad_char until the length reaches target_len; for example padLeft("FF", '0', 6)
	 * returns "0000FF", and input already long enough is returned as it is.
	 */
	private String padLeft(String src, char pad_char, int target_len) {
		if(src.length() >= target_len)
			return src;

		StringBuilder sb = new StringBuilder();
		for(int i = src.length(); i < target_len; i++) {
			sb.append(pad_char);
		}
		sb.append(src);
		return sb.toString();
	}

	@Override
	public int getColor() {
		return color;
	}

	void onHexChanged() {
		try {
			String hex = edit.getText().toString();
			// A "0x" prefix is removed first and then "#"; the "0x" check is case sensitive.
			if(hex.startsWith("0x"))
				hex = hex.substring(2);
			if(hex.startsWith("#"))
				hex = hex.substring(1);
			// Six digits get full alpha, so "#00FF00" becomes "FF00FF00"; any other length besides
			// 8 goes to the error branch.
			if(hex.length() == 6)
				hex = "FF" + hex;
			if(hex.length() != 8)
				throw new Exception();
			// Eight digits can exceed the int range, so they are parsed as a long and cast, which
			// keeps the low 32 bits: "FF00FF00" gives 4278255360, which becomes -16711936. Non-hex
			// characters throw and land in the catch.
			color = (int) Long.parseLong(hex, 16);

			textInputLayout.setError(null);

			onColorChanged(false);
		} catch(Exception ex) {
			// On failure the stored color stays as it was and the listener is not called.
			textInputLayout.setError("Invalid color hex code");
		}
	}

	public void prepareEditText(Context context, EditText edit, boolean numpad, EditTextParams.OnEditTextChangedListener onEditTextChangedListener) {
		// Numpad mode: the soft keyboard is hidden, and the EditTextParams wraps the field and
		// callback for the popup.
		if(numpad) {
			KB.hideKeyboard(context, edit);
			final EditTextParams etp = new EditTextParams(edit, onEditTextChangedListener);
			edit.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 1e9 ns is one second, so repeat touches open no second popup; returning true
					// consumes every touch, so the default cursor and keyboard handling never
					// runs.
					if(System.nanoTime() - lastTimeShownNumpad > 1e9f) {
						EditText edit = (EditText) v;

						lastTimeShownNumpad = System.nanoTime();

						AH.requestFocusWithoutKeyboard(context, v);
						edit.selectAll();

						new NumpadPopupWindow(context, null, R.attr.listPopupWindowStyle, true).show(etp);
					}
					return true;
				}
			});
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText edit = (EditText) v;
					// Gaining focus selects all and hides the keyboard; losing focus reports the
					// edit with fromNumpad true.
					if(v.isFocused()) {
						edit.selectAll();
						KB.hideKeyboard(context, v);
					} else
						onEditTextChangedListener.onTextChanged(true);
				}
			});

		} else {
			// Keyboard mode: each change to the text triggers a parse.
			edit.setSelectAllOnFocus(true);
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					onEditTextChangedListener.onTextChanged(false);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
	}

	@Override
	public void setColor(int color) {
		if(color == this.color)
			return;

		this.color = color;
		// In keyboard mode this setText fires the watcher, so the text is parsed again and the
		// listener may be called.
		edit.setText(COL.getShortHexNoHash(color));
		textInputLayout.setError(null);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public interface OnColorChangedListener {
		/**
		 * Called when the color has changed.
		 *
		 * @param newColor
		 *            The new color expressed in ARGB
		 * @param fromTouch
		 *            Whether the change is part of an ongoing touch
		 */
		public void onColorChanged(int newColor, boolean fromTouch);
	}
}
