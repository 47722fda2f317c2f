package com.solvelin.ads;

/**
 * Events of an Ad, reported by its platform. Error codes follow the platform's mapping
 * (0 internal error, 1 invalid request, 2 network error, 3 no fill).
 */
public interface AdListener {

	void onAdLeftApplication();

	void onRewarded();

	void onAdOpened();

	void onAdFailedToLoad(int errorCode);

	void onAdClosed();

	void onAdLoaded();
}
