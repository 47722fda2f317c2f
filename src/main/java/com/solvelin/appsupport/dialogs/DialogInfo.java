package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;

/**
 * A message with one button. onClose (may be null) runs once when the dialog goes away, by the
 * button or by a cancel.
 */
public class DialogInfo {

	public static void show(Context context, CharSequence title, CharSequence message) {
		show(context, title, message, null, null);
	}

	public static void show(Context context, CharSequence title, CharSequence message, Runnable onClose) {
		show(context, title, message, null, onClose);
	}

	/**
	 * @param buttonText the button's text; null for OK. Callers on other threads (e.g. a failed
	 *                   image load) get the dialog shown on the activity's UI thread.
	 */
	public static void show(final Context context, final CharSequence title, final CharSequence message, final CharSequence buttonText, final Runnable onClose) {
		if (Looper.myLooper() != Looper.getMainLooper() && context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					show(context, title, message, buttonText, onClose);
				}
			});
			return;
		}
		new MaterialAlertDialogBuilder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonText != null ? buttonText : context.getString(R.string.t_Ok), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (onClose != null)
							onClose.run();
					}
				})
				.show();
	}
}
