/*
 * Restores the open tabs kept in application state, and asks the user first only when a previous
 * restore ran within the last minute. recoverTabsSafe reads the tab count from the state and
 * checks the last-attempt stamp in the activity's settings. It then either restores at once or
 * shows a confirm dialog on the UI thread. Restoring stamps the time before handing off to the
 * activity, while declining resets the state and tells the activity its tabs were reset.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.SharedPreferences;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.LIS;
import com.zalvotec.analytics.A;

public class TabbedBaseApplication<S extends TabbedBaseApplicationState<?>> extends BaseApplication<S> {

	public static final String PREFS_LAST_RECOVERY_ATTEMPT_KEY = "persistence_last_recovery_attempt_stamp";
	/**
	 * A stamp at most this old makes the next restore ask first: a stamp 30000 ms old asks, and
	 * one 61000 ms old restores silently.
	 */
	public static final long RECOVERY_CONFIRM_TIMEOUT_MS = 60000;

	public boolean tabsWereRecovered = false;

	public String TAB_SUBJECTS = "projects";

	protected boolean promptToAutoRecoverTabs = true;

	private void recoverTabs(BaseActivity ba, SharedPreferences prefs) {
		tabsWereRecovered = true;
		// commit() writes synchronously, so the stamp is stored before the activity starts
		// restoring.
		prefs.edit().putLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, System.currentTimeMillis()).commit();
		ba.recoverTabs();
	}

	public void recoverTabsSafe(final BaseActivity ba, boolean allowShowPopup) {
		final int count = ((TabbedBaseApplicationState<?>) getState()).getTabs().size();
		// With no tabs in state nothing happens: the stamp is left alone and no dialog appears.
		if(count > 0) {
			final SharedPreferences prefs = ba.getSettings();
			// ask before recovering only if a previous recovery attempt happened recently
			if(allowShowPopup &&
					(System.currentTimeMillis() - prefs.getLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, 0) <= RECOVERY_CONFIRM_TIMEOUT_MS)) {
				
				A.sendNonFatalException("recovery, confirm");
				ba.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						DialogConfirm.show(ba, count + " opened " + TAB_SUBJECTS, 
								"If you close them without saving, you will lose any unsaved changes.",
								"Restore", "Close", true, new LIS.OnFinishedListener() {

							@Override
							public void onFinished(boolean confirm) {
								if(confirm)
									A.sendNonFatalException("recovery: confirm recover");
								else
									A.sendNonFatalException("recovery: confirm delete");
								
								if(confirm)
									recoverTabs(ba, prefs);
								else {
									// Declining clears the state and rebuilds the tab adapter, so
									// the discarded tabs are not shown.
									resetState();
									if(ba instanceof TabbedBaseActivity)
										((TabbedBaseActivity) ba).initTabAdapter();
									ba.onTabsReset();
								}
							}
						});
						
					}
				});
			}
			else
				recoverTabs(ba, prefs);
		}
	}

}
