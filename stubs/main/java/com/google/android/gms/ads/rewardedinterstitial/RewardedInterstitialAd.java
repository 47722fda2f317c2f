// Stand-in (Google Mobile Ads, not served): a rewarded interstitial ad; loads answer "no fill", so none is ever made.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.NoFillAdServer;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedInterstitialAd {

	public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedInterstitialAdLoadCallback loadCallback) {
		NoFillAdServer.load(context, adUnitId, adRequest, loadCallback);
	}

	public abstract String getAdUnitId();

	public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

	public abstract void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener);
}
