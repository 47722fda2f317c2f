/*
 * Fetches a JSON list of apps from a service address built from a string resource, then parses it
 * into the public apps list, and opens an app or sends the user to its market page. loadApps
 * starts a worker thread that may sleep first and then calls initApps. initApps sends the request
 * only once per instance. The Volley callbacks append the parsed apps, record lastRequestSuccess
 * and notify the optional listener with it. The static openApp methods first try the custom
 * "open_and_scroll" action and fall back to the launcher entry.
 */
package com.zalvotec.appchooser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsService
{
	Activity activity;
	public List<App> apps = new ArrayList<App>();
	String categories;
	/**
	 * Set before the request is sent, so later loads never request again, even after a failure.
	 * They only report lastRequestSuccess, which is still false if no response has arrived yet.
	 */
	boolean appsInitialised = false;
	private boolean lastRequestSuccess = false;

	public AppsService(Activity pcontext) {
		this(pcontext, true);
	}

	public AppsService(Activity pcontext, String padCategories, boolean autoLoad)
	{
		activity = pcontext;
		categories = padCategories;
		// Auto loading waits 10000 ms on a worker thread and shows no "please wait" message.
		if (autoLoad)
			loadApps(10000, false, null);
	}

	public AppsService(Activity pcontext, boolean autoLoad) {
		this(pcontext, "", autoLoad);
	}

	private RequestQueue mRequestQueue;
	/**
	 * Lazily created once per instance, so timeout retries reuse the same queue.
	 */
	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(activity);
		}
	
		return mRequestQueue;
	}

	/**
	 * Returns the first activity in the package that matches the action and category, or null when
	 * none does.
	 */
	protected static ResolveInfo getResolveInfo(PackageManager pm, String appPackage, String action, String category)
	{
		Intent intent = new Intent(action);
		intent.addCategory(category);
		intent.setPackage(appPackage);
		List<ResolveInfo> l = pm.queryIntentActivities(intent, 0);
		if (l.size() > 0)
			return l.get(0);
		return null;
	}

	/**
	 * Synchronized so that two loadApps threads can't both pass the appsInitialised check and send
	 * two requests.
	 */
	private synchronized void initApps(boolean showInfo, Runnable1<Boolean> onFinishListener)
	{
		if (appsInitialised)
		{
			if (onFinishListener != null)
				onFinishListener.run(lastRequestSuccess);
			return; // initialise only once
		}

		if (showInfo)
			AH.msg(this.activity, "Preparing collections.\nPlease wait...");

		appsInitialised = true;
		// Query values are appended without encoding. With density 2.0 and the default empty
		// categories, the address ends in "&ds=2.0&ct=".
		String jsonURL = this.activity.getString(R.string.apps_service_url) + "?ap=" + this.activity.getPackageName() + "&ds=" + this.activity.getResources().getDisplayMetrics().density + "&ct=" + this.categories;

		D.w("url=" + jsonURL);

		// request JSONArray from $jsonURL, and parse its response
		request(jsonURL, 1, onFinishListener);
	}

	public static void openApp(Activity activity, String appPackage, String extraVarName, int extraVarValue)
	{
		// Apps that handle "open_and_scroll" are opened through it; any other installed app is
		// opened through its launcher activity.
		if (!openApp(activity, appPackage, "open_and_scroll", "android.intent.category.DEFAULT", extraVarName, extraVarValue))
			openApp(activity, appPackage, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, extraVarName, extraVarValue);
	}

	protected static boolean openApp(Activity activity, String appPackage, String action, String category, String extraVarName, int extraVarValue)
	{
		PackageManager pm = activity.getPackageManager();
		ResolveInfo ri = AppsService.getResolveInfo(pm, appPackage, action, category);
		if (ri == null)
			return false;

		// run app
		Intent i = new Intent(action);
		i.addCategory(category);
		// Targets the resolved activity by explicit class name, so no chooser is shown.
		i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		if (extraVarName != null)
			i.putExtra(extraVarName, extraVarValue);

		activity.startActivity(i);
		// Passing zero for both animations turns off the transition.
		activity.overridePendingTransition(0, 0);

		return true;
	}

	public static void openAppOrMarket(Activity activity, App app, String extraVarName, int extraVarValue)
	{
		if (AH.isAppInstalled(activity, app.packageName))
			openApp(activity, app.packageName, extraVarName, extraVarValue);
		else
			AppChooser.openMarket(activity, app);
	}

	private void request(final String url, final int retries, final Runnable1<Boolean> onFinishListener)
	{
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>()
		{
			@Override
			public void onResponse(JSONArray response)
			{
				try {
					// A parse error leaves apps unchanged and is reported through analytics, yet
					// the request still counts as successful below.
					apps.addAll(Arrays.asList(App.parseAppList(response)));
				} catch (JSONException je) {
					D.e("je=" + je);
					je.printStackTrace();
					A.sendNonFatalException(je);
				}

				lastRequestSuccess = true;
				if (onFinishListener != null)
					onFinishListener.run(lastRequestSuccess);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{		
				// Only timeouts are retried. initApps passes 1, so a first timeout retries with 0,
				// and a second timeout falls through and reports failure.
				if (error instanceof TimeoutError && retries > 0)
				{
					request(url, retries - 1, onFinishListener);
					return;
				}

				D.e("error=" + error);
				error.printStackTrace();
				A.sendNonFatalException(error);

				lastRequestSuccess = false;
				if (onFinishListener != null)
					onFinishListener.run(lastRequestSuccess);
			}
		});

		getRequestQueue().add(jsObjRequest);
	}

	/**
	 * Returns at once. The listener runs either on this worker thread, when the apps are already
	 * initialised, or later on the thread where Volley delivers its responses.
	 */
	public void loadApps(final long delayMilis, final boolean showInfo, final Runnable1<Boolean> onFinishListener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (delayMilis > 0)
						Thread.sleep(delayMilis);
					// An interrupt during the sleep skips loading entirely, and the listener is
					// never called.
					initApps(showInfo, onFinishListener);
				}
				catch (InterruptedException ignored) {}
			}
		}).start();
	}
	
	public void loadApps(Runnable1<Boolean> onFinishListener) {
		loadApps(0, true, onFinishListener);
	}
}
