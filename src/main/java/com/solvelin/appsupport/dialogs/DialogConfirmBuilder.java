package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.activity.BaseActivity;

/**
 * A dialog with a title, a content view and up to three buttons named by buttons(...): the first
 * is the positive button, the second the neutral and the third the negative one. Subclasses
 * answer clicks in onButtonClick, which gets the pressed button's text. The dialog closes on any
 * button and can't be cancelled otherwise, so one of the buttons is always the answer.
 */
public class DialogConfirmBuilder {

	protected final BaseActivity activity;
	protected final String title;
	protected final View content;
	protected CharSequence[] buttons = new CharSequence[0];
	protected CharSequence message;

	public DialogConfirmBuilder(BaseActivity activity, String title, View content) {
		this.activity = activity;
		this.title = title;
		this.content = content;
	}

	/** A dialog whose content is the (styled) message text. */
	public DialogConfirmBuilder(BaseActivity activity, String title, CharSequence message) {
		this(activity, title, (View) null);
		this.message = message;
	}

	public DialogConfirmBuilder buttons(CharSequence... texts) {
		buttons = texts;
		return this;
	}

	/**
	 * Called with the text of the pressed button.
	 * @return true if the click was acted on, false if it only closes the dialog
	 */
	public boolean onButtonClick(CharSequence text) {
		return false;
	}

	public void show() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
				.setTitle(title)
				.setMessage(message)
				.setView(content)
				.setCancelable(false);
		for (int i = 0; i < buttons.length && i < 3; i++) {
			final CharSequence text = buttons[i];
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onButtonClick(text);
				}
			};
			if (i == 0)
				builder.setPositiveButton(text, listener);
			else if (i == 1)
				builder.setNeutralButton(text, listener);
			else
				builder.setNegativeButton(text, listener);
		}
		builder.show();
	}
}
