/*
 * Formats millisecond timestamps as date strings, either with a pattern, a DateFormat style in the
 * default locale, or the current time. Also turns a duration into a rounded count of one unit.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;

import com.solvelin.appsupport.R;
import com.solvelin.payment.util.IabHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TH
{
	public static String getDate(long timestamp, DateFormat _dateFormat)
	{
		DateFormat df = _dateFormat;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		String date = df.format(cal.getTime());
		return date;
	}

	public static String getDate(long timestamp, String dateFormat)
	{
		// A new SimpleDateFormat is built on each call, in the default locale.
		DateFormat dateFormater = new SimpleDateFormat(dateFormat, Locale.getDefault());
		return getDate(timestamp, dateFormater);
	}

	public static String getDate(String dateFormat) { return getDate(System.currentTimeMillis(), dateFormat);}

	/**
	 * These four use the current time with the FULL, LONG, MEDIUM or SHORT date style of the
	 * default locale.
	 */
	public static String getFullDate() { return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()));}

	public static String getLongDate() { return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()));}

	public static String getMediumDate() { return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));}

	public static String getShortDate() { return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()));}

	public static String getReadableTime(long time) { return IabHelper.getDate(time, "yyyy-MM-dd HH:mm:ss.SSS"); }

	/**
	 * Rounds to the largest unit (days, hours, minutes, seconds) of which more than 0.9 fit.
	 */
	public static String getReadableTimeDuration(Context context, long milliseconds)
	{
		// 1 to 0.9 days
		float seconds = (float) milliseconds / 1000f;
		// For example, 82,800,000 ms is 82,800 s, which is 0.958 days; that is above 0.9, so the
		// result is "1" plus the days string.
		float days = seconds / 86400f;
		if (days > 0.9f)
			return Math.round(days) + " " + context.getString(R.string.t_days);

		// 1 to 0.9 hours
		float hours = seconds / 3600f;
		// For example, 5,400,000 ms is 0.0625 days but 1.5 hours; Math.round(1.5f) is 2, so the
		// result is "2" plus the hours string.
		if (hours > 0.9f)
			return Math.round(hours) + " " + context.getString(R.string.t_hours);

		float minutes = seconds / 60f;
		if (minutes > 0.9f)
			return Math.round(minutes) + " " + context.getString(R.string.t_minutes);

		// Anything up to 54 seconds lands here, including 0 ms, which gives "0" plus the seconds
		// string.
		return Math.round(seconds) + " " + context.getString(R.string.t_seconds);
	}
}
