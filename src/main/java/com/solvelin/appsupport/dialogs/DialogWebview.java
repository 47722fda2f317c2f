package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;

/**
 * Shows an HTML text of the app (privacy policy, terms of service) in a WebView dialog.
 */
public class DialogWebview {

	public static void showPrivacyPolicy(Context context, Runnable onClose) {
		show(context, context.getString(R.string.t_consent_privacy_policy), context.getString(R.string.privacy_policy_html), onClose);
	}

	public static void showTermsOfService(Context context, Runnable onClose) {
		show(context, context.getString(R.string.t_terms_of_service), context.getString(R.string.terms_of_service_html), onClose);
	}

	/** @param onClose may be null; runs once the dialog is gone */
	public static void show(Context context, CharSequence title, String html, final Runnable onClose) {
		WebView webView = new WebView(context);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		new MaterialAlertDialogBuilder(context)
				.setTitle(title)
				.setView(webView)
				.setPositiveButton(R.string.t_Close, null)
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
