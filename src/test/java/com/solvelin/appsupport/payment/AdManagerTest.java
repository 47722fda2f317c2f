/*
 * Checks how AdManager decides whether ads may ever show and whether they may show right now. The
 * inputs are flags on the application object, the static no-ads purchase flag, and two timestamps
 * kept in the app settings in AdHelper's date format. The static purchase flag is reset after each
 * test so that it does not carry over into the next one.
 */
package com.solvelin.appsupport.payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ads.AdHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	private final BaseApplication<?> app = (BaseApplication<?>) RuntimeEnvironment.getApplication();

	@After
	public void unpaid() {
		// Static, so it outlives the test instance unless it is cleared here.
		InAppBillingHelper.purchasedNoAds = false;
	}

	@Test
	public void billingDecidesWhetherAdsShow() {
		app.hasAds = true;
		app.settInAppPurchases = true;
		// Ads can show when the app has ads and billing is in use but nothing has been bought.
		assertTrue("unpaid: ads", AdManager.canShowAdsEver(app));

		InAppBillingHelper.purchasedNoAds = true;
		assertFalse("No-Ads bought: no ads", AdManager.canShowAdsEver(app));
		assertFalse(AdManager.canShowAdsNow(app));

		// When billing is off, the purchase flag no longer suppresses ads.
		app.settInAppPurchases = false;
		assertTrue("billing not used: ads", AdManager.canShowAdsEver(app));

		app.hasAds = false;
		assertFalse("app without ads", AdManager.canShowAdsEver(app));
	}

	@Test
	public void adsWaitForTheReshowIntervalAndTheRewardedTime() {
		app.hasAds = true;
		app.hasRewardedAds = true;
		assertTrue(AdManager.canShowAdsNow(app));

		String now = AdHelper.DATE_FORMAT.format(new Date());
		AH.getSettings(app).edit().putString(AdHelper.SETT_AD_LAST_SHOW_TIME_KEY, now).commit();
		// A last-show time of now is inside the reshow interval, so ads cannot show now, though
		// they still can in general.
		assertFalse("an ad was just shown", AdManager.canShowAdsNow(app));
		assertTrue(AdManager.canShowAdsEver(app));

		String inAnHour = AdHelper.DATE_FORMAT.format(new Date(System.currentTimeMillis() + 3600_000L));
		// The last-show time is removed so that only the rewarded end time, 3,600,000 ms from now,
		// can block ads.
		AH.getSettings(app).edit().remove(AdHelper.SETT_AD_LAST_SHOW_TIME_KEY)
				.putString(AdHelper.SETT_REWARDED_AD_NO_ADS_END_TIME_KEY, inAnHour).commit();
		assertFalse("rewarded no-ads time left", AdManager.canShowAdsNow(app));
	}
}
