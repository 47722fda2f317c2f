// Stand-in (Google Mobile Ads, not served): an app open ad; loads answer "no fill", so none is ever made.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.NoFillAdServer;

public abstract class AppOpenAd {

	public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback loadCallback) {
		NoFillAdServer.load(context, adUnitId, adRequest, loadCallback);
	}

	public abstract String getAdUnitId();

	public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

	public abstract void show(Activity activity);

	public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
	}
}
