package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.solvelin.appsupport.R;
import com.zalvotec.debug.DIM;

/**
 * Asks for one line of text. OK passes the text to the listener, which returns false to keep the
 * dialog open (e.g. to let the user correct the text); Cancel closes it without calling the
 * listener.
 */
public class DialogPrompt {

	public interface OnConfirmListener {
		/** @return true to close the dialog, false to keep it open */
		boolean onConfirm(String text);
	}

	public static AlertDialog show(Context context, String title, String initialText, boolean capitalised, OnConfirmListener listener) {
		int inputType = InputType.TYPE_CLASS_TEXT | (capitalised ? InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0);
		return show(context, title, null, initialText, inputType, listener);
	}

	public static AlertDialog showCapitalised(Context context, String title, String initialText, OnConfirmListener listener) {
		return show(context, title, initialText, true, listener);
	}

	/**
	 * @param hint shown in the empty field; may be null
	 * @param inputType an InputType value; 0 for plain text
	 */
	public static AlertDialog show(Context context, String title, String hint, String initialText, int inputType, final OnConfirmListener listener) {
		TextInputLayout inputLayout = new TextInputLayout(context);
		int p = DIM.px(context, 20);
		inputLayout.setPadding(p, p / 2, p, 0);
		final EditText editText = new EditText(context);
		editText.setId(R.id.prompt_text);
		editText.setSingleLine(true);
		editText.setInputType(inputType != 0 ? inputType : InputType.TYPE_CLASS_TEXT);
		if (initialText != null) {
			editText.setText(initialText);
			editText.setSelection(initialText.length());
		}
		inputLayout.addView(editText);
		inputLayout.setHint(hint);

		final AlertDialog dialog = new MaterialAlertDialogBuilder(context)
				.setTitle(title)
				.setView(inputLayout)
				.setPositiveButton(R.string.t_Ok, null)
				.setNegativeButton(R.string.t_Cancel, null)
				.show();
		// set after show(), so the button does not close the dialog by itself
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener.onConfirm(editText.getText().toString()))
					dialog.dismiss();
			}
		});
		return dialog;
	}
}
