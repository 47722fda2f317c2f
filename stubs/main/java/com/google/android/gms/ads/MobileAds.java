// Stand-in (Google Mobile Ads, not served): SDK set-up; keeps the settings, reaches no server.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

	private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
	private static boolean appMuted;

	/**
	 * Completes later on the main thread; no adapter is there to start.
	 */
	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(listener != null)
					listener.onInitializationComplete(new InitializationStatus() { });
			}
		});
	}

	public static void setAppMuted(boolean muted) {
		appMuted = muted;
	}

	public static void setRequestConfiguration(RequestConfiguration configuration) {
		requestConfiguration = configuration;
	}

	public static RequestConfiguration getRequestConfiguration() {
		return requestConfiguration;
	}
}
