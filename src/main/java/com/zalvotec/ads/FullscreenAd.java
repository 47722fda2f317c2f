package com.zalvotec.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared base for interstitial, rewarded and app open ads.
 */
public class FullscreenAd
{
	/**
	 * Negative codes are errors passed to onInterstitialAdFinished; STATUS_CODE_SHOWN_AND_CLOSED
	 * (-1) is the only non-error value among these constants.
	 */
	public static final int STATUS_CODE_ERROR_INTERSTITIALS_DISABLED = -6;
	static final int STATUS_CODE_ERROR_TOO_SOON = -4;
	static final int STATUS_CODE_ERROR_OVERWRITTEN = -3;
	private static final int STATUS_CODE_ERROR_TIMEOUT = -2;
	static final int STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED = -8;
	public static final int STATUS_CODE_ERROR_UNKNOWN = -9;
	/**
	 * Status passed to listener if ad has been shown and closed by user
	 */
	public static final int STATUS_CODE_SHOWN_AND_CLOSED = -1;
	static final int STATUS_CODE_ERROR_ALREADY_SHOWING = -7;
	private static final int MAX_CONSECUTIVE_FAILED_LOADS = 2;
	private static final boolean DEBUG_PRELOADING = false;
	private static final boolean DEBUG_ADMOB_INTERSTITIAL_TIMEOUT = false;
	public static final String AD_SHOW_KEY_PREFIX = "__ad_show_";

	private Toast _lastToast;
	/**
	 * Volatile so getState() can read it without taking the lock; every write happens inside
	 * synchronized(this).
	 */
	private volatile State state = State.PENDING;
	Activity activity;
	private AdsPlatform adsPlatform;
	private AdType adType;
	private Ad ad;
	int consecutiveFailedLoads = 0; // not reset in resetForReuse
	FullscreenAdListener fullscreenAdListener;
	private Thread timeoutMonitorThread; // a thread that fails the load operation after a timeout
	// Stats
	int preloadAttempts = 0;
	private boolean showOnAdLoaded = false;
	boolean preloadNextAfterClosingAd = true;

	/**
	 * These values represent the state of an interstitial once the show method is called
	 */
	enum State
	{
		/**
		 * The interstitial is waiting for its show method to have been called
		 */
		PENDING,
		/**
		 * The interstitial is waiting for the call for load to complete
		 */
		LOADING,
		/**
		 * The interstitial has been loaded, ready to show
		 */
		LOADED,
		/**
		 * Loading has failed
		 */
		ERROR,
		/**
		 * The interstitial has been loaded and is showing
		 */
		SHOWING,
		/**
		 * The interstitial has been closed
		 */
		CLOSED;

		/**
		 * Single-letter codes keep analytics event strings short; null maps to "n".
		 */
		public static String abr(State _this) {
			if(_this == null)
				return "n";
			if(_this == PENDING)
				return "P";
			if(_this == LOADING)
				return "L";
			if(_this == LOADED)
				return "D";
			if(_this == ERROR)
				return "E";
			if(_this == SHOWING)
				return "S";
			if(_this == CLOSED)
				return "C";

			return "_";
		}
	}

	public interface FullscreenAdListener
	{
		/**
		 * Called to decide if the ad can be shown or not.
		 * @return True if the ad can be shown, false otherwise
		 */
		boolean onInterstitialAdBeforeOpened();
		/**
		 * Called when an interstitial ad is opened
		 */
		void onInterstitialAdOpened();
		/**
		 * Called when an interstitial is about to leave the application
		 *
		 * @param adKey The ad unit id
		 * @param adClicks The number of previous ad clicks since the last ad was loaded
		 */
		void onInterstitialAdLeftApplication(final String adKey, final int adClicks);
		/**
		 * Called when the ad has been closed or an error occurs.
		 * You can use this method to decide what to do next, ie start a new activity in case of error, etc
		 *
		 * @param statusCode STATUS_CODE_SHOWN_AND_CLOSED if the ad has been shown and is closed, another value if an error occurs
		 */
		void onInterstitialAdFinished(final int statusCode);
		/**
		 * Called when the user successfully completes the user actions necessary to view the rewarded video.
		 */
		void onInterstitialAdRewarded();
	}
	/**
	 * Forwards every callback to the wrapped listener, so a subclass overrides only the callbacks
	 * it needs. The wrapped listener must not be null.
	 */
	public static class ExtFullscreenAdListener implements FullscreenAdListener
	{
		FullscreenAdListener fullscreenAdListener;

		public ExtFullscreenAdListener(FullscreenAdListener fullscreenAdListener) { this.fullscreenAdListener = fullscreenAdListener; }

		public boolean onInterstitialAdBeforeOpened() { return fullscreenAdListener.onInterstitialAdBeforeOpened(); }
		public void onInterstitialAdOpened() { fullscreenAdListener.onInterstitialAdOpened(); }
		public void onInterstitialAdLeftApplication(String adKey, int adClicks) { fullscreenAdListener.onInterstitialAdLeftApplication(adKey, adClicks); }
		public void onInterstitialAdFinished(int statusCode) { fullscreenAdListener.onInterstitialAdFinished(statusCode); }
		public void onInterstitialAdRewarded() { fullscreenAdListener.onInterstitialAdRewarded(); }
	}

	/**
	 * @param activity Must be the current activity
	 */
	FullscreenAd(Activity activity, AdsPlatform adsPlatform, AdHelper.AdInfo adInfo, FullscreenAdListener fullscreenAdListener) {
		// Throws Error for an ad type other than Rewarded, AppOpen or Interstitial, or when the
		// platform returns no ad. An ad that is already loaded starts in LOADED, so load() and
		// preload() won't request it again.
		synchronized(this) {
			this.activity = activity;
			this.adsPlatform = adsPlatform;
			this.adType = adInfo.adType;
			this.preloadNextAfterClosingAd = adInfo.preloadNextAfterClosingAd;
			this.fullscreenAdListener = fullscreenAdListener;

			if(adType == AdType.Rewarded)
				ad = adsPlatform.getNewRewardedAd(activity, adInfo.adCode);
			else if(adType == AdType.AppOpen)
				ad = adsPlatform.getNewAppOpenAd(activity, adInfo.adCode);
			else if(adType == AdType.Interstitial)
				ad = adsPlatform.getNewInterstitialAd(activity, adInfo.adCode);
			else
				throw new Error("Unsupported adType=" + adType);

			if(ad == null)
				throw new Error("Invalid ad=null for adType=" + adType);
			if(ad.isLoaded())
				state = State.LOADED;
		}

		preload();
	}
	public Ad getAd() { return ad; }

	public State getState() { return state; }

	boolean isAdShowing() { synchronized(this) { return state == State.SHOWING; } }

	public void preload() { preload(true); }

	/**
	 * Preloads the ad only if one isn't loaded or in the process of trying to load already.
	 * After too many consecutive failures, the load is only retried once in a while.
	 *
	 * @param forced If true, nothing is done when onFinish has already been called for the listener
	 */
	public void preload(boolean forced) {
		synchronized(this) {
			// A forced preload is skipped once onFinish has run, because the listener is null from
			// then on.
			if(forced && wasOnFinishAlreadyCalledOnListener()) {
				D.w("onFinish has already been called for this listener, do nothing");
				return;
			}

			if(state == State.LOADING || state == State.LOADED)
				return; // don't load more than once

			++preloadAttempts;
			// Backoff after repeated failures: preloadAttempts must reach
			// consecutiveFailedLoads^1.5. For example, 3 failures give 5.2, so attempts 1 to 5
			// return early. preloadAttempts only grows in this class, so later attempts pass more
			// easily.
			if(consecutiveFailedLoads >= MAX_CONSECUTIVE_FAILED_LOADS) { // decrease the load retry frequency as too many consecutive ads have failed
				double maxAttemptsBeforeTryagain = Math.pow(consecutiveFailedLoads, 1.5);
				if(preloadAttempts < maxAttemptsBeforeTryagain)
					return;
			}

			load(false, AdHelper._getInterstitialLoadProgressTimeoutMs(activity));
		}
	}

	/**
	 * Loads the ad unless it's already loaded, loading or showing.
	 *
	 * @param show If true, the ad is shown as soon as it's loaded
	 * @param timeoutMs Time in milliseconds after which the loading fails, negative for no timeout
	 */
	private void load(final boolean show, int timeoutMs) {
		synchronized(this) {
			// Resynchronises the state when the platform reports a loaded ad that the state
			// missed. This is skipped for platforms that only show when forced.
			if(!adsPlatform.onlyShowWhenForced() && state != State.LOADED && ad.isLoaded()) {
				D.w("Invalid state: ad.isLoaded()=" + ad.isLoaded() + ", but state=" + state + ", t=" + ad.getAnalyticsAdInfo());
				A.sendAdWarningEvent("t=" + ad.getAnalyticsAdInfo() + ",isL=y,st=" + state);
				A.sendAdEvent("isL", "t=" + ad.getAnalyticsAdInfo() + ",st=" + State.abr(state) + "," + AdHelper.getAnalyticsInfo(activity), false, 1);
				state = State.LOADED;
			}

			if(state == State.LOADED) {
				if(show)
					AdHelper._runOnMainThread(new Runnable()
					{
						public void run() {
							showOnAdLoaded = false;
							// Installs a fresh AdListener with no timeout thread to interrupt,
							// replacing the one from the load.
							setAdListener(null);
							if(triggerOnFinishIfAdNotAllowedToShow())
								return;
							showAd();
							AdHelper.sendAdEvent("load_st=LOADED", "shown");
						}
					});
				return;
			}

			if(state == State.SHOWING) {
				A.sendNonFatalException("itt_load_while_showing s=" + show + ",t=" + D.getTrace());
				return;
			}

			if(state == State.LOADING) {
				// A load is already in flight, so only the show request is recorded; onAdLoaded
				// acts on it.
				showOnAdLoaded = show;
				return;
			}

			state = State.LOADING;

			// start timeoutMonitorThread if not already running
			if(timeoutMonitorThread == null && timeoutMs >= 0)
				startNewTimeoutThread(timeoutMs);

			AdHelper._runOnMainThread(new Runnable()
			{
				public void run() {
					FullscreenAd.this.showOnAdLoaded = show;
					// Reads the timeoutMonitorThread field at run time, on the main thread, so the
					// failure path can interrupt it.
					setAdListener(timeoutMonitorThread);

					try {

						debugPreloading("[interstitial preload STARTED for {SO}: {AC}]");

						if(!adsPlatform.onlyShowWhenForced() && ad.isLoaded()) {
							String warning = "Invalid state: ad.isLoaded()=" + ad.isLoaded();
							D.w(warning);
							A.sendAdWarningEvent(ad.getAnalyticsAdInfo() + ",loadAd called when ad isLoaded");
						}

						ad.loadAd(activity);

					}
					catch(Throwable e) {
						D.e("e=" + e);
						e.printStackTrace();
						A.sendNonFatalException(e);
						synchronized(FullscreenAd.this) {
							if(state == State.LOADING) {
								state = State.ERROR;
								if(timeoutMonitorThread != null)
									timeoutMonitorThread.interrupt();
								triggerOnFinish(STATUS_CODE_ERROR_UNKNOWN);
							}
						}

						Toast.makeText(activity,
								"Google Play Services is outdated. Please update it from the Play Store.", Toast.LENGTH_LONG).show();

						debugPreloading("[interstitial load error: " + e.getMessage() + "]");
					}
				}
			});
		}
	}

	/**
	 * Stops and forgets the timeout monitor thread, unless the ad is loading, so that the object can be reused
	 */
	void resetForReuse() {
		synchronized(this) {
			// A loading ad keeps its timeout thread so the timeout still applies. Otherwise the
			// thread is interrupted and dropped.
			if(state != State.LOADING)
				if(timeoutMonitorThread != null) {
					if(!timeoutMonitorThread.isInterrupted())
						timeoutMonitorThread.interrupt();
					timeoutMonitorThread = null;
				}
		}
	}

	private void showAd() {
		synchronized(this) {

			// store info about each shown ad on debug devices
			if(D.isDebugDevice(activity)) {
				SharedPreferences prefs = AdHelper.getSettings(activity);
				// One entry per show, keyed to the second. Two shows within the same second
				// overwrite each other.
				String dateKey = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());

				String lastShownTime = prefs.getString("interstitial_ad_last_show_time", "?");

				String extraInfo = "s=" + state +
						", or=" + activity.getResources().getConfiguration().orientation +
						", lstk=" + lastShownTime +
						", daip=" + false +
						", as=" + AdHelper.getAdsShown(activity, adType) +
						", ac=" + AdHelper.getAdsLeftApp(activity, adType) +
						", lis=" + (fullscreenAdListener != null) +
						", t=" + ad.getAnalyticsAdInfo();

				// Store last shown info for debugging purposes
				prefs.edit()
						.putString(AD_SHOW_KEY_PREFIX + dateKey, extraInfo)
						.apply();
			}

			// Set before the show call so that isAdShowing() and load() see SHOWING while it is
			// displayed.
			state = State.SHOWING;
			ad.show(activity);

			AdHelper.sendAdEvent("showAd", "t=" + ad.getAnalyticsAdInfo());
		}
	}

	/**
	 * @param statusCode Status code representing the status of the ad
	 */
	void triggerOnFinish(int statusCode) {

		// call onInterstitialAdFinished only once
		if(fullscreenAdListener != null) {
			// The field is cleared before calling so onInterstitialAdFinished fires at most once.
			// A later call, including one made from inside the callback, finds null and only logs.
			final FullscreenAdListener fullscreenAdListener_copy = fullscreenAdListener;
			fullscreenAdListener = null;
			fullscreenAdListener_copy.onInterstitialAdFinished(statusCode);
		}
		else {
			D.printCallers();
			D.e("INVALID STATE: fullscreenAdListener is null when triggerOnFinish called with statusCode=" + statusCode);
			A.sendNonFatalException("Invalid fullscreenAdListener=" + fullscreenAdListener + ", statusCode=" + statusCode);
		}
	}

	private void setAdListener(final Thread timeoutMonitorThread) {

		// set listener
		AdListener adListener = new AdListener()
		{
			public void onAdLeftApplication() {
				final SharedPreferences prefs = AdHelper.getSettings(activity);
				// The count passed to the listener is the value before this click. onAdLoaded
				// resets it to 0.
				int adClicks = prefs.getInt("last_ad_clicks", 0);
				prefs.edit()
						.putInt("last_ad_clicks", adClicks + 1)
						.apply();

				AdHelper.logAdLeftApp(activity, adType, ad.getAnalyticsAdInfo(), adClicks);

				if(fullscreenAdListener != null)
					fullscreenAdListener.onInterstitialAdLeftApplication(ad.getAdUnitId(), adClicks);
			}

			@Override
			public void onRewarded() {
				final SharedPreferences prefs = AdHelper.getSettings(activity);
				int rewardedAds = AdHelper.getSettings(activity).getInt("rewarded_ads_rewards", 0) + 1;

				Date endsAt = AdHelper.getDateSafe(prefs.getString("rewarded_ad_no_ads_end_time", null));
				Date now = new Date();
				// Stacks with a no-ads period that is still running; once the period has ended,
				// the extension starts from now.
				if(endsAt == null || endsAt.compareTo(now) < 0)
					endsAt = now;
				endsAt = AdHelper.addTime(endsAt, 7, 5); // extend the no-ads period, starting from now if it has already ended
				String endsAtString = AdHelper.DATE_FORMAT.format(endsAt);

				prefs.edit()
						.putInt("rewarded_ads_rewards", rewardedAds)
						.putString("rewarded_ad_no_ads_end_time", endsAtString)
						.apply();

				AdHelper.sendAdEvent(ad.getAnalyticsAdInfo(), "rewarded");

				if(fullscreenAdListener != null)
					fullscreenAdListener.onInterstitialAdRewarded();
			}

			@Override
			public void onAdOpened() {

				updateAndLogAdLastShowTime(activity, adType, ad);

				if(fullscreenAdListener != null)
					fullscreenAdListener.onInterstitialAdOpened();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				synchronized(FullscreenAd.this) {

					// Incremented before the check. Only the first consecutive failure with error
					// code 2 is recoverable: the count is 1 there and 2 at the second failure.
					++FullscreenAd.this.consecutiveFailedLoads; // number of ad loads that have failed consecutively

					// retry only on error code 2 and while there haven't been too many consecutive failures
					boolean recoverable = consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS && errorCode == 2;

					sendLoadTimeEvent("fail");
					sendLoadTimeEvent("fail code " + errorCode);

					// analytics event
					float sampling = 1;
					A.sendAdEvent("fail",
							"rec=" + A.yn(recoverable) +
									",code=" + errorCode +
									",t=" + ad.getAnalyticsAdInfo() +
									",st=" + State.abr(state) +
									",cfl=" + consecutiveFailedLoads, false, sampling);

					debugPreloading("[interstitial preload FAILED for {SO}: {AC}, cons-fails=" + consecutiveFailedLoads + "]");

					// The state stays as it is while the load is retried, and becomes ERROR only
					// when it won't be retried.
					if(state == State.LOADING || state == State.LOADED) { // check if not already finished in any way (i.e. ad is error, closed, shown, etc)
						// call onFinish only if the load won't be retried
						if(!recoverable) {
							state = State.ERROR;
							if(timeoutMonitorThread != null)
								timeoutMonitorThread.interrupt();
							triggerOnFinish(errorCode);
						}
					}

					if(recoverable)
						ad.loadAd(activity);
				}
			}

			@Override
			public void onAdClosed() {
				synchronized(FullscreenAd.this) {

					// call onFinish now that close event has been detected
					triggerOnFinish(STATUS_CODE_SHOWN_AND_CLOSED);
					// onFinish runs before CLOSED is set. If the listener was already consumed,
					// this only logs.
					state = State.CLOSED;
					if(preloadNextAfterClosingAd(adType))
						preload(false);

					AdHelper.sendAdEvent(ad.getAnalyticsAdInfo(), "closed");
				}
			}

			public void onAdLoaded() {
				synchronized(FullscreenAd.this) {
					// A success ends the failure streak, so preload() stops backing off.
					consecutiveFailedLoads = 0;
					final SharedPreferences prefs = AdHelper.getSettings(activity);
					prefs.edit()
							.putInt("last_ad_clicks", 0)
							.apply();

					float sampling;
					sampling = 1f;
					A.sendAdEvent("onAdLoaded", "t=" + ad.getAnalyticsAdInfo(), false, sampling);

					sendLoadTimeEvent("success");
					debugPreloading("[interstitial preload SUCCESS for {SO}: {AC}]");

					if(state == State.LOADING || state == State.LOADED) { // can't allow different status when loading is successful, otherwise it can overwrite states such as CLOSED, SHOWING, etc
						state = State.LOADED;
						// interrupt the timeout because it no longer makes sense
						if(timeoutMonitorThread != null)
							timeoutMonitorThread.interrupt();
						// check if the ad can be shown only at the last moment, right before showing it. After that trigger onFinish with the appropriate status code.
						if(triggerOnFinishIfAdNotAllowedToShow())
							;
						else if(showOnAdLoaded)
							showAd();

					}
					else if(state == State.ERROR) {
						// A success that arrives after a timeout or failure still leaves the ad
						// usable for a later show.
						state = State.LOADED;
					}
					else {
						state = State.LOADED;
						A.sendAdEvent("invalid_state_onAdLoaded", "state=" + state, false, 1);
					}
				}
			}
		};
		ad.setAdListener(adListener);
	}

	/**
	 * Starts a thread that fails the loading with STATUS_CODE_ERROR_TIMEOUT
	 * if it hasn't completed after timeoutMs milliseconds
	 */
	private void startNewTimeoutThread(final int timeoutMs) {
		timeoutMonitorThread = new Thread(new Runnable()
		{
			public void run() {
				try {
					// An interrupt during the sleep ends the thread silently. If an interrupt
					// comes after the sleep, the LOADING check below stops a finished load from
					// being failed.
					Thread.sleep(timeoutMs);
					synchronized(FullscreenAd.this) {
						if(state == State.LOADING) {
							D.w("ad loading timed out! triggerOnFinish with STATUS_CODE_ERROR_TIMEOUT");
							String analyticsAdInfo = ad.getAnalyticsAdInfo();
							A.sendAdEvent("loading_timed_out", analyticsAdInfo, false, 1);
							A.sendAdEvent("loading_timed_out", AdHelper.getAdsShown(activity, AdType.Interstitial) == 0 ? "first" : "later,st=" + state, false, 1);
							A.sendAdEvent("loading_timed_out", analyticsAdInfo + "," + AdHelper.getDeviceUniqueId(activity), false, 1);
							A.sendAdEvent("lto_unq", analyticsAdInfo + "," + A.getRegion() + "," + A.getDevice(), false, 0);
							state = State.ERROR;
							triggerOnFinish(STATUS_CODE_ERROR_TIMEOUT);
						}
						else
							A.sendAdWarningEvent("loading_timed_out_state=" + state);
					}
				}
				catch(InterruptedException ignored) {

				}
			}
		});
		timeoutMonitorThread.start();
	}

	/**
	 * Triggers onFinish if the listener doesn't allow the ad to be shown or the activity is finishing.
	 * @return True if onFinish has been triggered and the ad must not be shown, false otherwise
	 */
	private boolean triggerOnFinishIfAdNotAllowedToShow() {
		if(fullscreenAdListener != null) {
			boolean canShowAdBasedOnResultOfOurCheck = fullscreenAdListener.onInterstitialAdBeforeOpened();
			// Equivalent to "not allowed, or the activity is finishing". Both cases report
			// STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED. The listener's check runs exactly once per
			// call.
			if((canShowAdBasedOnResultOfOurCheck && activity.isFinishing()) || // don't show ad if the activity is finishing
					(!canShowAdBasedOnResultOfOurCheck)) { // or if our implementation chose not to show the ad
				triggerOnFinish(STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED);

				return true; // cannot show ad based on result of check of onInterstitialAdBeforeOpened
			}
		}

		// With no listener (onFinish already ran), nothing blocks the ad.
		return false;
	}

	private boolean preloadNextAfterClosingAd(AdType adType) {
		return preloadNextAfterClosingAd;
	}

	private void sendLoadTimeEvent(String what) { }

	private void debugPreloading(String message) { }

	/**
	 * Shows the ad if it's loaded and allowed to be shown.
	 *
	 * @return True if the ad was loaded and allowed to be shown, false otherwise
	 */
	public boolean showIfPreloadedAndAllowedToShow_and_preloadAnother() {
		synchronized(this) {
			// After onFinish nothing is shown, and the method returns false.
			if(wasOnFinishAlreadyCalledOnListener()) {
				D.w("onFinish has already been called for this listener, do nothing");
				return false;
			}

			if(state == State.LOADED) {
				// reset the ad lister to null so that nothing else happens that may cause the call to onFinish to be called again
				setAdListener(null);
				// check if the ad can be shown only at the last moment, right before showing it. After that trigger onFinish with the appropriate status code.
				if(triggerOnFinishIfAdNotAllowedToShow())
					; // do not show
				else {
					showAd();
					AdHelper.sendAdEvent("showIfPreloaded_st=LOADED", "shown");
					return true;
				}

			}
			else {
				preload();
			}

			return false;
		}
	}

	/**
	 * Sets the state to PENDING unless the ad is loading or loaded
	 */
	@SuppressWarnings("unused")
	public void tryToShow(int failProtectionMS) {
		synchronized(this) {
			if(wasOnFinishAlreadyCalledOnListener()) {
				D.w("onFinish has already been called for this listener, do nothing");
				return;
			}

			// A loading or loaded ad keeps its state so the load in progress or the ready ad isn't
			// discarded.
			if(state != State.LOADING && state != State.LOADED)
				state = State.PENDING;

			load(true, failProtectionMS);
		}
	}

	private boolean wasOnFinishAlreadyCalledOnListener() {
		// The listener is cleared only by triggerOnFinish, so null means onFinish has run.
		return fullscreenAdListener == null;
	}

	/**
	 * Stores the last show time and the shown count of the ad type and logs the opening.
	 */
	private static void updateAndLogAdLastShowTime(Context context, AdType adType, Ad ad) {
		// Interstitial and app open ads both store their count under "interstitial_ads_shown".
		int adsShown = AdHelper.getAdsShown(context, adType) + 1;

		if(adType == AdType.Rewarded) {

			AdHelper.getSettings(context).edit()
					.putString("rewarded_ad_last_show_time", AdHelper.DATE_FORMAT.format(new Date()))
					.putInt("rewarded_ads_shown", adsShown)
					.apply();

			AdHelper.sendAdEvent("rewarded", "opened");
			A.setUserPropertyFlooredExponentially("rw_ads_shown", adsShown);
		}
		else {
			String intADLastShowTimeKey;
			if(adType == AdType.AppOpen)
				intADLastShowTimeKey = "appopen_ad_last_show_time";
			else
				intADLastShowTimeKey = "interstitial_ad_last_show_time";

			String now = AdHelper.DATE_FORMAT.format(new Date());
			AdHelper.getSettings(context).edit()
					.putString("ad_last_show_time", now)
					.putString(intADLastShowTimeKey, now)
					.putString("last_ad_class", ad.getClass().getSimpleName())
					.putInt("interstitial_ads_shown", adsShown)
					.putBoolean("last_ad_is_slow", ad.isSlow())
					.apply();

			AdHelper.sendAdEvent("interstitial", "opened, t=" + ad.getAnalyticsAdInfo());
			A.setUserPropertyFlooredExponentially("itt_ads_shown", adsShown);
			// Fires only when the stored count first reaches 1.
			if(adsShown == 1)
				A.sendAdEvent("first ad opened", "opened", false, 1);
		}

		A.setUserProperty("country", A.getCountry());
	}

	@Override
	public String toString() {
		return ad.getAnalyticsAdInfo();
	}
}
