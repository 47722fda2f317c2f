// Stand-in (Google Mobile Ads, not served): the ad server of the stand-in; nothing is fetched and every valid request answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class NoFillAdServer {

	private NoFillAdServer() {
	}

	/**
	 * Answers a load on the main thread, later, as the ad server would: a request without
	 * context, ad unit id, request or callback is invalid; any other has no ad to fill it.
	 */
	public static void load(Context context, String adUnitId, AdRequest adRequest, final AdLoadCallback<?> callback) {
		final LoadAdError error;
		if(context == null || adUnitId == null || adUnitId.isEmpty() || adRequest == null)
			error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request.");
		else
			error = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdFailedToLoad(error);
			}
		});
	}
}
