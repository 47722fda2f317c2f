package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.payment.util.IabHelper;
import com.zalvotec.debug.D;

/**
 * In-app billing of the "No-Ads" item. Stand-in for the Play billing service, which is not
 * available here: no purchase is ever known or completed, so the answer is always "unpaid".
 */
public class InAppBillingHelper {

	/**
	 * The known "No-Ads" purchase. Nothing in the app sets it; only a test may.
	 */
	static boolean purchasedNoAds = false;

	/**
	 * @return FALSE when "No-Ads" was purchased, TRUE when it was not, null when unknown
	 */
	public static Boolean canShowAds(Context context) {
		return !purchasedNoAds;
	}

	/**
	 * The answer is known at once here, so onKnown is never called later.
	 *
	 * @return FALSE when "No-Ads" was purchased, TRUE when it was not, null when unknown
	 */
	public static Boolean canShowAds(Activity activity, Runnable onKnown) {
		return canShowAds(activity);
	}

	public static boolean knownPurchasedNoAds() {
		return purchasedNoAds;
	}

	/**
	 * Runs r once the purchases are known: here at once, since nothing is ever purchased.
	 */
	public static void onceInventoryAvailable(Runnable r) {
		r.run();
	}

	/**
	 * @return the price of the "No-Ads" item; unknown without the billing service
	 */
	public static String getNoAdsPrice() {
		return "n/a";
	}

	/**
	 * Starts buying "No-Ads". The billing service can't be reached, so the user is told and
	 * onPurchased never runs.
	 */
	public static void launchNoAdsPurchaseFlow(Activity activity, Runnable onPurchased) {
		AH.toast(activity, "In-app purchases are not available");
	}

	/**
	 * @return true if the result belonged to a purchase flow; none is ever started here
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void startSetup(Activity activity) {
		if(IabHelper.DEBUG_PURCHASES)
			D.w("billing service not available, purchasedNoAds=" + purchasedNoAds);
	}

	public static void dispose() {
	}
}
