package com.zalvotec.appchooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooser over the activities installed on the device that answer an intent and the companion apps
 * (from AppsService) that would answer it but are not installed. An installed one is started for a
 * result through the activity's StaticRequestCallback; a missing one opens its store page.
 */
public class AppChooser
{
	/**
	 * @param apps             companion apps listed by the service; only those with an intent filter for
	 *                         the intent's action are offered
	 * @param callback         receives the started activity's result
	 * @param startSingle      start the only installed activity at once when nothing else is offered
	 * @param installedOnly    offer no store links for apps that are not installed
	 */
	public static void startActivity(final Activity activity, List<App> apps, final Intent intent, final StaticRequestCallback callback,
			boolean startSingle, boolean installedOnly)
	{
		lastIntent = intent;
		lastApps = installedOnly ? null : apps;
		lastCallback = callback;
		final List<ResolveInfo> installed = activity.getPackageManager().queryIntentActivities(intent, 0);
		final List<App> missing = missing(activity, installed, lastApps, intent);

		if (startSingle && installed.size() == 1 && missing.isEmpty())
		{
			start(activity, intent, installed.get(0), callback);
			return;
		}
		chooserDialog(activity, intent, installed, missing, callback).show();
	}

	/**
	 * The old editors' form, for a plain Activity: the started activity's result comes to its
	 * onActivityResult under requestCode.
	 */
	public static void startActivity(Activity activity, List<App> apps, Intent intent, int requestCode, boolean startSingle, boolean installedOnly)
	{
		startActivity(activity, apps, intent, new RequestCode(requestCode), startSingle, installedOnly);
	}

	/** A request answered through the activity's own onActivityResult, not through a callback. */
	private static class RequestCode extends StaticRequestCallback<BaseActivity>
	{
		final int code;

		RequestCode(int code)
		{
			this.code = code;
		}
	}

	/** The last request startActivity offered: the old editors' dialogs 1001-1003 are built from it. */
	private static Intent lastIntent;
	private static List<App> lastApps;
	private static StaticRequestCallback lastCallback;

	/** "Open with" (dialog 1001 of the old editors): the installed activities that answer the last request. */
	public static Dialog getOpenWithDialog(Activity activity)
	{
		return chooserDialog(activity, lastIntent, installed(activity), new ArrayList<App>(), lastCallback);
	}

	/** "Install extension" (dialog 1002): the companion apps that would answer the last request but are not installed. */
	public static Dialog getInstallExtentionDialog(Activity activity)
	{
		return chooserDialog(activity, lastIntent, new ArrayList<ResolveInfo>(), missing(activity, installed(activity), lastApps, lastIntent), lastCallback);
	}

	/** "List extensions" (dialog 1003): both, as startActivity offers them. */
	public static Dialog getExtentionsListDialog(Activity activity)
	{
		List<ResolveInfo> installed = installed(activity);
		return chooserDialog(activity, lastIntent, installed, missing(activity, installed, lastApps, lastIntent), lastCallback);
	}

	private static List<ResolveInfo> installed(Activity activity)
	{
		return lastIntent == null ? new ArrayList<ResolveInfo>() : activity.getPackageManager().queryIntentActivities(lastIntent, 0);
	}

	private static List<App> missing(Activity activity, List<ResolveInfo> installed, List<App> apps, Intent intent)
	{
		List<App> missing = new ArrayList<App>();
		if (apps != null && intent != null)
			for (App app : apps)
				if (answers(app, intent.getAction()) && !isListed(installed, app.packageName) && !AH.isAppInstalled(activity, app.packageName))
					missing.add(app);
		return missing;
	}

	private static Dialog chooserDialog(final Activity activity, final Intent intent, final List<ResolveInfo> installed, final List<App> missing,
			final StaticRequestCallback callback)
	{
		PackageManager pm = activity.getPackageManager();
		List<Thumb> thumbs = new ArrayList<Thumb>();
		for (ResolveInfo ri : installed)
			thumbs.add(new Thumb(String.valueOf(ri.loadLabel(pm)), "", ri.loadIcon(pm), "none"));
		for (App app : missing)
			thumbs.add(new Thumb(app.label != null ? app.label : app.packageName, activity.getString(R.string.t_appchooser_not_installed),
					app.iconBitmap != null ? new BitmapDrawable(activity.getResources(), app.iconBitmap) : null,
					app.iconResource != null ? app.iconResource : "none"));

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(R.string.t_appchooser_title);
		if (thumbs.isEmpty())
			builder.setMessage(R.string.t_appchooser_empty);
		else
			builder.setAdapter(new Thumb_BaseAdapter(activity, thumbs), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which < installed.size())
						start(activity, intent, installed.get(which), callback);
					else
						openMarket(activity, missing.get(which - installed.size()));
				}
			});
		builder.setNegativeButton(R.string.t_Cancel, null);
		return builder.create();
	}

	/**
	 * Opens the store page of an app that is not installed.
	 */
	public static void openMarket(Activity activity, App app)
	{
		AH.launchMarketUrl(activity, app.packageName, "AppChooser");
	}

	private static void start(Activity activity, Intent intent, ResolveInfo ri, StaticRequestCallback callback)
	{
		Intent explicit = new Intent(intent);
		explicit.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		if (callback instanceof RequestCode)
			activity.startActivityForResult(explicit, ((RequestCode) callback).code);
		else
			((BaseActivity<?, ?>) activity).startActivityForResult(explicit, callback);
	}

	private static boolean answers(App app, String action)
	{
		if (app.intents == null || app.packageName == null)
			return false;
		for (IFilter filter : app.intents)
			if (filter != null && action != null && action.equals(filter.action))
				return true;
		return false;
	}

	private static boolean isListed(List<ResolveInfo> installed, String packageName)
	{
		for (ResolveInfo ri : installed)
			if (ri.activityInfo.packageName.equals(packageName))
				return true;
		return false;
	}
}
