/*
 * Looks up an ad code stored as a string resource of the running app: the key is used as the
 * resource name, with type "string", in the app's own package. A key that is null, names no
 * resource or yields an empty string stops the app with an Error instead of returning.
 */
package com.solvelin.ads;

import android.content.Context;
import android.content.res.Resources;

public class Helper {

	public static String getAdCodeString(Context context, String adCodeKey) {
		int adCodeResId = adCodeKey == null ? 0 : getStringResourceId(context, adCodeKey);
		if(adCodeResId == 0)
			throw new Error("Invalid adCodeResId=" + adCodeResId + " for adCodeKey=" + adCodeKey);
		String ret = context.getString(adCodeResId);
		if(ret == null || ret.length() == 0)
			throw new Error("Invalid adCode=" + ret);
		return ret;
	}

	private static int getResourceId(Context context, String resName, String resType) {
		// Support missing Ad Codes
		if(resName == null)
			return 0;
		if(context == null)
			throw new Error("invalid context=null");
		if(resType == null)
			throw new Error("invalid type=null");
		Resources res = context.getResources();
		if(res == null)
			throw new Error("invalid resources=null");
		return res.getIdentifier(resName, resType, context.getPackageName());
	}


	private static int getStringResourceId(Context context, String resName) {
		return getResourceId(context, resName, "string");
	}



}
