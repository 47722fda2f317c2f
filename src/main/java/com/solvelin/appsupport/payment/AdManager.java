/*
 * Decides whether ads may be shown and sends full-screen ad requests to the ad platforms that
 * initialized successfully. The constructor builds the platform list from a resource array, and
 * the first working platform is the default for preloading and activity start/stop. canShowAds
 * combines app flags, purchase state, on-screen state, reshow interval and rewarded no-ads time.
 * The preload and show paths check it first and report -6 to the listener when blocked. The Safe
 * variants turn unexpected errors into a -9 result.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.AdHelper.AdInfo;
import com.zalvotec.ads.FullscreenAd.ExtFullscreenAdListener;
import com.zalvotec.ads.FullscreenAd.FullscreenAdListener;
import com.zalvotec.ads.R;
import com.zalvotec.analytics.A;

import java.util.ArrayList;

public class AdManager {

	private static final boolean DEBUG = false;
	private BaseApplication app;

	/**
	 * Holds the platforms whose initialize call returned true, in resource order; the list is
	 * empty when none initialize.
	 */
	public ArrayList<AdsPlatform> adsPlatforms = new ArrayList<AdsPlatform>();

	public AdManager(BaseApplication app) {
		if(app == null)
			throw new Error("Invalid activity=" + app);
		// AdHelper keeps this as a static flag, so it is shared process-wide and the last
		// constructed manager sets it; getDebugInfo prints it.
		AdHelper.RESHOW_INTERVAL_ADMOB_CONTROLLED = app.getResources().getBoolean(R.bool.reshow_interval_admob_controlled);
		this.app = app;

		// check imported modules
		String modules[] = app.getResources().getStringArray(com.solvelin.ads_admob.R.array.ads_platforms);
		// Every listed module name must map to a known platform; any other name aborts
		// construction with an Error before any platform is initialized.
		ArrayList<AdsPlatform> availablePlatforms = new ArrayList<>();
		for(String m : modules)
			if(m.equals("admob"))
				availablePlatforms.add(new AdmobAdsPlatform());
			else if(m.equals("self"))
				availablePlatforms.add(new SelfAdsPlatform());
			else
				throw new Error("module ads_" + m + " not imported in settings.gradle, adshelper.gradle and above");

		// check platforms/apps that are working properly
		for(AdsPlatform g : availablePlatforms)
			if(g.initialize(app))
				adsPlatforms.add(g);
	}

	/**
	 * With now false, only lasting conditions are checked: the app has ads and no purchase forbids
	 * them. With now true, it also rejects while any ad is on screen, before the reshow interval
	 * has passed and while rewarded no-ads time remains. For example, with an interstitial still
	 * showing, canShowAds(app, true) is false while canShowAds(app, false) can still be true.
	 */
	public static boolean canShowAds(BaseApplication<?> app, boolean now) {
		if(! app.hasAds)
			return false;
		if(now && AdHelper.isAnyAdShowing())
			return false;
		if(app.settInAppPurchases) {
			// A null answer counts as allowed; only an explicit false blocks ads.
			Boolean adsAllowed = InAppBillingHelper.canShowAds(app);
			if(adsAllowed != null && ! adsAllowed)
				return false;
		}
		if(now && ! AdHelper.isInterstitialAdReshowIntervalPassed(app))
			return false;
		if(now && app.hasRewardedAds) {
			SharedPreferences settings = AH.getSettings(app);
			boolean noRewarded = AdHelper.getRemainingRewardedNoAdsTime(settings) > 0;
			if(noRewarded)
				return false;
		}
		return true;
	}

	public static boolean canShowAdsEver(BaseApplication<?> app) {
		return canShowAds(app, false);
	}

	public static boolean canShowAdsNow(BaseApplication<?> app) {
		return canShowAds(app, true);
	}

	/**
	 * Builds a multi-line text report with three parts: per-ad-type platform details from the
	 * instance method, then the gating flags and both canShowAds results, then every stored
	 * preference whose key starts with the ad-show prefix.
	 */
	public static String getDebugInfo(BaseApplication app) {
		SharedPreferences settings = AH.getSettings(app);

		String s = "";
		if(app.adManager != null) {
			for(AdType adType : AdType.values()) {
				s += app.adManager.getDebugInfo(app, adType);
			}
		} else
			s += "app.adManager not initialized";
		s += "\n";

		s += "\n";

		s += "\n";
		s += "\nVars: ";
		s += "\n";
		if(app.settInAppPurchases) {
			boolean noAdsPurchased = ! InAppBillingHelper.canShowAds(app);
			s += "\nNo-Ads purchased: " + noAdsPurchased;
		}
		s += "\nr.int. admob ctr.: " + AdHelper.RESHOW_INTERVAL_ADMOB_CONTROLLED;
		s += "\nhasAds: " + app.hasAds;
		s += "\nhasInstallInterstitialAds: " + app.hasInstallInterstitialAds;
		s += "\nhasLaterInterstitialAds: " + app.hasLaterInterstitialAds;
		s += "\nhasAppOpenAds: " + app.hasAppOpenAds;
		s += "\nhasRewardedAds: " + app.hasRewardedAds;
		s += "\nCan show ads ever: " + canShowAdsEver(app);
		s += "\nCan show ads now: " + canShowAdsNow(app);
		s += AdHelper.getDebugVarsInfo(app);
		s += "\n";

		s += "\n";
		s += "\nShown: ";
		for(String key : settings.getAll().keySet()) {
			String prefix = "__ad_show_";
			if(key.startsWith(prefix))
				s += "\n\n" + key + ": " + settings.getString(key, null);
		}

		return s;
	}


	/**
	 * Throws IndexOutOfBoundsException when no platform initialized; onStart and onStop check for
	 * emptiness first.
	 */
	private AdsPlatform getDefaultAdPlatform() {
		return adsPlatforms.get(0);
	}

	/**
	 * Only lasting conditions are required, so an ad can be preloaded while another is on screen
	 * or the reshow interval is still running. The ad code is updated for the default platform
	 * before loading.
	 */
	private void preloadInterstitialAdIfAppropriate(Activity activity, AdInfo adInfo, FullscreenAdListener adListener) {
		if(canShowAdsEver(app)) {
			AdsPlatform adsPlatform = getDefaultAdPlatform();
			adInfo.updateAdCode(adsPlatform);
			AdHelper.preloadInterstitialAd(activity, adsPlatform, adInfo, adListener);
		} else
			adListener.onInterstitialAdFinished(-6);
	}

	/**
	 * Unlike preloading, this checks the immediate conditions and hands the whole platform list to
	 * AdHelper; it returns false after reporting -6 when blocked.
	 */
	public boolean showInterstitialAdIfPreloaded(Activity activity, AdInfo adInfo, FullscreenAdListener adListener) {
		if(canShowAdsNow(app)) {
			return AdHelper.showInterstitialAdIfPreloaded(activity, adsPlatforms, adInfo, adListener);
		} else {
			adListener.onInterstitialAdFinished(-6);
			return false;
		}
	}

	/**
	 * Checked once before the progress wait and again just before the ad opens, because the answer
	 * can change during the wait. A rewarded ad is the user's own request, so only lasting
	 * conditions apply to it.
	 */
	public void showInterstitialAdWithProgress(Activity activity, AdInfo adInfo, FullscreenAdListener adListener) {
		// For example, a rewarded ad can start before the interstitial reshow interval has passed
		// or while rewarded no-ads time remains.
		if(adInfo.adType == AdType.Rewarded ? canShowAdsEver(app) : canShowAdsNow(app)) {
			AdHelper.showInterstitialAdWithProgress(activity, adsPlatforms, adInfo, false, new ExtFullscreenAdListener(adListener) {

				@Override
				public boolean onInterstitialAdBeforeOpened() {
					return canShowAdsEver(AdManager.this.app);
				}

			});
		} else
			adListener.onInterstitialAdFinished(-6);
	}

	/**
	 * Adds one line per platform that supports the given ad type; an empty string means no
	 * platform offers it.
	 */
	public String getDebugInfo(Context context, AdType adType) {
		String s = "";
		if(adsPlatforms != null)
			for(AdsPlatform adsPlatform : adsPlatforms)
				if(adsPlatform.hasAdType(adType))
					s += "\n" + AdHelper.getDebugPlatformInfo(context, adsPlatform, adType);
		return s;
	}

	///////////////////////////////////////////////////////////////
	// standard routines
	///////////////////////////////////////////////////////////////

	public void onStart(Activity activity) {
		// Only the default platform receives start and stop.
		if(! adsPlatforms.isEmpty())
			getDefaultAdPlatform().onStart(activity);
	}

	public void onStop(Activity activity) {
		if(! adsPlatforms.isEmpty())
			getDefaultAdPlatform().onStop(activity);
	}

	///////////////////////////////////////////////////////////////
	// safe versions
	///////////////////////////////////////////////////////////////

	public void preloadInterstitialAdIfAppropriateSafe(Activity activity, AdInfo adInfo, FullscreenAdListener adListener) {
		// Rethrows only errors whose message starts with the invalid ad code marker. Any other
		// Throwable is shown to the user, logged and reported as non-fatal, and the listener
		// finishes with -9.
		try {
			preloadInterstitialAdIfAppropriate(activity, adInfo, adListener);
		} catch(Throwable ex) {
			if(ex.getMessage() != null && ex.getMessage().startsWith("Invalid adCode="))
				throw ex;
			else {
				AH.msg(app, "Error: " + ex.getMessage());
				ex.printStackTrace();
				A.sendNonFatalException(ex);
				adListener.onInterstitialAdFinished(-9);
			}
		}
	}

	public void showInterstitialAdWithProgressSafe(Activity activity, AdInfo adInfo, FullscreenAdListener adListener) {
		try {
			showInterstitialAdWithProgress(activity, adInfo, adListener);
		} catch(Throwable ex) {
			if(ex.getMessage() != null && ex.getMessage().startsWith("Invalid adCode="))
				throw ex;
			else {
				AH.msg(app, "Error: " + ex.getMessage());
				ex.printStackTrace();
				A.sendNonFatalException(ex);
				adListener.onInterstitialAdFinished(-9);
			}
		}
	}

}
