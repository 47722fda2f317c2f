/*
 * Supplies in-house ads to the shared ads layer. It reports only the Interstitial type and needs
 * no setup or lifecycle work. Interstitial and app-open requests each get a new
 * SelfInterstitialAd, while rewarded requests get null.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;

public class SelfAdsPlatform implements AdsPlatform {
	@Override
	public boolean onlyShowWhenForced() {
		return true;
	}

	@Override
	public boolean hasAdType(AdType adType) {
		return adType == AdType.Interstitial;
	}

	@Override
	public String getAdCodePlatformKey(AdType adType) {
		return null;
	}

	@Override
	public boolean initialize(Context context) {
		return true;
	}

	@Override
	public void onStart(Activity activity) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	@Override
	public Ad getNewInterstitialAd(Context context, String interstitialId) {
		return new SelfInterstitialAd();
	}

	@Override
	public Ad getNewAppOpenAd(Context context, String appOpenId) {
		return new SelfInterstitialAd();
	}

	@Override
	public Ad getNewRewardedAd(Context context, String rewardedId) {
		return null;
	}
}
