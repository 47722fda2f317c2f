// Stand-in (Google Mobile Ads, not served): told when MobileAds.initialize completed.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

	void onInitializationComplete(InitializationStatus initializationStatus);
}
