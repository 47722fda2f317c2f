package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Reads the consent that Google's consent form (UMP) stores in the default settings under the
 * IAB TCF v2 keys, to tell whether ads may be requested.
 */
public class GgUmpConsent {

	/**
	 * @param report if true, the answer is logged and sent as a behaviour event
	 * @return true when GDPR does not apply or purpose 1 (store/access information on a device)
	 * has consent
	 */
	public static boolean canShowAds(Activity activity, boolean report) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
		String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
		boolean ret = gdprApplies != 1 || purposeConsents.startsWith("1");
		if(report) {
			D.w("gdprApplies=" + gdprApplies + ", purposeConsents=" + purposeConsents + ", canShowAds=" + ret);
			A.sendBehaviorEvent("ump consent", "gdpr=" + gdprApplies + ",ads=" + A.yn(ret));
		}
		return ret;
	}
}
