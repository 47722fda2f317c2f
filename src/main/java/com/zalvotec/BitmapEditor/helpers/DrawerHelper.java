/*
 * Static helpers for the navigation drawer. The no-ads button shows the purchase price and
 * launches the purchase flow. Callers learn through a callback whether ads may be shown. Each
 * drawer choice is logged as a behaviour event.
 */
package com.zalvotec.BitmapEditor.helpers;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.utils.BEA;

import java.util.Locale;

public class DrawerHelper
{
	protected static void _toggleVisibility(View view, boolean enabled)
	{
		// GONE also frees the view's layout space, unlike INVISIBLE.
		view.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	protected static void _updateNoAdsButtonText(Button noAdsButton, Activity activity)
	{
		// Null until the billing inventory is known. In that case the button shows only the title,
		// with no price suffix.
		String price = InAppBillingHelper.getNoAdsPrice();
		String pricePrefix = "";
		if (price != null)
			pricePrefix = " - " + activity.getString(R.string.no_ads_price_prefix) + " " + price;
		noAdsButton.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<b>%s</b><i><small>%s</small></i>",
			activity.getString(R.string.no_ads_title),
			pricePrefix)));
	}

	public static void initNoAdsExtensionButton(final Button noAdsButton, final Activity activity, final String logActivity, final Runnable1<Boolean> onCanShowAdsChanged)
	{
		_updateNoAdsButtonText(noAdsButton, activity);
		// Rebuilds the label once the inventory loads, so a price that was missing at first
		// appears later.
		InAppBillingHelper.onceInventoryAvailable(new Runnable()
		{
			@Override
			public void run()
			{
				_updateNoAdsButtonText(noAdsButton, activity);
			}
		});
		noAdsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InAppBillingHelper.launchNoAdsPurchaseFlow(
					activity,
					new Runnable()
					{
						@Override
						public void run()
						{
							// After the purchase flow, ads are allowed only if no no-ads purchase
							// is known.
							onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
						}
					});
				logDrawerSelected("no-ads", logActivity);
			}
		});
		// May return null when the status is not yet known. The runnable reports the result later.
		Boolean canShowAds = InAppBillingHelper.canShowAds(
			activity,
			new Runnable()
			{
				@Override
				public void run()
				{
					onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
				}
			});
		// A null (unknown) status is treated as ads allowed until the callback reports otherwise.
		onCanShowAdsChanged.run(canShowAds == null || canShowAds);
	}

	public static void logDrawerSelected(String drawerActiv, String activity)
	{
		BEA.sendBehaviorEvent("drawer", drawerActiv);
		// Sends the same choice twice: once under the general drawer category and once under the
		// calling activity's own category.
		BEA.sendBehaviorEvent(activity + " drawer", drawerActiv);
	}
}
