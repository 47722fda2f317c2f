/*
 * Wraps one app open ad from the SDK behind the app's Ad interface. setAdListener must be called
 * before loadAd, because the load callback and the full-screen callback it installs both report to
 * that listener. A successful load stores the ad with its load time. isLoaded accepts it only for
 * four hours, and showing it clears the field so each loaded ad is shown once.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AdmobAppOpenAd implements Ad {
	private AdListener adListener;
	private AppOpenAd ad = null;
	/**
	 * Stays 0 until the first load, so the age check in isLoaded is only meaningful once ad is
	 * set.
	 */
	private long loadTime = 0; // timestamp when loaded ad
	String adCode;

	AdmobAppOpenAd(Context context, String adCode) {
		this.adCode = adCode;
	}

	/**
	 * Checks whether the ad was loaded less than the given number of hours ago.
	 */
	private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
		long dateDifference = (new Date()).getTime() - this.loadTime;
		long numMilliSecondsPerHour = 3600000;
		// With numHours 4 the limit is 3600000 × 4 = 14400000 ms; an ad loaded 14400001 ms ago
		// counts as expired.
		return (dateDifference < (numMilliSecondsPerHour * numHours));
	}

	@Override
	public boolean isSlow() {
		return false;
	}

	@Override
	public boolean isLoaded() {
		return ad != null && wasLoadTimeLessThanNHoursAgo(4);
	}

	@Override
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	public String getAdUnitId() {
		return ad.getAdUnitId();
	}

	@Override
	public String getAnalyticsAdInfo() {
		// Uses the characters at indices 28 and 29 when the code is longer than 32 characters,
		// else the whole code; a null code gives "AAOnull".
		return "AAO" + (adCode != null && adCode.length() > 32 ? adCode.substring(28, 30) : adCode);
	}

	@Override
	public void loadAd(Context context) {
		// Create a new ad request.
		if (adCode == null)
			throw new Error("Invalid adCode=" + adCode);

		AppOpenAd.AppOpenAdLoadCallback loadCallback =
			new AppOpenAd.AppOpenAdLoadCallback() {


				@Override
				public void onAdLoaded(AppOpenAd ad) {
					// Called when an app open ad has loaded.
					loadTime = (new Date()).getTime();
					AdmobAppOpenAd.this.ad = ad;
					AdmobAppOpenAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {

						@Override
						public void onAdClicked() {
							adListener.onAdLeftApplication();
						}

						@Override
						public void onAdDismissedFullScreenContent() {
							adListener.onAdClosed();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
						}

						@Override
						public void onAdImpression() {

						}

						@Override
						public void onAdShowedFullScreenContent() {
							// After this isLoaded is false until loadAd is called again.
							AdmobAppOpenAd.this.ad = null; // single use only
							adListener.onAdOpened();
						}
					});
					adListener.onAdLoaded();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError e) {
					adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(e.getCode()));
				}
			};

		AppOpenAd.load(context, adCode, AdmobAdsPlatform.getNewRequest(context), loadCallback);
	}

	@Override
	public void show(Activity activity) {
		// Call only while isLoaded is true; ad is null before a load and after a show.
		ad.show(activity);
	}

}
