/*
 * Provides a deprecated ProgressDialog subclass and a static factory that builds, configures and
 * shows a ProgressDialog whose dismiss is posted to the context's main looper and reports
 * failures.
 */
package com.zalvotec.ads;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.zalvotec.analytics.A;

@Deprecated
public class ExtProgressDialog extends ProgressDialog
{
	public ExtProgressDialog(Context context)
	{
		super(context);
	}

	public ExtProgressDialog(Context context, int theme)
	{
		super(context, theme);
	}

	/**
	 * Always posts, even on the main thread, so the runnable runs later rather than inline.
	 */
	private static void _runOnUI(final Context context, final Runnable runnable)
	{
		Handler mainHandler = new Handler(context.getMainLooper());
		mainHandler.post(runnable);
	}

	@Deprecated
	public static ProgressDialog showSafe(final Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, final DialogInterface.OnCancelListener cancelListener)
	{
		// The returned dialog is an anonymous ProgressDialog, not an ExtProgressDialog.
		final ProgressDialog progressDialog = new ProgressDialog(context)
		{
			void _dismissDialogSafeOnlyOnUI()
			{
				try
				{
					super.dismiss();
				} catch (Throwable e)
				{
					// Only an IllegalArgumentException whose message mentions not being attached
					// to the window manager skips reporting; every throwable is still printed.
					if (!(e instanceof IllegalArgumentException) || !(e.getMessage() != null && e.getMessage().contains("not attached to window manager")))
					{
						A.sendNonFatalException(e);
					}
					e.printStackTrace();
				}
			}

			@Override
			public void dismiss()
			{
				// dismiss returns before the dialog is actually closed.
				_runOnUI(context, new Runnable()
				{
					@Override
					public void run()
					{
						_dismissDialogSafeOnlyOnUI();
					}
				});
			}
		};
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(cancelable);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();
		return progressDialog;
	}
}
