/*
 * Presents an in-house ad as a dialog behind the Ad interface, always reporting itself loaded.
 * setAdListener must come before loadAd or show, since both call the listener directly.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;

public class SelfInterstitialAd implements Ad {
	private AdListener adListener;

	SelfInterstitialAd() {
	}

	@Override
	public String getAnalyticsAdInfo() {
		return "SI";
	}

	@Override
	public boolean isSlow() {
		return false;
	}

	@Override
	public String getAdUnitId() {
		return null;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public void loadAd(Context context) {
		adListener.onAdLoaded();
	}

	@Override
	public void show(Activity activity) {
		DialogSelfAd.show(activity, new Runnable() {
			@Override
			public void run() {
				adListener.onAdClosed();
			}
		});
		// onAdOpened fires as soon as the dialog is requested, while onAdClosed comes later from
		// the dialog's Runnable.
		adListener.onAdOpened();
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}
}
