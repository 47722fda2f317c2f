package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/**
 * An ads network the app can use. AdManager keeps the platforms whose initialize returned true.
 */
public interface AdsPlatform {

	boolean hasAdType(AdType adType);

	/**
	 * @return the name of the string resource holding the ad code for adType
	 */
	String getAdCodePlatformKey(AdType adType);

	Ad getNewAppOpenAd(Context context, String adCode);

	Ad getNewInterstitialAd(Context context, String adCode);

	Ad getNewRewardedAd(Context context, String adCode);

	boolean initialize(Context context);

	void onStart(Activity activity);

	void onStop(Activity activity);

	/**
	 * @return true if the platform's ads are shown only when an ad is forced
	 */
	boolean onlyShowWhenForced();
}
