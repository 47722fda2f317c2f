// Stand-in (legacy AdMob SDK com.google.ads, not served) for the banner view the old editor
// (com.zalvotec.ImageEditor) shows: a view that loads nothing and stays empty.
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private final AdSize adSize;
	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
	}

	/**
	 * Nothing is fetched: the request is dropped and the view stays empty.
	 */
	public void loadAd(AdRequest request) {
	}
}
