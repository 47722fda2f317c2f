package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/**
 * One fullscreen ad of a platform. Its AdListener must be set before loadAd or show.
 */
public interface Ad {

	boolean isSlow();

	boolean isLoaded();

	void setAdListener(AdListener adListener);

	String getAdUnitId();

	String getAnalyticsAdInfo();

	void loadAd(Context context);

	void show(Activity activity);
}
