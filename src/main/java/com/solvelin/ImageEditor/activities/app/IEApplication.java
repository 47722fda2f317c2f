/*
 * Supplies the image editor's ad unit codes and startup activity on top of TEApplication. Admob
 * codes are getAdmobCodePref plus a fixed suffix chosen by ad type, and the main activity is the
 * search screen.
 */
package com.solvelin.ImageEditor.activities.app;

import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.ads.AdType;
import com.solvelin.appsupport.activity.BaseApplication;

public class IEApplication extends TEApplication {
	@Override
	public String getAdCodeString(BaseApplication.AdsPlatformType adsPlatformType, AdType adType, boolean alternateCode) {
		if(adsPlatformType == BaseApplication.AdsPlatformType.Admob) {
			String prefix = getAdmobCodePref();
			if(adType == AdType.Rewarded)
				return prefix + "REWARDED_AD_UNIT_ID";
			if(adType == AdType.AppOpen)
				return prefix + "APP_OPEN_AD_UNIT_ID";
			// Interstitial is the only other accepted type; anything else throws an Error rather
			// than returning null.
			if(adType != AdType.Interstitial)
				throw new Error("Unsupported adType=" + adType);
			return prefix + (alternateCode ? "ALT_INTERSTITIAL_AD_UNIT_ID" : "INTERSTITIAL_AD_UNIT_ID");
		}
		// Platforms other than Admob get null.
		return null;
	}

	@Override
	protected Class<?> getMainActivityClass() {
		return IESearchActivity.class;
	}

}
