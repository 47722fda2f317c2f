/*
 * Coordinates fullscreen ads across a list of ad platforms, keeping one FullscreenAd per platform
 * class, ad type and screen orientation in a shared static map that is reused across calls. Ads
 * are either shown at once when already preloaded, or loaded behind a single static progress
 * dialog that falls back from platform to platform until one ad finishes. Counts of ads shown and
 * of ads that led the user out of the app are stored in default SharedPreferences. Their ratio, a
 * click-through rate, sets how many minutes must pass before the next interstitial. UI work is
 * sent to the main thread, while the minimum progress delay waits on a separate thread.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class AdHelper {

	public static final boolean DEBUG = false;
	
	/**
	 * When true, showInterstitialAdIfPreloaded stops skipping forced-only platforms regardless of
	 * the stored preload skip count.
	 */
	static final boolean DEBUG_ALWAYS_INTERVAL_PASSED = DEBUG && false;	

	/**
	 * By default interstitial ads have a minimal delay between 2 consecutive appearances.<br />
	 * Set RESHOW_INTERVAL_ADMOB_CONTROLLED to true to disable it.
	 */
	public static boolean RESHOW_INTERVAL_ADMOB_CONTROLLED = DEBUG && false;
	

	public static final int REWARD_NO_ADS_DAYS = 7;

	
	/**
	 * Preference keys: the stored strings, not the constant names, identify saved values, so
	 * renaming a string loses the existing counts.
	 */
	static final String SETT_REWARDED_ADS_SHOWN_KEY = "rewarded_ads_shown";
	static final String SETT_REWARDED_ADS_REWARDS_KEY = "rewarded_ads_rewards";
	private static final String SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY = "interstitial_ads_preload_skips";
	
	/**
	 * Last date an interstitial ad was shown
	 */
	public static final String SETT_AD_LAST_SHOW_TIME_KEY = "ad_last_show_time";
	public static final String SETT_APPOPEN_AD_LAST_SHOW_TIME_KEY = "appopen_ad_last_show_time";
	public static final String SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY = "interstitial_ad_last_show_time";
	public static final String SETT_REWARDED_AD_LAST_SHOW_TIME_KEY = "rewarded_ad_last_show_time";

	static final String SETT_INTERSTITIAL_ADS_SHOWN_KEY = "interstitial_ads_shown";
	/**
	 * The stored key string says "opened" while the constant says left-app; both name the same
	 * counter, and the string must stay as is to keep existing values.
	 */
	private static final String SETT_INTERSTITIAL_ADS_LEFT_APP_KEY = "interstitial_ads_opened";
	private static final String SETT_REWARDED_ADS_LEFT_APP_KEY = "rewarded_ads_opened";
	public static final String SETT_LAST_AD_IS_SLOW = "last_ad_is_slow";
	static final String SETT_LAST_AD_CLICKS_KEY = "last_ad_clicks";
	public static final String SETT_REWARDED_AD_NO_ADS_END_TIME_KEY = "rewarded_ad_no_ads_end_time";
	public static final String SETT_LAST_AD_CLASS = "last_ad_class";

	
	/**
	 * Average interstitial CTR, used when the user has no history yet
	 */
	private static final double INTERSTITIAL_AVG_CTR = .0205;

	/**
	 * Reshow waits in minutes: low CTR waits longest, and a slow last ad makes each wait 6 times
	 * longer (240/40, 120/20, 60/10).
	 */
	private static final double RESHOW_INTERVAL_MINS_LOW_CTR_SLOW = 240;
	private static final double RESHOW_INTERVAL_MINS_AVG_CTR_SLOW = 120;
	private static final double RESHOW_INTERVAL_MINS_HIGH_CTR_SLOW = 60;
	private static final double RESHOW_INTERVAL_MINS_LOW_CTR_FAST = 40;
	private static final double RESHOW_INTERVAL_MINS_AVG_CTR_FAST = 20;
	private static final double RESHOW_INTERVAL_MINS_HIGH_CTR_FAST = 10;

	/** After how many failed preloads in a row do we show ad even if it's our own ad platform */
	private static final double RESHOW_INTERVAL_PRELOAD_MAX_SKIPS = 2;
		
	/**
	 * Used for both writing and parsing stored show times, so any stored value must match this
	 * pattern, which includes the zone offset; the English locale keeps the digits in a fixed
	 * form.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);

	/**
	 * Keyed by getInterstitialAdsKey; entries are only added here and never removed, so a key
	 * keeps its FullscreenAd and later calls rebind it.
	 */
	private static final ConcurrentHashMap<String, FullscreenAd> fullscreenAds = new ConcurrentHashMap<>();
	/**
	 * One dialog for the whole process: while it is set, _startProgressDialog refuses to open
	 * another.
	 */
	private static LoadingDialog progressDialog;
	/**
	 * Minimum time in milliseconds the progress dialog stays up before tryToShow is called.
	 */
	private static long MIN_AD_PROGRESS_VISIBLE_MS = 1000;
	
	// <editor-fold desc="Date helpers">
	/**
	 * Advance Date to N days/hours/etc in future
	 * @param field    use Calendar.DAY_OF_MONTH for days, Calendar.HOUR for hours, etc.
	 */
	public static Date addTime(Date date, int amount, int field) {
		// The Calendar does the field arithmetic, so adding 984 with Calendar.SECOND rolls minutes
		// and hours over correctly.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}
	public static Date getDateSafe(String date) {
		// A null input gives null without touching the parser; an unparsable string also yields
		// null after being reported.
		if (date == null)
			return null;
		try {
			return DATE_FORMAT.parse(date);
		} catch (ParseException e) {
			D.e("e=" + e);
			A.sendNonFatalException(new Error("getDateSafe error parsing " + date));
			return null;
		}
	}
	// </editor-fold desc="Date helpers">
	

	/** Whether any fullscreen ad is currently showing */
	public static boolean isAnyAdShowing() {
		// Checks every cached ad across all platforms, types and orientations, not only those for
		// the current orientation.
		Collection<FullscreenAd> values = fullscreenAds.values();
		for (FullscreenAd fullscreenAd : values) {
			if (fullscreenAd.isAdShowing())
				return true;
		}
		return false;
	}

	
	/** Sampled at 1% for frequently sent ad events */
	static void sendFrequentAdEvent(String action, String label) {
		A.sendAdEvent(action, label, false, 0.01f);
	}
	static void sendAdEvent(String action, String label) {
		A.sendAdEvent(action, label, false, 1f);
	}
	
	static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getDeviceUniqueId(Context context) {
		// Four comma-joined parts; a failed advertising id lookup shows up as the text "null" in
		// the first part, since null is concatenated.
		return getAdvertisingId(context) + "," + D.getAndroidId(context) + "," + A.getRegion() + "," + A.getDevice();
	}

	/** @return the advertising id, or null if it can't be retrieved */
	private static String getAdvertisingId(Context context) {
		// The library call blocks and is rejected on the main thread; every failure, including
		// that one, is caught and turns into null.
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Throwable e) {
			D.w("e=" + e);
			e.printStackTrace();
			return null;
		}
	}
	
	
	public static void preloadInterstitialAd(Activity activity, AdsPlatform adsPlatform, AdInfo adInfo, FullscreenAd.FullscreenAdListener fullscreenAdListener) {
		// Creates the cached ad if absent; when another listener's ad for the same key is showing,
		// no ad is returned and nothing is preloaded.
		sendAdEvent("pia", "ty=" + A.c(adInfo.adType, 1));
		FullscreenAd fullscreenAd = generateFullscreenAd(activity, adsPlatform, adInfo, true, fullscreenAdListener);
		if (fullscreenAd != null) {
			fullscreenAd.preload();
		}
	}

	private static String getAnalyticsVarsInfo(Context context) {
		// Produces text such as "50/3,ip=..,sk=2": shown before left-app, the reverse of
		// getInterstitialAdStats.
		String ret = "";
		ret += getAdsShown(context, AdType.Interstitial) + "/" + getAdsLeftApp(context, AdType.Interstitial);
		ret += ",ip=" + A.yn(isInterstitialAdReshowIntervalPassed(context));
		ret += ",sk=" + getAdsPreloadSkips(context);

		return ret;
	}
	static String getAnalyticsInfo(Context context) {
		String ret = "";
		ret += getAnalyticsVarsInfo(context);
		// These fixed keys match getInterstitialAdsKey for that platform class with Configuration
		// orientation 1 (portrait) and 2 (landscape).
		ret += ";i1=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_1"));
		ret += ";i2=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_2"));
		return ret;
	}
	
	private static String getAnalyticsPlatformInfo(FullscreenAd fullscreenAd) {
		String ret = "";
		// A missing cached ad is reported as "n" rather than with its fields.
		if (fullscreenAd == null)
			return "n";
		ret += "st=" + FullscreenAd.State.abr(fullscreenAd.getState());
		ret += ",pa=" + fullscreenAd.preloadAttempts;
		ret += ",fl=" + fullscreenAd.consecutiveFailedLoads;
		Ad ad = fullscreenAd.getAd();
		if (ad != null)
			ret += ",al=" + A.yn(ad.isLoaded());
		else
			ret += ",ad=n";
		return ret;
	}

	
	public static String getDebugPlatformInfo(Context context, AdsPlatform adsPlatform, AdType adType) {
		String ret = "";
		// The key depends on the current orientation, so the result can differ after rotation.
		String key = getInterstitialAdsKey(context, adsPlatform, adType);
		D.i("key=" + key);
		FullscreenAd fullscreenAd = fullscreenAds.get(key);
		ret += "\n" + key;
		if (fullscreenAd != null) {
			ret += "\nState: " + fullscreenAd.getState();
			ret += "\nPreload attempts: " + fullscreenAd.preloadAttempts;
			ret += "\nConsecutive failed loads: " + fullscreenAd.consecutiveFailedLoads;
			Ad ad = fullscreenAd.getAd();
			if (ad != null)
				ret += "\nAd is loaded: " + ad.isLoaded();
			else
				ret += "\nAd: Not initialised";
		} else {
			ret += "\nNot initialised";
		}
		return ret;
	}
	
	public static String getDebugVarsInfo(Context context) {
		SharedPreferences settings = getSettings(context);
		String str = "";
		String datestr;
		String lastAdClass = settings.getString(SETT_LAST_AD_CLASS, null);
		boolean lastAdWasSlow = settings.getBoolean(SETT_LAST_AD_IS_SLOW, false);
		// Null when no interstitial show time is stored yet, printed as "null" below.
		Date adShowTime = getNextAdShowDate(context);
		double ittAdReshowInterval = getInterstitialAdReshowInterval(context);
		double userCTRMid = getUserCTRMid(context);
		datestr = adShowTime != null ? adShowTime.toString() : "null";
		str += "\nUser CTR: " + userCTRMid;
		str += "\nLast ad: " + lastAdClass;
		str += "\nLast ad was slow: " + lastAdWasSlow;
		str += "\nNext delay: " + ittAdReshowInterval + "m=" + (ittAdReshowInterval / 60) + "h";
		str += "\nNext time: " + datestr;
		str += "\nPreload skips: " + getAdsPreloadSkips(context);
		str += "\nt.s.: " + getAdsShown(context, AdType.Interstitial);
		str += "\nt.c.: " + getAdsLeftApp(context, AdType.Interstitial);
		return str;
	}
	
	public static void showInterstitialAdWithProgress(final Activity activity, final ArrayList<AdsPlatform> adsPlatforms, final AdInfo adInfo, final boolean canCloseProgressDialog, final FullscreenAd.FullscreenAdListener listener) {
		sendAdEvent("siawp", "ty=" + A.c(adInfo.adType, 1));
		// Only one progress flow may run; if the dialog is already up or cannot be opened, the
		// caller gets the already-showing code and nothing is loaded.
		if (!_startProgressDialog(activity, canCloseProgressDialog)) {
			listener.onInterstitialAdFinished(FullscreenAd.STATUS_CODE_ERROR_ALREADY_SHOWING);
			return;
		}
		_runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Called for the first platform right away and again by the fallback listener for
				// each later platform that has the requested ad type.
				tryForEachPlatform(activity, adsPlatforms, adInfo.adType, listener, new OnTryPlatformListener() {
					@Override
					public void onTryPlatform(Activity activity, AdsPlatform adsPlatform, ContextExtFullscreenAdListener extFullscreenAdListener) {
						final int timeoutMs = _getInterstitialLoadProgressTimeoutMs(activity);

						// The ad code is looked up per platform, so it must be refreshed before
						// creating the ad for each platform tried.
						adInfo.updateAdCode(adsPlatform);
						// Passing the fallback listener lets a failure of this platform move the
						// chain on to the next one.
						final FullscreenAd fullscreenAd = generateFullscreenAd(activity, adsPlatform, adInfo, true, extFullscreenAdListener);
						if (fullscreenAd != null) {
							fullscreenAd.preload();
							// keep the progress visible for a minimal time before trying to show the ad
							runInNewThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Sleeps on the new thread so the main thread keeps
										// drawing the dialog; tryToShow is then posted back to the
										// main thread.
										Thread.sleep(MIN_AD_PROGRESS_VISIBLE_MS);
										_runOnMainThread(new Runnable() {
											@Override
											public void run() {
												fullscreenAd.tryToShow(timeoutMs);
											}
										});
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				});
			}
		});
	}

	private static void runInNewThread(Runnable runnable) {
		new Thread(runnable).start();
	}

	interface OnTryPlatformListener {
		void onTryPlatform(Activity activity, AdsPlatform adsPlatform, ContextExtFullscreenAdListener extFullscreenAdListener);
	}
	private static void tryForEachPlatform(final Activity activity, ArrayList<AdsPlatform> adsPlatforms, final AdType adType, final FullscreenAd.FullscreenAdListener listener, final OnTryPlatformListener showBkupPlatformAdListener) {
		final ArrayList<AdsPlatform> bkupAdsPlatforms, remainingBkupAdsPlatforms;
		// Both names refer to the same single copy, so removing the first platform below also
		// removes it from the list the fallback listener searches. The input list must be
		// non-empty, as remove(0) throws on an empty list.
		bkupAdsPlatforms = remainingBkupAdsPlatforms = new ArrayList<>(adsPlatforms);
		final ContextExtFullscreenAdListener bkupListener = new ContextExtFullscreenAdListener(activity, listener) {
			@Override
			public void onInterstitialAdFinished(int reason) {
				AdsPlatform adsPlatform = null;
				boolean shouldTryNextPlatform = false;
				// The listed codes end the chain and are passed to the caller unchanged; any other
				// code makes the listener try the next platform.
				switch (reason) {
					case -1:
					case -7:
					case -3:
					case -4:
					case -6:
					case -8:
						break; // these are the final states -> return result here
					default:
						shouldTryNextPlatform = true;
						break;
				}
				if (shouldTryNextPlatform) {
					// search for an ad platform with the required adType
					while (bkupAdsPlatforms.size() > 0 && adsPlatform == null) {
						adsPlatform = bkupAdsPlatforms.remove(0);
						if (!adsPlatform.hasAdType(adType))
							adsPlatform = null;
					}
				}
				if (adsPlatform != null) {
					D.w("failed to show ad from previous platform; trying adsPlatform=" + adsPlatform);
					// Passing this same listener keeps the remaining list shared across all
					// attempts.
					showBkupPlatformAdListener.onTryPlatform(activity, adsPlatform, this);
				} else {
					super.onInterstitialAdFinished(reason);
				}
			}
		};
		// The first platform is tried without a hasAdType check; only fallback platforms are
		// filtered.
		AdsPlatform adsPlatform = remainingBkupAdsPlatforms.remove(0);
		showBkupPlatformAdListener.onTryPlatform(activity, adsPlatform, bkupListener);
	}

	public interface GetAdCodeListener {
		String getAdCode(AdsPlatform adsPlatform);
	}
	public static class AdInfo {
		public AdType adType;
		/**
		 * Null until updateAdCode is called, which happens for each platform before its ad is
		 * generated.
		 */
		String adCode;
		GetAdCodeListener getAdCodeListener;
		boolean preloadNextAfterClosingAd;

		public AdInfo(AdType adType, GetAdCodeListener getAdCodeListener, boolean preloadNextAfterClosingAd) {
			this.adType = adType;
			this.getAdCodeListener = getAdCodeListener;
			this.preloadNextAfterClosingAd = preloadNextAfterClosingAd;
		}
		@Override
		public String toString() {
			return "AdInfo{" +
					"adType=" + adType +
					", adCode='" + adCode + '\'' +
					", getAdCodeListener=" + getAdCodeListener +
					'}';
		}

		public void updateAdCode(AdsPlatform adsPlatform) {
			// Asks the caller-supplied callback for the code of this platform; the callback must
			// not be null.
			adCode = getAdCodeListener.getAdCode(adsPlatform);
		}
	}
	
	public static FullscreenAd generateFullscreenAd(Activity activity, AdsPlatform adsPlatform, AdInfo adInfo, boolean createIfAbsent, FullscreenAd.FullscreenAdListener fullscreenAdListener) {
		String adsKey = getInterstitialAdsKey(activity, adsPlatform, adInfo.adType);

		FullscreenAd fullscreenAd = fullscreenAds.get(adsKey);
		if (fullscreenAd != null) {
			// Only a different, non-null previous listener matters; calling again with the same
			// listener simply reuses the ad.
			if (fullscreenAd.fullscreenAdListener != null && fullscreenAd.fullscreenAdListener != fullscreenAdListener) {
				if (fullscreenAd.isAdShowing()) {
					// Refusing keeps a second ad from loading over a visible one; the new caller
					// learns this through its listener and the null return.
					fullscreenAdListener.onInterstitialAdFinished(FullscreenAd.STATUS_CODE_ERROR_ALREADY_SHOWING);
					return null;	// an ad is already showing, don't load a second one
				} else {
					// The previous caller is told its ad was replaced before the entry is handed
					// to the new one.
					fullscreenAd.triggerOnFinish(FullscreenAd.STATUS_CODE_ERROR_OVERWRITTEN);
				}
			}
			// Reset and rebind happen for every reused ad, so the entry always holds the latest
			// activity and listener.
			fullscreenAd.resetForReuse();
			// update activity & listener references in case the previous ones are destroyed
			fullscreenAd.fullscreenAdListener = fullscreenAdListener;
			fullscreenAd.activity = activity;
			return fullscreenAd;
		}

		// With createIfAbsent false, a key that was never preloaded yields null, which is how
		// showInterstitialAdIfPreloaded limits itself to ads loaded earlier.
		if (createIfAbsent) {
			fullscreenAd = new FullscreenAd(activity, adsPlatform, adInfo, fullscreenAdListener);
			fullscreenAds.put(adsKey, fullscreenAd);
			return fullscreenAd;
		} else {
			return null;
		}
	}

	public static int getAdsShown(Context context, AdType adType) {
		// Rewarded uses its own counter; every other ad type reads the interstitial counter,
		// defaulting to 0.
		return getSettings(context).getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_SHOWN_KEY : SETT_INTERSTITIAL_ADS_SHOWN_KEY, 0);
	}
	static int getAdsLeftApp(Context context, AdType adType) {
		return getSettings(context).getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, 0);
	}
	static void logAdLeftApp(Context context, AdType adType, String adsLog, int adClicks) {
		// Only a zero click count increments the left-app counter; other counts only update
		// click-related values.
		if (adClicks == 0) {
			// Read, add one and write back; apply() stores asynchronously, but the in-memory value
			// is updated at once, so the reads below see the new count.
			int adsLeftApp = getAdsLeftApp(context, adType) + 1;
			SharedPreferences.Editor editor = getSettings(context).edit();
			editor.putInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, adsLeftApp).apply();
			A.setUserPropertyFlooredExponentially(adType == AdType.Rewarded ? "rw_ads_opened" : "itt_ads_opened", adsLeftApp);
			A.setUserProperty("country", A.getCountry());

			String androidId = D.getAndroidId(context);
			getAdvertisingId(context);
			int adsShown = getAdsShown(context, adType);
			int adsLeftApp1 = getAdsLeftApp(context, adType);

			// "Returning" means more than one ad of this type was shown, so the first shown ad
			// counts as not returning.
			boolean isReturning = (adsShown > 1);

			sendAdEvent(adsLog, "left");
			if (adType == AdType.Rewarded) {
				A.sendAdEvent(adsLog + "_left_d", (A.YN(isReturning) + "," + "," + getDeviceUniqueId(context)), true, 1f);
			} else {
				if (!isReturning) {
					A.sendAdEvent("first_ad_opened", adsLog + ",left, s=" + adsShown, false, 1f);
				}
				A.sendAdEvent("itt_left_e", adsLog + androidId + "," + A.getLocalDate() + "," + A.getRegion() + "," + adsLeftApp1 + "/" + adsShown, true, 1f);
				A.sendAdEvent("itt_left_d", adsLog + (A.YN(isReturning) + "," + "," + getDeviceUniqueId(context)), true, 1f);
			}
		} else {
			// Uses the stored last-ad click count rather than the adClicks argument.
			A.setUserPropertyFlooredExponentially(adType == AdType.Rewarded ? "rw_last_ad_clicks" : "itt_last_ad_clicks", getSettings(context).getInt(SETT_LAST_AD_CLICKS_KEY, 0));
			// More than 5 clicks on one ad gets its own event with the device id string.
			if (adClicks > 5) {
				A.sendAdEvent("sameAdClicks", (adsLog + "," + getDeviceUniqueId(context)), false, 1f);
			}
		}
	}
	public static String getInterstitialAdStats(Context context) {
		// Text is left-app over shown, for example "3/50".
		return getAdsLeftApp(context, AdType.Interstitial) + "/" + getAdsShown(context, AdType.Interstitial);
	}


	/** Reshow interval in minutes, depending on the user's CTR and on whether the last ad was slow */
	private static double getInterstitialAdReshowInterval(Context context) {
		// A slow last ad selects the slow set (240/120/60 minutes), otherwise the fast set
		// (40/20/10).
		boolean lastAdWasSlow = getSettings(context).getBoolean(SETT_LAST_AD_IS_SLOW, false);
		return getInterstitialAdReshowInterval(context,
				lastAdWasSlow ? RESHOW_INTERVAL_MINS_LOW_CTR_SLOW : RESHOW_INTERVAL_MINS_LOW_CTR_FAST,
				lastAdWasSlow ? RESHOW_INTERVAL_MINS_AVG_CTR_SLOW : RESHOW_INTERVAL_MINS_AVG_CTR_FAST,
				lastAdWasSlow ? RESHOW_INTERVAL_MINS_HIGH_CTR_SLOW : RESHOW_INTERVAL_MINS_HIGH_CTR_FAST);
	}
	private static double getInterstitialAdReshowInterval(Context context, double LOW_CTR, double AVG_CTR, double HIGH_CTR) {
		double userCTR = getUserCTRMid(context);
		// Range is negative because the high-CTR wait is the shortest; for the fast set it is 10 -
		// 40 = -30.
		double range = HIGH_CTR - LOW_CTR;
		if (range == 0)
			return AVG_CTR;
		else {
			double y = AVG_CTR - LOW_CTR;
			// The exponent makes the average CTR land exactly on the average wait: fast set
			// y/range = -20/-30 = 0.667, ln 0.667 / ln 0.0205 ≈ 0.104, and 0.0205^0.104 ≈ 0.667,
			// so val = 40 - 30 × 0.667 = 20.
			double avgCTRPower = Math.log(y / range) / Math.log(INTERSTITIAL_AVG_CTR);
			// CTR 0 gives the low-CTR wait (40), CTR 1 gives the high-CTR wait (10), and CTR 0.1
			// gives 0.1^0.104 ≈ 0.787, so 40 - 23.6 ≈ 16.4 minutes.
			double val = LOW_CTR + range * Math.pow(userCTR, avgCTRPower);
			if (val < HIGH_CTR || val > LOW_CTR)
				A.sendNonFatalException("ittAdReshowInterval error iari=" + val + ", AId=" + D.getAndroidId(context));
			// Clamps into [HIGH_CTR, LOW_CTR], since the high-CTR wait is the smaller number.
			return limit(HIGH_CTR, val, LOW_CTR);
		}
	}

	/** User's interstitial CTR (ads left app / ads shown), or the average CTR if no ad was shown yet */
	private static double getUserCTRMid(Context context) {
		double shown = getAdsShown(context, AdType.Interstitial);
		double leftApp = getAdsLeftApp(context, AdType.Interstitial);
		// With shown 0 this is NaN (0/0) or Infinity; the shown == 0 check below replaces either
		// with the average.
		double userCTRMid = leftApp / shown;
		if (userCTRMid < 0 || userCTRMid > 1 || leftApp > shown)
			A.sendNonFatalException("userCTRMid error shown=" + shown + ", opened=" + leftApp + ", AId=" + D.getAndroidId(context));
		// Clamping to [0, 1] leaves NaN unchanged, since both comparisons in limit are false for
		// NaN.
		userCTRMid = limit(0, userCTRMid, 1);
		
		if (shown == 0)
			userCTRMid = INTERSTITIAL_AVG_CTR;
		return userCTRMid;
	}

	/**
	 * Clamps val2 into [val1, val3]; callers must pass the smaller bound first.
	 */
	private static double limit(double val1, double val2, double val3) {
		return 	
				val2 < val1 
				? val1 
				: val2 > val3
				? val3 
				: val2;
	}

	public static boolean isInterstitialAdReshowIntervalPassed(Context ctx) {
		if (RESHOW_INTERVAL_ADMOB_CONTROLLED) {
			return true;
		} else {
			Boolean isTimePassed = isTimeSinceLastInterstitialShown(ctx);
			// A missing last show time counts as passed, so the very first interstitial is never
			// held back.
			return (isTimePassed == null || isTimePassed);
		}
	}

	private static int getAdsPreloadSkips(Context context) {
		return getSettings(context).getInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, 0);
	}
	private static void setAdsPreloadSkips(Context context, int value) {
		getSettings(context).edit().putInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, value).apply();
	}

	public static Date getLastShowTime(SharedPreferences settings, String key) {
		try {
			if (settings.contains(key)) {
				String date = settings.getString(key, null);
				// A key that exists but holds null, or a value that fails to parse, both yield
				// null after any error is reported.
				return date == null ? null : DATE_FORMAT.parse(date);
			} else {
				return null;
			}
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			return null;
		}
	}
	public static Date getNextAdShowDate(Context context) {
		// Minutes converted to whole seconds, truncated: 16.4 minutes becomes 984 seconds.
		return getNextShowDate(context, SETT_AD_LAST_SHOW_TIME_KEY, (int) (getInterstitialAdReshowInterval(context) * 60), Calendar.SECOND);
	}
	public static Date getNextShowDate(Context context, String lastAdShowTimeKey, int lastShowTimePassedTime, int field) {
		SharedPreferences settings = getSettings(context);
		Date lastAdShowDate = getLastShowTime(settings, lastAdShowTimeKey);
		// No stored time means no ad was recorded yet, so there is no next date to compare
		// against.
		if (lastAdShowDate == null) {	// first usage
			return null;
		} else {
			return addTime(lastAdShowDate, lastShowTimePassedTime, field);
		}
	}
	/** @return null if no last show time is stored */
	public static Boolean isTimeSinceLastShown(Context context, String lastAdShowTimeKey, int lastShowTimePassedTime, int field) {
		Date nextTime = getNextShowDate(context, lastAdShowTimeKey, lastShowTimePassedTime, field);
		if (nextTime == null) {
			return null;
		}
		Date currentTime = new Date();
		// Strictly after, so at exactly the next show time this still returns false.
		return currentTime.after(nextTime);
	}
	private static Boolean isTimeSinceLastInterstitialShown(Context context) {
		Date nextTime = getNextAdShowDate(context);
		if (nextTime == null) {
			return null;
		}
		return new Date().after(nextTime);
	}


	public static long getRemainingRewardedNoAdsTime(SharedPreferences settings) {
		// Milliseconds until the stored end time, for example 90000 when the end is 90 seconds
		// ahead; missing, unparsable or past end times all give 0.
		Date end = getDateSafe(settings.getString(SETT_REWARDED_AD_NO_ADS_END_TIME_KEY, null));
		if (end != null) {
			long remaining = end.getTime() - new Date().getTime();
			if (remaining > 0)
				return remaining;
		}
		return 0;
	}

	private static String getInterstitialAdsKey(Context context, AdsPlatform adsPlatform, AdType adType) {
		int orientation = context.getResources().getConfiguration().orientation;
		// Rotating the device gives a different key, so each orientation keeps its own preloaded
		// ad.
		return adsPlatform.getClass().getSimpleName() + "_" + adType + "_" + orientation;	// one ad per platform, type and orientation
	}

	/** @param canClose - whether the user may close the progress dialog */
	private static boolean _startProgressDialog(final Activity activity, boolean canClose) {
		boolean ret;
		try {
			if (progressDialog == null) {
				// A finishing activity cannot host the dialog, so the flow is refused as if a
				// dialog were already shown.
				if (activity.isFinishing())
					return false;
				progressDialog = new LoadingDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen, true, canClose, new Runnable() {
					@Override
					public void run() {
						// The user closing the dialog dismisses it unconditionally and clears the
						// field.
						_dismissProgressDialog(false);
					}
				});
				progressDialog.show();
				ret = true;
			} else {
				D.e("ERROR: Ad progress dialog already shown!!");
				Toast.makeText(activity, "Progress dialog already shown", Toast.LENGTH_LONG).show();
				ret = false;
			}
		} catch (Throwable ex) {
			A.sendNonFatalException("AdHelper._startProgressDialog() error e=" + D.getExceptionInfo(ex));
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	private static void dismissProgressDialogIfIsShowingOnly() {
		_dismissProgressDialog(true);
	}
	private static void _dismissProgressDialog(boolean dismissOnlyIfIsShowing) {
		// Works on a local copy, so dismissing the dialog and clearing the field act on the same
		// instance.
		Dialog pd = progressDialog;	// local copy, as the field may change while dismissing
		if (pd != null) {
			// The field is cleared only in this branch, so with dismissOnlyIfIsShowing a dialog
			// that is set but not showing stays referenced.
			if (!dismissOnlyIfIsShowing || pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (Throwable ex) {
					// Dismissing a dialog whose window is already gone throws this message; it is
					// not reported, but every other failure is.
					if (! (ex instanceof IllegalArgumentException && ex.getMessage() != null && ex.getMessage().contains("not attached to window manager")) ) {
						A.sendNonFatalException(ex);
					}
					ex.printStackTrace();
				}
				progressDialog = null;
			}
		}
	}

	static int _getInterstitialLoadProgressTimeoutMs(Context context) {
		// The timeout comes from a resource, so it can differ per device configuration.
		return context.getResources().getInteger(R.integer.ads_interstitial_load_progress_timeout_ms);
	}

	public static boolean showInterstitialAdIfPreloaded(Activity activity, ArrayList<AdsPlatform> adsPlatforms, AdInfo adInfo, FullscreenAd.FullscreenAdListener listener) {
		sendAdEvent("siaip", "ty=" + A.c(adInfo.adType, 1));
		ContextExtFullscreenAdListener extFullscreenAdListener = new ContextExtFullscreenAdListener(activity, listener);
		for (AdsPlatform adsPlatform : adsPlatforms) {
			// Forced-only platforms are skipped until the skip counter reaches 2, unless the debug
			// flag forces them.
			if (adsPlatform.onlyShowWhenForced()) {
				if (getAdsPreloadSkips(activity) < RESHOW_INTERVAL_PRELOAD_MAX_SKIPS && !DEBUG_ALWAYS_INTERVAL_PASSED) {
					continue;
				}
				sendAdEvent("self_ad", "shown");
				A.sendAdEvent("self-ad shown", getAnalyticsInfo(activity), false, 1f);
				A.sendAdEvent("sas_unq", A.getRegion() + "," + A.getDevice(), false, 0f);
			}
			FullscreenAd fullscreenAd = generateFullscreenAd(activity, adsPlatform, adInfo, false, extFullscreenAdListener);
			// The first platform that shows resets the skip counter to 0 and stops the search.
			if (fullscreenAd != null && fullscreenAd.showIfPreloadedAndAllowedToShow_and_preloadAnother()) {
				setAdsPreloadSkips(activity, 0);
				return true;
			}
		}
		// Each call that shows nothing raises the counter: after two such calls, forced-only
		// platforms are considered on the next call.
		setAdsPreloadSkips(activity, getAdsPreloadSkips(activity) + 1);
		return false;
	}

	static void _runOnMainThread(Runnable runnable) {
		final Looper mainLooper = Looper.getMainLooper();
		// Already on the main thread the runnable runs inline, so the caller sees its effects
		// before returning; otherwise it is posted and runs later.
		if (Looper.myLooper() == mainLooper) {
			runnable.run();
		} else {
			new Handler(mainLooper).post(runnable);
		}
	}

	private static class ContextExtFullscreenAdListener extends FullscreenAd.ExtFullscreenAdListener {
		Context context;

		ContextExtFullscreenAdListener(Context context, FullscreenAd.FullscreenAdListener listener) {
			super(listener);
			this.context = context;
		}

		@Override
		public void onInterstitialAdFinished(int result) {
			// Closes the progress dialog only when it is still showing, before the result reaches
			// the wrapped listener.
			AdHelper.dismissProgressDialogIfIsShowingOnly();
			super.onInterstitialAdFinished(result);

		}
		@Override
		public void onInterstitialAdOpened() {
			if (progressDialog != null) {
				// Once the ad has opened, the user may close the progress dialog behind it.
				progressDialog.setCanClose();
			}	// let the user close the progress dialog once the ad opened
			super.onInterstitialAdOpened();
		}
		@Override
		public void onInterstitialAdLeftApplication(String adsLog, int adClicks) {
			super.onInterstitialAdLeftApplication(adsLog, adClicks);
		}
	}
}
