// Stand-in (User Messaging Platform, not served): the app's consent state; an update finds consent not required.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

	private volatile int consentStatus = ConsentStatus.UNKNOWN;

	ConsentInformation() {
	}

	/**
	 * Answers at once, on the main thread: consent is not required here.
	 */
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				consentStatus = ConsentStatus.NOT_REQUIRED;
				onSuccess.onConsentInfoUpdateSuccess();
			}
		});
	}

	public int getConsentStatus() {
		return consentStatus;
	}

	public boolean canRequestAds() {
		return consentStatus == ConsentStatus.NOT_REQUIRED;
	}

	public boolean isConsentFormAvailable() {
		return false;
	}

	public static final class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;

		private ConsentStatus() {
		}
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}
}
