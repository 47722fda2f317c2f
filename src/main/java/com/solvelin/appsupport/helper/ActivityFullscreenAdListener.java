/*
 * A FullscreenAd listener that forwards every ad callback to the BaseActivity it currently holds;
 * setActivity changes that target. A one-shot hook registered with
 * runOnceOnBeforeInterstitialAdFinishedListener runs just before the activity's
 * onInterstitialAdFinished and is then cleared.
 */
package com.solvelin.appsupport.helper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ads.FullscreenAd;

/**
 * Forwards fullscreen ad events to the current activity.
 */
public class ActivityFullscreenAdListener implements FullscreenAd.FullscreenAdListener
{
	/**
	 * Must be non-null before any callback arrives, since every callback dereferences it.
	 */
	private BaseActivity baseActivity;
	private OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener;


	public ActivityFullscreenAdListener(BaseActivity activity)
	{
		this.baseActivity = activity;
	}

	public void setActivity(BaseActivity activiy)
	{
		this.baseActivity = activiy;
	}

	/// our Ads listener
	@Override
	public boolean onInterstitialAdBeforeOpened()
	{
		// Returns the activity's answer unchanged.
		return baseActivity.onInterstitialAdBeforeOpened();
	}

	@Override
	public void onInterstitialAdOpened()
	{
		baseActivity.onInterstitialAdOpened();
	}

	@Override
	public void onInterstitialAdFinished(int cause)
	{
		// The hook is cleared after it fires, so each registration runs at most once, and always
		// before the activity is told the ad has finished.
		if(onBeforeInterstitialAdFinishedListener != null)
		{
			onBeforeInterstitialAdFinishedListener.onBeforeInterstitialAdFinished();
			onBeforeInterstitialAdFinishedListener = null;
		}
		baseActivity.onInterstitialAdFinished(cause);
	}

	@Override
	public void onInterstitialAdLeftApplication(String adReference, int cause)
	{
		baseActivity.onInterstitialAdLeftApplication(adReference, cause);
	}

	@Override
	public void onInterstitialAdRewarded() {
		baseActivity.onInterstitialAdRewarded();
	}

	public interface OnBeforeInterstitialAdFinishedListener
	{
		void onBeforeInterstitialAdFinished();
	}

	/**
	 * Only one hook is held; a new call replaces a pending one, and null cancels it.
	 */
	public void runOnceOnBeforeInterstitialAdFinishedListener(OnBeforeInterstitialAdFinishedListener l)
	{
		onBeforeInterstitialAdFinishedListener = l;
	}
}
