package com.solvelin.ads_self;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * The app's own interstitial: a dialog that points the user to the developer's other apps.
 */
public class DialogSelfAd {

	/**
	 * @param onClosed run once the dialog is gone, whichever way it was closed
	 */
	public static void show(final Activity activity, final Runnable onClosed) {
		new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.ads_self_title)
				.setMessage(R.string.ads_self_message)
				.setPositiveButton(R.string.ads_self_open, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AH.launchDeveloperMarketUrl(activity, activity.getString(R.string.market_developers_name_escaped), "SelfAd");
					}
				})
				.setNegativeButton(R.string.ads_self_close, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						onClosed.run();
					}
				})
				.show();
	}
}
