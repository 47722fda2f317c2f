package com.solvelin.appsupport.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.DIM;

/**
 * The app's own first-start consent dialog (consent version 1): a welcome text, what the ads use,
 * a link to the privacy policy and an Accept button. Accepting records the consent in the app's
 * settings, then onClosed runs. The dialog can't be dismissed any other way.
 */
public class DialogConsent {

	public static AlertDialog show(final BaseActivity activity, Runnable1<LinearLayout> populateInfo, final Runnable onClosed) {
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int p = DIM.px(activity, 24);
		content.setPadding(p, p / 2, p, 0);
		if (populateInfo != null)
			populateInfo.run(content);
		TextView message = new TextView(activity);
		message.setText(R.string.t_consent_message);
		message.setPadding(0, p / 2, 0, 0);
		content.addView(message);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(content);

		final AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.t_consent_title)
				.setView(scrollView)
				.setCancelable(false)
				.setPositiveButton(R.string.t_consent_accept, null)
				.setNeutralButton(R.string.t_consent_privacy_policy, null)
				.show();
		// set after show(), so the policy button keeps the dialog open
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogWebview.showPrivacyPolicy(activity, null);
			}
		});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.app.updatePPConsent(true);
				A.sendBehaviorEvent("privacy_policy", "accepted");
				dialog.dismiss();
				if (onClosed != null)
					onClosed.run();
			}
		});
		return dialog;
	}
}
