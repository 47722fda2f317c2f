// Stand-in (Google Mobile Ads, not served): an ad request; see NoFillAdServer for the answer it gets.
package com.google.android.gms.ads;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AdRequest {

	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	/**
	 * @return true if this device's id (MD5 of its ANDROID_ID) is among the configured test device ids
	 */
	public boolean isTestDevice(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null)
			return false;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
			String deviceId = String.format("%032X", new BigInteger(1, md5));
			for(String id : MobileAds.getRequestConfiguration().getTestDeviceIds())
				if(deviceId.equalsIgnoreCase(id))
					return true;
		} catch(Exception e) {
			return false;
		}
		return false;
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
