package com.solvelin.payment.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In-app billing utilities.
 */
public class IabHelper {

	/**
	 * Logs the in-app purchase state when true
	 */
	public static boolean DEBUG_PURCHASES = false;

	/**
	 * @param time milliseconds since the epoch
	 * @param format a SimpleDateFormat pattern
	 */
	public static String getDate(long time, String format) {
		return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(time));
	}
}
