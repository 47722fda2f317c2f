package com.zalvotec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.activity.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

	/** Records what the ad flow tells its caller */
	static class Recorder implements FullscreenAd.FullscreenAdListener {
		final List<String> events = new ArrayList<>();

		public boolean onInterstitialAdBeforeOpened() { return true; }
		public void onInterstitialAdOpened() { events.add("opened"); }
		public void onInterstitialAdLeftApplication(String adKey, int adClicks) { events.add("left"); }
		public void onInterstitialAdFinished(int statusCode) { events.add("finished " + statusCode); }
		public void onInterstitialAdRewarded() { events.add("rewarded"); }
	}

	/**
	 * The ad state a new process starts with. It is static, so a flow of another test in this JVM
	 * may have left ads (with their failure counts) and a progress dialog behind; tests that run
	 * the ad flow call this before and after, so later tests find none of it.
	 */
	public static void freshAdState() throws ReflectiveOperationException {
		Field ads = AdHelper.class.getDeclaredField("fullscreenAds");
		ads.setAccessible(true);
		((Map<?, ?>) ads.get(null)).clear();
		Field progress = AdHelper.class.getDeclaredField("progressDialog");
		progress.setAccessible(true);
		progress.set(null, null);
	}

	@Before
	@After
	public void newProcess() throws ReflectiveOperationException {
		freshAdState();
	}

	private static Activity newActivity() {
		org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		controller.get().setTheme(com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar);
		return controller.setup().get();
	}

	/**
	 * Idles the main looper until the recorder holds n events (the show waits 1 s on a thread). A
	 * show attempt arriving after the flow finished finds its ad done and does nothing.
	 */
	private static void awaitEvents(Recorder recorder, int n) throws InterruptedException {
		for(int i = 0; i < 400 && recorder.events.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** An ad network whose interstitial answers only when the test tells it to */
	static class ManualAdsPlatform implements AdsPlatform {
		final ManualAd ad = new ManualAd();

		public boolean hasAdType(AdType adType) { return adType == AdType.Interstitial; }
		public String getAdCodePlatformKey(AdType adType) { return null; }
		public Ad getNewAppOpenAd(Context context, String adCode) { return null; }
		public Ad getNewInterstitialAd(Context context, String adCode) { return ad; }
		public Ad getNewRewardedAd(Context context, String adCode) { return null; }
		public boolean initialize(Context context) { return true; }
		public void onStart(Activity activity) { }
		public void onStop(Activity activity) { }
		public boolean onlyShowWhenForced() { return false; }
	}

	static class ManualAd implements Ad {
		AdListener listener;
		int loads;
		boolean loaded;

		public boolean isSlow() { return false; }
		public boolean isLoaded() { return loaded; }
		public void setAdListener(AdListener adListener) { listener = adListener; }
		public String getAdUnitId() { return "manual"; }
		public String getAnalyticsAdInfo() { return "M"; }
		public void loadAd(Context context) { loads++; }
		public void show(Activity activity) { listener.onAdOpened(); }
	}

	/** Idles the main looper for about ms of real time (the show waits 1 s on a thread) */
	private static void idleFor(long ms) throws InterruptedException {
		for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(Activity activity, Recorder recorder, AdsPlatform... platforms) {
		BaseApplication<?> app = (BaseApplication<?>) RuntimeEnvironment.getApplication();
		for(AdsPlatform platform : platforms)
			platform.initialize(activity);
		AdHelper.showInterstitialAdWithProgress(activity, new ArrayList<>(Arrays.asList(platforms)),
				app.getNewAdInfo(AdType.Interstitial), false, recorder);
	}

	@Test
	public void noFillEndsTheAttemptAndClosesTheProgress() throws Exception {
		Activity activity = newActivity();
		Recorder recorder = new Recorder();
		AdmobAdsPlatform admob = new AdmobAdsPlatform();

		show(activity, recorder, admob);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		awaitEvents(recorder, 1);

		assertEquals(Arrays.asList("finished 3"), recorder.events);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AdHelper.getDebugPlatformInfo(activity, admob, AdType.Interstitial).contains("State: ERROR"));
	}

	@Test
	public void noFillTriesTheNextPlatform() throws Exception {
		Activity activity = newActivity();
		Recorder recorder = new Recorder();

		show(activity, recorder, new AdmobAdsPlatform(), new SelfAdsPlatform());
		awaitEvents(recorder, 1);
		assertEquals(Arrays.asList("opened"), recorder.events);

		Dialog selfAd = ShadowDialog.getLatestDialog();
		assertTrue(selfAd.isShowing());
		((AlertDialog) selfAd).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("opened", "finished " + FullscreenAd.STATUS_CODE_SHOWN_AND_CLOSED), recorder.events);
		assertFalse(AdHelper.isAnyAdShowing());
	}

	@Test
	public void adLoadedOnRetryAfterNetworkErrorIsShown() throws Exception {
		Activity activity = newActivity();
		Recorder recorder = new Recorder();
		ManualAdsPlatform platform = new ManualAdsPlatform();

		show(activity, recorder, platform);
		idleFor(1500); // the show request now waits for the load
		assertEquals(1, platform.ad.loads);

		platform.ad.listener.onAdFailedToLoad(2); // network error: retried once
		assertEquals(2, platform.ad.loads);
		platform.ad.loaded = true;
		platform.ad.listener.onAdLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("opened"), recorder.events);

		platform.ad.listener.onAdClosed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("opened", "finished " + FullscreenAd.STATUS_CODE_SHOWN_AND_CLOSED), recorder.events);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
