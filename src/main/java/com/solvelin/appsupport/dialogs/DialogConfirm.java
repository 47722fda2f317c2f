package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.LIS;

/**
 * A question with a positive and a negative button. The listener is called once: true for the
 * positive button, false for the negative one or when the dialog is cancelled (back, outside).
 */
public class DialogConfirm {

	public static void show(Context context, CharSequence title, CharSequence message, LIS.OnFinishedListener listener) {
		show(context, title, message, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), true, listener);
	}

	public static void show(Context context, CharSequence title, CharSequence message, CharSequence positiveText, CharSequence negativeText,
	                        LIS.OnFinishedListener listener) {
		show(context, title, message, positiveText, negativeText, true, listener);
	}

	/**
	 * @param cancelable whether back and a touch outside close the dialog (as the negative answer)
	 */
	public static void show(Context context, CharSequence title, CharSequence message, CharSequence positiveText, CharSequence negativeText,
	                        boolean cancelable, final LIS.OnFinishedListener listener) {
		final boolean[] finished = {false};
		new MaterialAlertDialogBuilder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish(finished, listener, true);
					}
				})
				.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish(finished, listener, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish(finished, listener, false);
					}
				})
				.show();
	}

	/** A message with one action button and Cancel; onAction runs only for the action */
	public static void showActionAndCancel(Context context, CharSequence message, CharSequence actionText, final Runnable onAction) {
		show(context, null, message, actionText, context.getString(R.string.t_Cancel), true, new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean positive) {
				if (positive)
					onAction.run();
			}
		});
	}

	/** A question with OK and Cancel; onOk runs only for OK */
	public static void showOkCancel(Context context, CharSequence title, CharSequence message, final Runnable onOk) {
		show(context, title, message, new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean positive) {
				if (positive)
					onOk.run();
			}
		});
	}

	private static void finish(boolean[] finished, LIS.OnFinishedListener listener, boolean positive) {
		if (finished[0])
			return;
		finished[0] = true;
		if (listener != null)
			listener.onFinished(positive);
	}
}
