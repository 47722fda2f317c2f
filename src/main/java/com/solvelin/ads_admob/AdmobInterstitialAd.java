/*
 * Wraps one interstitial ad from the SDK behind the app's Ad interface, with no expiry check.
 * loadAd asks the SDK asynchronously; on success the ad is stored and given a full-screen
 * callback, and on failure the field is cleared. Both outcomes go to the listener, so
 * setAdListener must come first. The stored ad serves one show.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobInterstitialAd implements Ad {

	private InterstitialAd ad;
	private AdListener adListener;

	String adCode;

	AdmobInterstitialAd(Context context, String adCode) {
		this.adCode = adCode;
	}

	@Override
	public boolean isSlow() {
		return true;
	}

	@Override
	public boolean isLoaded() {
		return ad != null;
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
		// Prefix "AIN" plus indices 28–29 of a code longer than 32 characters, else the whole
		// code.
		return "AIN" + (adCode != null && adCode.length() > 32 ? adCode.substring(28, 30) : adCode);
	}

	@Override
	public void loadAd(Context context) {
		InterstitialAdLoadCallback ad_cb =
			new InterstitialAdLoadCallback() {

				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					// Handle the error
					D.w("Err: #" + adError.getCode() + ", " + adError.getMessage());
					// Clears any ad from an earlier load so isLoaded reports false after a failed
					// reload.
					ad = null;
					adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
				}

				@Override
				public void onAdLoaded(InterstitialAd _ad) {
					ad = _ad;
					ad.setFullScreenContentCallback(new FullScreenContentCallback() {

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
							// A failure to show is reported through the same listener method as a
							// failure to load, with the mapped error code.
							adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
						}

						@Override
						public void onAdImpression() {

						}

						@Override
						public void onAdShowedFullScreenContent() {
							ad = null; // single use only
							adListener.onAdOpened();
						}
					});
					adListener.onAdLoaded();
				}
			};
		InterstitialAd.load(context, adCode, AdmobAdsPlatform.getNewRequest(context), ad_cb);
	}

	@Override
	public void show(Activity activity) {
		// Requires a loaded ad; ad is null before a successful load and once the ad has been
		// shown.
		ad.show(activity);
	}
}
