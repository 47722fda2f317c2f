// Stand-in (User Messaging Platform, not served): consent is not required where this runs, so no form is ever shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

	private static ConsentInformation consentInformation;

	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if(consentInformation == null)
			consentInformation = new ConsentInformation();
		return consentInformation;
	}

	/**
	 * A form is needed only while consent is required; here it never is, so the form counts as
	 * dismissed at once, with no error.
	 */
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		dismissWithoutForm(listener);
	}

	/**
	 * Privacy options are offered only where consent is required; here the form counts as
	 * dismissed at once, with no error.
	 */
	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		dismissWithoutForm(listener);
	}

	private static void dismissWithoutForm(final ConsentForm.OnConsentFormDismissedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentFormDismissed(null);
			}
		});
	}
}
