/*
 * Abstract base activity that runs a fixed startup sequence. onCreate resolves the application
 * object, loads settings and theme, restores or builds the typed state object, and sets up the
 * layout, toolbar and optional drawer; a one-time first-start step then runs the consent flow,
 * which may end by showing an interstitial. Permission requests are queued in a SparseArray and
 * asked one at a time, and each answer in onRequestPermissionsResult triggers the next request.
 * Activity results go first to callbacks stored in the state under generated request codes, then
 * to billing, then to processActivityResult. onStart and onStop bracket a session whose end is
 * signalled once, either by a 30-second timer thread or by onDestroy, and a theme or language
 * change found on resume reloads the activity through an intent that carries the state.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.dialogs.DialogConsent;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.GgUmpConsent;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.payment.util.IabHelper;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;
import com.google.android.material.color.HarmonizedColors;
import com.google.android.material.color.HarmonizedColorsOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.DO;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * APP is obtained by casting getApplication() in onCreate. AS is resolved at runtime from the
 * second type argument and instantiated through its no-argument constructor when neither a saved
 * bundle nor the reload intent supplies a state.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseActivity<APP extends BaseApplication, AS extends BaseActivityState>
		extends AppCompatActivity
{

	/// custom actions & extras
	public static final String ACTION_RELOAD = "com.solvelin.general.action.RELOAD";
	// Key for the serialized state: onSaveInstanceState writes it to the bundle, reload writes it
	// to the relaunch intent, and initState reads it back from either one.
	public static final String STATE_KEY = "ACTIVITY_STATE";

	/**
	 * Used to launch the preference activity
	 */
	public static class RequestCode
	{
		/**
		 * processActivityResult claims this code, so the preference screen's result is consumed
		 * without further work; onResume then picks up changed settings through
		 * loadAndApplySettings.
		 */
		public static final int SETTINGS = 1000;
	}

	// Static and mutable, so one assignment affects every instance; canShowInterstitialOnResume
	// returns it unless a subclass overrides that method.
	public static boolean CAN_SHOW_INTERSTITIAL_ON_RESUME = true;

	/// --- inner Interfaces
	public static interface OnPermissionsGrantedListener
	{
		/**
		 * granted is true only when every entry of grantResults equals PERMISSION_GRANTED;
		 * grantResults is null when the permissions were already held and no system dialog was
		 * shown.
		 */
		void onPermissionsGranted(boolean granted, int[] grantResults);
	}

	public static class Permission
	{
		/**
		 * Pair of storage permissions that runWithReadWritePermissions and
		 * runWithLegacyOnlyReadWritePermissions request below API 33.
		 */
		@Deprecated
		public final static String[] READ_WRITE_EXTERNAL_STORAGE = {
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE};
	}

	// Non-static inner class pairing the permissions asked for with the listener to call;
	// instances live in _pendingPermissionRequests under their request code.
	public class PermissionsRequest
	{
		public PermissionsRequest(String[] permissions, OnPermissionsGrantedListener onPermissionsGrantedListener)
		{
			this.permissions = permissions;
			this.onPermissionsGrantedListener = onPermissionsGrantedListener;
		}

		String[] permissions;
		OnPermissionsGrantedListener onPermissionsGrantedListener;
	}

	@Deprecated
	public static abstract class RequestCallback extends StaticRequestCallback
	{
		private static final long serialVersionUID = -4905214328192665726L;
	}

	/**
	 * Whether this activity was recreated as a result of a screen orientation change
	 */
	protected boolean recreatedByScreenOrientationChange = false;
	// True only in the activity instance created while the "fresh_start" preference was still
	// unset; initSettings sets that preference to false on every onCreate.
	protected boolean isFreshStart = false;

	public APP app;
	// Null until initState runs in onCreate. onActivityResult and both startXxxForResult helpers
	// synchronize on state.requestCallbacks, so they require onCreate to have completed.
	public AS state = null;

	// Set in onStart and not cleared in this class; loadSettings applies the theme and context
	// language only while it is still false.
	public boolean initialised = false;

	// Assigned by onCreateOptionsMenu, which initToolbar also calls with the toolbar's own menu;
	// cleared in onDestroy.
	public Menu menu;
	public Toolbar menuToolbar;
	DrawerLayout mDrawerLayout;
	// Non-null only between registerOnBackPressed and unregisterOnBackPressed on API 33+, which
	// makes repeated calls to either method no-ops.
	OnBackInvokedCallback onBackInvokedCallback;
	public NavigationView navigationView;
	public Menu navigationMenu;

	/**
	 * used by any class that needs this info
	 */
	public String currentTheme;
	// currentTheme, currentLanguage and currentUserTranslationVersion are snapshots that
	// loadAndApplySettings compares before and after reloading settings to decide whether to
	// restart.
	public String currentLanguage;
	public int currentUserTranslationVersion;

	// --- for Permission system: requests are queued and asked one at a time,
	// the next one is asked when the result of the previous one arrives
	static int _onAcceptedPermissionNewId = 1;
	// SparseArray keeps its keys sorted and codes only grow, so keyAt(0) is the oldest pending
	// request; for keys {3, 4}, code 3 is asked first.
	protected SparseArray<PermissionsRequest> _pendingPermissionRequests = new SparseArray<>();
	// True from the call to requestPermissions until the matching result arrives; while true, new
	// requests stay queued and finish() reports the call.
	protected boolean _waitingForUserPermission = false;

	///
	protected SharedPreferences _prefs;

	// Per-instance counter for startActivityForResult(Intent, StaticRequestCallback) and
	// startIntentSenderForResult: the first code is 0x5000, the next 0x5001, and a new instance
	// starts again at 0x5000.
	protected int nextAutoRequestId = 0x5000;

	// Created lazily by getResources only when R.bool.languages is true, then returned for the
	// rest of the activity's life.
	public Resources resources;

	// Set from R.id.container in initContentLayout; updateBackgroundColor dereferences it
	// directly, while getContainerView falls back to searching the content view when it is null.
	public ViewGroup rootLayout;

	// Time of the onCreate call in milliseconds since the epoch.
	protected long appStartMs;

	// Volatile because the timer thread clears it from a background thread while the UI thread
	// reads, interrupts and replaces it.
	protected volatile Thread sessionEndTimer;

	// Lets onSessionEnd run at most once per stopped period: whichever of the timer thread or
	// onDestroy wins compareAndSet(false, true) calls it, and onStart resets it to false.
	private final AtomicBoolean sessionEnded = new AtomicBoolean(false);

	// Soft reference so the last toast can be reclaimed under memory pressure.
	protected SoftReference<Toast> lastToastRef;

	/**
	 * Ensures onFirstStart() runs only once per activity instance
	 */
	private boolean firstStartRunned;
	// onCreate skips runFirstStart while this is true; onInterstitialAdFinished clears it and runs
	// the first start itself.
	private boolean adIsShowing;
	// Receives fullscreen-ad events for this activity; onConsentGiven attaches a one-shot listener
	// to it before showing the install interstitial.
	public ActivityFullscreenAdListener interstitialAdEventsListener = new ActivityFullscreenAdListener(this);

	// Keeps showExceptionDialog to one dialog at a time; set after the dialog is shown, cleared by
	// Ignore or when building the dialog fails.
	private boolean isErrorDialogShown;
	// Assigned only in showConsentDialogV2; on API 21+ onConsentDialogFinished dereferences it, so
	// that path requires the V2 flow to have started first.
	private ConsentInformation consentInformation;
	// Cache of R.bool.languages: null until the first getResources call, then fixed for this
	// instance.
	private Boolean _languages = null;
	// When true, showConsentDialogV2 runs the consent request even if consent was already
	// recorded.
	private static boolean DEBUG_ALWAYS_SHOW_CONSENT_DIALOG = false;

	public BaseActivity()
	{
		super();
		D.clear("activity created: " + this);
	}

	// Resolves the actual classes bound to BaseActivity's type parameters for this runtime
	// subclass: index 0 is APP, index 1 is AS, which initState instantiates.
	@SuppressWarnings("unchecked")
	private <T> Class<T> _getBaseActivityGenericType(int index)
	{
		Class<?>[] arguments = GenericClasses.resolveRawArguments(BaseActivity.class, this);

		return (Class<T>) (arguments[index]);
	}

	/**
	 * Requests the next pending permission, or completes it right away if already granted
	 */
	private void _requestNextUserPermissions()
	{
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.w("_pendingPermissionRequests.size()=" + _pendingPermissionRequests.size());
		// Only the oldest entry is handled per call. When its permissions are already held, it is
		// removed and its listener told granted=true with null results, and this call returns
		// without asking for the following entry; only a permission result or a new
		// runWithPermissions call made while not waiting calls this method again.
		if (_pendingPermissionRequests.size() > 0)
		{
			int key = _pendingPermissionRequests.keyAt(0);
			PermissionsRequest permissionsRequest = _pendingPermissionRequests.get(key);

			// Checked again here because the permissions may have been granted between queuing and
			// this call.
			if (!AH.hasPermissions(this, permissionsRequest.permissions))
			{
				// the result arrives in onRequestPermissionsResult
				_waitingForUserPermission = true;
				if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
					D.i("calling activity.requestPermissions() with id=" + key);
				// The queue key doubles as the request code so onRequestPermissionsResult can
				// match the answer to its entry.
				ActivityCompat.requestPermissions(this, permissionsRequest.permissions, key);
			}
			else
			{
				_pendingPermissionRequests.remove(key);
				callOnPermissionsGrantedListenerOnUIThreadAsync(permissionsRequest.onPermissionsGrantedListener, true, null);
			}
		}
	}

	@CallSuper
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps a reference so subclasses can change items later; super still decides whether the
		// menu is shown.
		this.menu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	// The listener runs inside runOnUiThreadHandled, so an exception it throws goes to
	// handleException as non-fatal instead of crashing. Activity.runOnUiThread runs the task at
	// once when already on the UI thread and posts it otherwise.
	private void callOnPermissionsGrantedListenerOnUIThreadAsync(final OnPermissionsGrantedListener onPermissionsGrantedListener, final boolean granted, final int[] grantResults)
	{
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.i("grantedAll=" + granted);
		runOnUiThreadHandled(new Runnable()
		{
			@Override
			public void run()
			{
				if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
					D.i("grantedAll=" + granted);
				onPermissionsGrantedListener.onPermissionsGranted(granted, grantResults);
			}
		});
	}

	// Opened from the "show info" button of the debug dialog; shows the text returned by
	// AdManager.getDebugInfo.
	private void debugShowAdsInfo()
	{
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Ads info");
		builder.setMessage(AdManager.getDebugInfo(app));
		builder.create().show();
	}

	// Reopens the UMP privacy options form. Whether dismissed normally or with an error, control
	// returns to onConsentDialogFinished, which checks consent again and may show the warning once
	// more, so the user can loop until consent is given or declined.
	private void editConsentDialog()
	{
		// Show the privacy options form.
		UserMessagingPlatform.showPrivacyOptionsForm(
				this,
				new ConsentForm.OnConsentFormDismissedListener()
				{
					@Override
					public void onConsentFormDismissed(@Nullable FormError formError)
					{
						if (formError != null)
							D.w(formError.getErrorCode() + ": " + formError.getMessage());
						onConsentDialogFinished();
					}
				});
	}

	private void initSettings()
	{
		// Default true then written false: the first onCreate after install or a data wipe reads
		// true, every later one reads false, so only one activity instance sees a fresh start.
		isFreshStart = getSettings().getBoolean("fresh_start", true);
		getSettings().edit().putBoolean("fresh_start", false).apply();

		if (isFreshStart)
			A.sendBehaviorEvent("fresh starts", "", false, 0.01f);

		// Runs after isFreshStart is set because loadSettings reads that flag.
		loadSettings();
	}

	// Gates the long-click on the toolbar title that opens showDebugDialog.
	public static boolean isDebugDialogEnabled(Context ctx)
	{
		return D.isDebugBuild || D.isDebugDevice(ctx);
	}

	public static void logNonFatalException(Throwable nonFatalException)
	{
		nonFatalException.printStackTrace();
		A.sendNonFatalException(nonFatalException);
	}

	// Posts the AppCompatActivity back handling to the UI thread, bypassing this class's drawer
	// check in onBackPressed; any exception is passed to A.sendNonFatalException rather than
	// thrown.
	private void propagateOnBackPressed()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					BaseActivity.super.onBackPressed();
				}
				catch (Throwable e)
				{
					A.sendNonFatalException(e);
				}
			}
		});
	}

	// Called from onCreate, from onInterstitialAdFinished and 500 ms after onInterstitialAdOpened;
	// the flag lets only the first of these calls run onFirstStart.
	private void runFirstStart()
	{
		if (!firstStartRunned)
		{
			firstStartRunned = true;
			onFirstStart();
		}
	}

	// Lists every stored preference as one "key=value" line in the order the map's key set yields
	// them.
	private static void showSharedPrefs(BaseActivity activity)
	{
		final Map<String, ?> all = AH.getSettings(activity).getAll();
		String message = "";
		for (String key : all.keySet())
		{
			Object value = all.get(key);
			message += key + "=" + value + "\n";
		}

		DialogInfo.show(activity, "Shared Prefs", message, null);
	}

	/**
	 * Builds color resource entries from the current theme attributes and offers to copy them
	 */
	private static void showThemeColorsInfo(BaseActivity activity)
	{
		// Chooses the "dark" or "light" part of every generated color name to match the active
		// theme.
		final String mode = AH.isDarkTheme(activity) ? "dark" : "light";
		String themeInfo =
		"<color name=\"purple_md_theme_" + mode + "_primary\"                >" + ATR.getColorHex(activity, R.attr.colorPrimary) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onPrimary\"              >" + ATR.getColorHex(activity, R.attr.colorOnPrimary) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_primaryContainer\"       >" + ATR.getColorHex(activity, R.attr.colorPrimaryContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onPrimaryContainer\"     >" + ATR.getColorHex(activity, R.attr.colorOnPrimaryContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_secondary\"              >" + ATR.getColorHex(activity, R.attr.colorSecondary) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onSecondary\"            >" + ATR.getColorHex(activity, R.attr.colorOnSecondary) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_secondaryContainer\"     >" + ATR.getColorHex(activity, R.attr.colorSecondaryContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onSecondaryContainer\"   >" + ATR.getColorHex(activity, R.attr.colorOnSecondaryContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_tertiary\"               >" + ATR.getColorHex(activity, R.attr.colorTertiary) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onTertiary\"             >" + ATR.getColorHex(activity, R.attr.colorOnTertiary) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_tertiaryContainer\"      >" + ATR.getColorHex(activity, R.attr.colorTertiaryContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onTertiaryContainer\"    >" + ATR.getColorHex(activity, R.attr.colorOnTertiaryContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_error\"                  >" + ATR.getColorHex(activity, R.attr.colorError) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onError\"                >" + ATR.getColorHex(activity, R.attr.colorOnError) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_errorContainer\"         >" + ATR.getColorHex(activity, R.attr.colorErrorContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onErrorContainer\"       >" + ATR.getColorHex(activity, R.attr.colorOnErrorContainer) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_outline\"                >" + ATR.getColorHex(activity, R.attr.colorOutline) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_background\"             >" + ATR.getColorHex(activity, android.R.attr.colorBackground) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onBackground\"           >" + ATR.getColorHex(activity, R.attr.colorOnBackground) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_surface\"                >" + ATR.getColorHex(activity, R.attr.colorSurface) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onSurface\"              >" + ATR.getColorHex(activity, R.attr.colorOnSurface) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_surfaceVariant\"         >" + ATR.getColorHex(activity, R.attr.colorSurfaceVariant) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_onSurfaceVariant\"       >" + ATR.getColorHex(activity, R.attr.colorOnSurfaceVariant) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_inverseSurface\"         >" + ATR.getColorHex(activity, R.attr.colorSurfaceInverse) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_inverseOnSurface\"       >" + ATR.getColorHex(activity, R.attr.colorOnSurfaceInverse) + "</color>\n" +
		"<color name=\"purple_md_theme_" + mode + "_inversePrimary\"         >" + ATR.getColorHex(activity, R.attr.colorPrimaryInverse) + "</color>\n";

		D.w("themeInfo=\n"+themeInfo);
		// The Copy button puts the same text shown in the dialog on the clipboard.
		DialogConfirm.show(activity, "Theme colors", themeInfo, "Copy", "Close", new LIS.OnFinishedListener()
		{
			@Override
			public void onFinished(boolean isPossitive)
			{
				if (isPossitive)
				{
					CB.setClipboardContent(activity, themeInfo);
					activity.showMessage("Copied to clipboard");
				}
			}
		});
	}

	// Shows the language reported for the application, its base and application contexts, and the
	// activity, together with the night-mode setting, to compare where locale and theme differ.
	private static void showThemeInfo(BaseActivity activity)
	{
		String message = "";
		message += "app=" + activity.app + "\n" +
		"app lang=" + LG.getLanguage(activity.app) + "\n" +
		"app.getBaseContext()=" + LG.getLanguage(activity.app.getBaseContext()) + "\n" +
		"app.getApplicationContext()=" + LG.getLanguage(activity.app.getApplicationContext()) + "\n" +
		"app.settLanguage=" + activity.app.settLanguage + "\n" +
		"\n" +
		"activity=" + activity + "\n" +
		"activity lang=" + LG.getLanguage(activity) + "\n" +
		"activity isDarkTheme=" + AH.isDarkTheme(activity) + "\n" +
		"\n" +
		"Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage() + "\n" +
		"defaultNightMode=" + AppCompatDelegate.getDefaultNightMode() + " (NO = 1, YES = 2, AUTO_BATTERY = 3, UNSPECIFIED = -100) \n";
		DialogInfo.show(activity, "Activity Info", message, null);
	}

	// Falls back to a toast when the anchor view is null, which an override of
	// getMessagesAnchorView can return.
	private void snackbar(String message, boolean isShort)
	{
		View messagesAnchorView = getMessagesAnchorView();
		if (messagesAnchorView != null)
			AH.snackbar(messagesAnchorView, message, isShort);
		else
			AH.toast(this, message);
	}

	// Switches the application to version 1 consent under the key "pp_consent" and shows the V1
	// dialog; reached when the user declines in the V2 warning or the consent update fails with
	// INTERNET_ERROR.
	private void useConsentV1ForNoConsentV2()
	{
		app.consentVersion = 1;
		app.consentKey = "pp_consent";
		showConsentDialogV1();
	}

	// Interrupting wakes the sleeping timer thread with InterruptedException, which skips its
	// onSessionEnd call; the field is cleared here and also by the thread when it exits.
	protected void _interruptSessionEndTimer()
	{
		if (sessionEndTimer != null)
		{
			sessionEndTimer.interrupt();
			sessionEndTimer = null;
		}
	}

	// getIdentifier yields 0 for an unknown name, so a key with no matching drawable loads
	// fallbackDrawable instead.
	protected Drawable _loadDrawableFallback(String loadDrawableKeyString, int fallbackDrawable)
	{
		int resId = getDrawableResourceId(loadDrawableKeyString);
		return ContextCompat.getDrawable(this, resId != 0 ? resId : fallbackDrawable);
	}

	// Only the theme named "App.Default" gets dynamic colors; loadSettings calls this before the
	// first start, ahead of setContentView, so inflated views see the applied colors and the
	// harmonized color resources.
	public void applyDynamicColors()
	{
		if ("App.Default".equals(app.settTheme))
		{
			DynamicColors.applyToActivityIfAvailable(
					this,
					new DynamicColorsOptions.Builder()
					.setOnAppliedCallback(new DynamicColors.OnAppliedCallback()
					{
						@Override
						public void onApplied(@NonNull Activity activity)
						{
							// Harmonize color resources with the applied dynamic colors
							HarmonizedColors.applyToContextIfAvailable(
									activity,
									HarmonizedColorsOptions.createMaterialDefaults());
						}
					})
					.build()
			);
		}
	}

	/**
	 * Override to apply changed settings
	 */
	public void applySettings(boolean adSettingsChanged)
	{

	}

	@Override
	protected void attachBaseContext(Context context)
	{
		// apply the language chosen in settings to the base context
		final String contextLanguage = LG.getLanguage(context);
		// attachBaseContext runs before onCreate assigns app, so on that path baseLanguage is
		// "en"; the language from settings is applied later by loadSettings.
		String baseLanguage = (this.app != null) ? this.app.settLanguage : "en";
		if (!baseLanguage.equals(contextLanguage))
			LG.setContextLanguage(context, baseLanguage);
		super.attachBaseContext(context);
	}

	@Deprecated
	public boolean canShowInstallTimeInterstitialOnPrivacyPolicyAccepted()
	{
		return app.hasInstallInterstitialAds;
	}

	// Returns the static CAN_SHOW_INTERSTITIAL_ON_RESUME unless a subclass overrides it.
	protected boolean canShowInterstitialOnResume()
	{
		return CAN_SHOW_INTERSTITIAL_ON_RESUME;
	}

	public boolean canShowSingleTabTitleInActionbar()
	{
		return true;
	}

	// mDrawerLayout exists only after initDrawerFragment, so without a drawer this does nothing.
	public void closeDrawer()
	{
		if (mDrawerLayout != null)
		{
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	// Removes each preference whose key starts with "__ad_show_", with one edit and apply per key.
	@MainThread
	public void debugDelShownAds()
	{
		SharedPreferences settings = AH.getSettings(this);
		for (String key : settings.getAll().keySet())
			if (key.startsWith("__ad_show_"))
				settings.edit().remove(key).apply();
		showMessage("done");
	}

	// Clears the three stored last-show times for ads so the next show is not held back by them.
	void debugResetInterstitial()
	{
		getSettings().edit().remove("ad_last_show_time").apply();
		getSettings().edit().remove("interstitial_ad_last_show_time").apply();
		getSettings().edit().remove("appopen_ad_last_show_time").apply();
		showMessage("done");
	}

	// Clears the rewarded-ad timestamps, then refreshes the "reward_no_ads" preference if the
	// fragment tagged "frag" is a BasePreferenceFragment, so the settings screen shows the reset
	// at once.
	void debugResetReward()
	{
		getSettings().edit().remove("rewarded_ad_last_show_time").apply();
		getSettings().edit().remove("rewarded_ad_no_ads_end_time").apply();
		Fragment frag = getSupportFragmentManager().findFragmentByTag("frag");
		if (frag instanceof BasePreferenceFragment)
		{
			BasePreferenceFragment preferenceFragment = (BasePreferenceFragment) frag;
			D.i("frag=" + preferenceFragment);
			Preference reward_no_ads = preferenceFragment.findPreference("reward_no_ads");
			D.i("preference=" + reward_no_ads);
			preferenceFragment.updateRemainingRewardedNoAdsTime(reward_no_ads);
		}
		showMessage("done");
	}

	public void dialogInfo(int titleStringResourceId, int messageStringResourceId)
	{
		dialogInfo(getString(titleStringResourceId), getString(messageStringResourceId));
	}

	public void dialogInfo(CharSequence title, CharSequence message)
	{
		DialogInfo.show(this, title, message, getString(R.string.t_Ok), null);
	}

	// Still finishes when a permission answer is pending; the call is only reported, with the
	// caller trace.
	@CallSuper
	@Override
	public void finish()
	{
		if (_waitingForUserPermission)
		{
			showMessage("Invalid state: Finish called while waiting for user permission");
			A.sendNonFatalException("BaseActivity.finish() called while waiting for user permission, trace=" + D.getTrace());
			D.printCallers();
		}
		super.finish();
	}

	// Requires initToolbar to have run; menuToolbar stays null when hasToolbar returns false.
	public Context getActionbarContext()
	{
		return menuToolbar.getContext();
	}

	public String getActionbarTitle()
	{
		return "";
	}

	// Uses rootLayout when set; otherwise takes the content view's first child. For content >
	// LinearLayout that child is returned, for content > ScrollView or a non-ViewGroup child the
	// content view itself is returned.
	protected ViewGroup getContainerView()
	{
		ViewGroup rootLayout = this.rootLayout;
		if (rootLayout == null)
		{
			// find content view
			ViewGroup contentView = findViewById(android.R.id.content);
			if (contentView != null)
			{
				// its first child is the root layout, unless it is a ScrollView
				View child = contentView.getChildAt(0);
				if (!(child instanceof ScrollView) && child instanceof ViewGroup)
					rootLayout = (ViewGroup) child;
			}
			if (rootLayout == null)
				rootLayout = contentView;
		}

		return rootLayout;
	}

	// The theme argument is ignored; each deprecated tint helper in this class uses its own color
	// (red, yellow, green, blue, magenta) and logs the call.
	public Drawable getDrawable(int resId, int theme)
	{
		D.wc("DEPRECATED RED");
		return DH.tintNonMaterial3DrawableResId(this, resId, Color.RED);
	}

	/**
	 * @param theme ignored, for compatibility
	 */
	public Drawable getDrawable(String drawableName, int theme)
	{
		D.wc("DEPRECATED YELLOW");
		return DH.tintNonMaterial3DrawableResId(this, AH.getDrawableResourceId(this, drawableName), Color.YELLOW);
	}

	// Null names throw at once. An unknown name is not an error: getIdentifier returns 0, and
	// callers such as _loadDrawableFallback test for that.
	public int getDrawableResourceId(String identifierName)
	{
		if (identifierName == null)
			throw new RuntimeException("invalid drawableName=" + identifierName);
		try
		{
			return getResources().getIdentifier(identifierName, "drawable", getPackageName());
		}
		catch (Throwable e)
		{
			throw new RuntimeException("Drawable not found: " + identifierName, e);
		}
	}

	public Drawable getDrawableTinted(int resId)
	{
		D.wc("DEPRECATED GREEN");
		return DH.tintNonMaterial3DrawableResId(this, resId, Color.GREEN);
	}

	public Drawable getDrawableTintedMenuAction(int resId)
	{
		D.wc("DEPRECATED BLUE");
		return DH.tintNonMaterial3DrawableResId(this, resId, Color.BLUE);
	}

	public Drawable getDrawableTintedMenuDropdown(int resId)
	{
		D.wc("DEPRECATED MAGENTA");
		return DH.tintNonMaterial3DrawableResId(this, resId, Color.MAGENTA);
	}

	// The drawer layout is used whenever hasDrawer is true; initDrawerFragment requires
	// R.id.drawer_layout in it.
	protected int getLayoutId()
	{
		if (hasDrawer())
			return R.layout.activity_basic_tab;
		return R.layout.activity_basic;
	}

	// Throws an Error naming the layout resource when it has no R.id.toolbar, so a missing toolbar
	// fails loudly during onCreate.
	protected Toolbar getMenuToolbar()
	{
		Toolbar menuToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (menuToolbar == null)
			throw new Error("Invalid toolbar=" + menuToolbar + ", getLayoutId=" + AH.getResourceEntryName(this, getLayoutId()));
		// With a custom height the toolbar gets the pixel size for 40 in landscape or 48 in
		// portrait from getToolbarHeightPx.
		if (useCustomToolbarHeight())
		{
			AH.setHeightInPx(menuToolbar, getToolbarHeightPx());
		}
		return menuToolbar;
	}

	/**
	 * Messages are anchored to the window's root view
	 */
	View getMessagesAnchorView()
	{
		// Anchors snackbars and action messages to the top of the window's view hierarchy.
		View messagesAnchorView = getWindow().getDecorView().getRootView();
		return messagesAnchorView;
	}

	public abstract Class<?> getPreferenceClass();

	public Drawable getResourceDrawable(String identifierName)
	{
		return ContextCompat.getDrawable(this, getDrawableResourceId(identifierName));
	}

	@Override
	public Resources getResources()
	{
		// The flag is read through super.getResources(): calling this class's getResources here
		// would recurse.
		if (_languages == null)
			_languages = super.getResources().getBoolean(R.bool.languages);
		if (_languages)
		{
			if (resources == null)
			{
				D.w("setting custom resources");
				// Built once per activity from the unwrapped assets and resources; every later
				// call returns the same object.
				resources = new BaseResources(super.getAssets(), super.getResources(), getApplicationContext());
			}
			return resources;
		}
		else
		{
			return super.getResources();
		}
	}

	// Fetched once and cached, so all later reads and edits in this class use the same
	// SharedPreferences instance.
	public SharedPreferences getSettings()
	{
		if (_prefs == null)
			_prefs = AH.getSettings(this);
		return _prefs;
	}

	// Landscape gets the result of DIM.px(40f), portrait the result of DIM.px(48f).
	public int getToolbarHeightPx()
	{
		if (AH.isLandscapeOrientation(this))
			return DIM.px(40f);
		else
			return DIM.px(48f);
	}

	// The returned task fills the given layout with one TextView per line produced by
	// setWhatsNewBasicInfo; showConsentDialogV1 passes it to DialogConsent.
	protected Runnable1<LinearLayout> getWhatsNewInfo()
	{
		Runnable1<LinearLayout> whatsNewInfo = new Runnable1<LinearLayout>()
		{
			@Override
			public void run(LinearLayout linearLayout)
			{
				final ArrayList<String> whatsNewContent = new ArrayList<>();
				setWhatsNewBasicInfo(whatsNewContent);

				for (int i = 0; i < whatsNewContent.size(); i++)
				{
					String whatsNewMessage = whatsNewContent.get(i);
					TextView textView = new TextView(BaseActivity.this);
					textView.setText(whatsNewMessage);
					// setTextSize with a single float uses scaled pixels, so the text follows the
					// user's font size.
					textView.setTextSize(13);
					linearLayout.addView(textView);
				}
			}
		};
		return whatsNewInfo;
	}

	// Used for every exception caught by the run*Handled helpers; it reports the exception, then
	// shows a one-line message.
	public void handleException(Throwable exception, boolean isFatal)
	{
		D.wc("fatal=" + isFatal);
		exception.printStackTrace();
		A.sendException(exception, isFatal);

		// by default display info message
		final String exceptionMessage = exception.getMessage();
		final String exceptionTitle = exception.getClass().getSimpleName();
		// For IOException("disk full") the message is "Error: IOException: disk full"; a null,
		// empty or literal "null" message gives "Error: IOException".
		String message = exceptionMessage == null || exceptionMessage.length() == 0 || exceptionMessage.equals("null") ? "Error: " + exceptionTitle : "Error: " + exceptionTitle + ": " + exceptionMessage;
		try
		{
			// Showing a snackbar can itself fail, for example once the window is gone; that
			// failure is logged and a toast is used instead.
			showMessage(message);
		}
		catch (Throwable e)
		{
			logNonFatalException(e);
			AH.toast(this, message);
		}
		D.printCallers();
	}

	// Same as handleException with isFatal false.
	public void handleNonFatalException(Throwable exception)
	{
		handleException(exception, false);
	}

	protected boolean hasDrawer()
	{
		return app.useDrawer();
	}

	public boolean hasToolbar()
	{
		return true;
	}

	/**
	 * Set content layout, toolbar, tabs and drawer
	 */
	protected void initContentLayout()
	{
		// Order matters: the layout must be set before the views are looked up, rootLayout must
		// exist before updateBackgroundColor, and the toolbar must exist before tabs and drawer
		// are set up.
		setContentView(getLayoutId());
		rootLayout = (ViewGroup) findViewById(R.id.container);
		updateBackgroundColor();
		if (hasToolbar())
			initToolbar();
		else
		{
			// Without a toolbar the whole top container is hidden instead.
			View topContainer = findViewById(R.id.top_container);
			if (topContainer != null)
				topContainer.setVisibility(View.GONE);
		}
		initTabLayout();
		if (hasDrawer())
			initDrawerFragment();
	}

	// Fails with an Error when the layout has no R.id.drawer_layout, the case when
	// activity_basic_tab.xml is replaced without it.
	protected void initDrawerFragment()
	{
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (mDrawerLayout == null)
			throw new Error("mDrawerLayout is null (maybe activity_basic_tab.xml was overridden?)");
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationMenu = navigationView.getMenu();
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener()
				{
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem)
					{
						// The drawer closes before the item is handled; returning false leaves the
						// item not shown as selected.
						closeDrawer();
						onDrawerItemSelected(menuItem.getItemId());
						return false;
					}
				}
		);
	}

	/**
	 * Restores the state from the saved bundle or the intent, or creates a new one
	 */
	@SuppressWarnings("unchecked")
	protected void initState(Bundle savedInstanceState, Intent intent)
	{
		// Priority: saved bundle after recreation, then the state carried by a reload intent, then
		// a new instance; reflection failures are rethrown as RuntimeException.
		if (savedInstanceState != null)
			state = BaseActivityState.readStateFromBundle(savedInstanceState, STATE_KEY);
		else if (intent != null && intent.hasExtra(STATE_KEY))
			state = BaseActivityState.readStateFromIntent(intent, STATE_KEY);
		else
			try
			{
				// Requires AS to have an accessible no-argument constructor.
				state = (AS) _getBaseActivityGenericType(1).newInstance();
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
	}

	protected void initTabLayout()
	{

	}

	// Must run after setContentView because getMenuToolbar looks the toolbar up by id.
	protected void initToolbar()
	{
		// init toolbar
		menuToolbar = getMenuToolbar();
		if (menuToolbar == null)
			throw new Error("invalid menuToolbar=" + menuToolbar);
		if (useMenuToolbarAsActionBar())
			setSupportActionBar(menuToolbar);
		// A debug build with the placeholder app title stops here so the missing title is noticed.
		if ("App Title".equals(getString(R.string.t_app_title)) && D.isDebugBuild)
			throw new RuntimeException("App title has not been set");
		updateTitle();


		// updateTitle and setNavigationIcon both require menuToolbar, which is assigned above.
		setNavigationIcon();
		showActionbarIcon();
		// The toolbar's own menu is passed in, so menu refers to it even when the toolbar is not
		// the action bar.
		onCreateOptionsMenu(menuToolbar.getMenu());

		// long click on the toolbar title opens the debug dialog, only on debug builds or devices
		if (isDebugDialogEnabled(this))
		{
			// The first child of the toolbar is taken as the title view; with no child, only an
			// error message is shown.
			View textView = menuToolbar.getChildAt(0);
			if (textView != null)
			{
				textView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showDebugDialog();
						// Returning false leaves the long click unconsumed.
						return false;
					}
				});
			}
			else
				showMessage("ERROR: could not find toolbar title");
		}

	}

	public boolean isDrawerOpen()
	{
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
	}

	/**
	 * Return true if this activity is known to be in finishing or destroyed state
	 */
	public boolean isFinishingOrDestroyed()
	{
		// Finishing covers a finish() call in progress; the second check covers an activity
		// already destroyed.
		return isFinishing() || AH.isKnownDestroyed(this);
	}


	/**
	 * Initialised means the activity has been started
	 */
	public boolean isInitialised()
	{
		return initialised;
	}

	public boolean isMainAppActivity()
	{
		return false;
	}

	// Snapshots the current values, reloads settings, then compares. A theme change such as
	// "App.Default" to another theme goes through requestRestartActivityPermission, which in this
	// class answers true and reloads; a change only to hasAds calls applySettings(true) without a
	// restart. Requires loadSettings to have run already, which initSettings does in onCreate, so
	// currentTheme and currentLanguage are set.
	public void loadAndApplySettings()
	{
		boolean adSettingsChanged = false;

		final String currentTheme = this.currentTheme;
		final boolean settDarkTheme = app.settDarkTheme;
		final String currentLanguage = this.currentLanguage;
		final int currentUserTranslationVersion = this.currentUserTranslationVersion;
		final boolean hasAds = app.hasAds;

		loadSettings();
		if (hasAds != app.hasAds)
			adSettingsChanged = true;

		if (!currentTheme.equals(this.currentTheme)
		    || settDarkTheme != app.settDarkTheme
		    || !currentLanguage.equals(this.currentLanguage)
		    || currentUserTranslationVersion != this.currentUserTranslationVersion
		)
		{
			final boolean adSettingsChanged2 = adSettingsChanged;
			// A refused restart still applies the settings, passing on whether the ad setting
			// changed.
			requestRestartActivityPermission(new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean arg)
				{
					if (arg)
					{
						reload();
					}
					else
					{
						applySettings(adSettingsChanged2);
					}
				}
			});

		}
		else
		{
			applySettings(adSettingsChanged);
		}
	}

	// Copies theme and language from the application and reads the user translation version from
	// preferences, so loadAndApplySettings has values to compare.
	public void loadSettings()
	{
		app.loadSettings();
		currentTheme = app.settTheme;
		currentLanguage = app.settLanguage;
		currentUserTranslationVersion = AH.getSettings(this).getInt("user_translation_version", 0);

		// Theme and locale can only be applied before the activity starts; later changes reach the
		// screen through the reload in loadAndApplySettings.
		if (!initialised)
		{
			// theme
			setTheme(app.settThemeResid);
			applyDynamicColors();

			// The application context and this activity both get the language from settings, so
			// strings resolved through either match.
			app.setContextLanguage();
			LG.setContextLanguage(this, app.settLanguage);
		}

		// Runs on every loadSettings call in a fresh-start instance, including each onResume, not
		// only on the first.
		if (isFreshStart)
			A.sendBehaviorEvent("install", "firstRun");
	}

	// --- Life

	protected boolean navigationIconOpensSettingsInMainActivity()
	{
		return true;
	}

	@CallSuper
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Keeps the low 16 bits: 0x103E8 & 0xffff = 0x3E8 = 1000, which matches
		// RequestCode.SETTINGS. The callback lookup below uses the unmasked code.
		int maskedRequestCode = requestCode & 0xffff;
		// callbacks registered by startActivityForResult(Intent, StaticRequestCallback)
		synchronized (this.state.requestCallbacks)
		{
			// A registered callback takes priority; it is deleted after running and the method
			// returns, so billing, processActivityResult and super do not see that result.
			StaticRequestCallback callback = this.state.requestCallbacks.get(requestCode);
			if (callback != null)
			{
				callback.onComplete(this, resultCode, data);
				this.state.requestCallbacks.delete(requestCode);
				return;
			}
		}

		// Tried in order: billing when in-app purchases are enabled, then processActivityResult,
		// and super only when neither claims the code.
		if (app.settInAppPurchases && InAppBillingHelper.handleActivityResult(maskedRequestCode, resultCode, data))
		{// ok handled by IAB
		}
		else if (processActivityResult(maskedRequestCode, resultCode, data))
		{// ok handled by child
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@CallSuper
	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer and only otherwise leaves the activity.
		if (isDrawerOpen())
			closeDrawer();
		else
			super.onBackPressed();
	}

	protected void onConsentDialogClosed()
	{
		// to override
	}

	// Decides the outcome after a UMP form closes: below API 21 and when consent is not required
	// the app records that and proceeds, when ads may be requested consent is recorded as given,
	// and otherwise a warning offers to reopen the form or fall back to V1 consent.
	protected void onConsentDialogFinished()
	{
		GgUmpConsent.canShowAds(this, true);
		if (Build.VERSION.SDK_INT < 21)
		{
			app.updatePPConsentNotRequired(true);
			A.sendBehaviorEvent("consent dialog", "unsupported Android API" + Build.VERSION.SDK_INT);
			onConsentGiven();
		}
		else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
		{
			app.updatePPConsentNotRequired(true);
			A.sendBehaviorEvent("consent dialog", "not required");
			onConsentGiven();
		}
		else
		{
			// canRequestAds reflects the user's choice in the form just closed.
			if (consentInformation.canRequestAds())
			{
				app.updatePPConsent(true);
				A.sendBehaviorEvent("consent dialog", "accepted all");
				A.sendBehaviorEvent("privacy_policy", "accepted");
				onConsentGiven();
			}
			else
			{
				A.sendBehaviorEvent("consent rejected", "v2");
				// Give consent reopens the privacy options form; Do not consent switches to V1
				// consent and its own dialog.
				DialogConfirm.show(this, "Warning", "This app is paid by Google ads, so you can use it for free.", "Give consent", "Do not consent", new LIS.OnFinishedListener()
				{
					@Override
					public void onFinished(boolean isPossitive)
					{
						if (isPossitive)
						{
							A.sendBehaviorEvent("consent rejected warning", "Give consent pressed");
							editConsentDialog();
						}
						else
						{
							useConsentV1ForNoConsentV2();
						}
					}
				});
			}
		}

	}

	// Runs its work through AH.runOnUI because callers include UMP listeners.
	protected void onConsentGiven()
	{
		AH.runOnUI(new Runnable()
		{
			@Override
			public void run()
			{
				// With an install interstitial, onConsentDialogClosed is delayed until the ad is
				// about to finish; otherwise it runs at once.
				if (app.hasInstallInterstitialAds)
				{
					interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener()
					{
						@Override
						public void onBeforeInterstitialAdFinished()
						{
							// The activity may have been finished while the ad was on screen, so
							// the close handling and app-open preload are skipped then.
							if (!isFinishingOrDestroyed())
							{
								onConsentDialogClosed();

								app.preloadAppOpenAd(BaseActivity.this);
							}
							else
							{
								A.sendNonFatalException("Possible invalid state: isFinishingOrDestroyed=" + isFinishingOrDestroyed());
							}
						}
					});
					// The ad manager must exist before adManager is used on the next line.
					app.initAdManager();
					app.adManager.showInterstitialAdWithProgressSafe(BaseActivity.this, app.getNewAdInfo(AdType.Interstitial, true, false), interstitialAdEventsListener);
				}
				else
				{
					onConsentDialogClosed();
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	@CallSuper
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters: app must be set before initSettings reads it, settings and theme must be
		// loaded before super.onCreate and setContentView, and state must exist before the
		// orientation check.
		appStartMs = System.currentTimeMillis();

		app = (APP) getApplication();
		initSettings();
		app.restoreOrCreateState();

		Thread.currentThread().setName("BaseActivityThread");
		// Installs a new process-wide default handler on each activity creation, replacing the one
		// set by a previous activity.
		Thread.setDefaultUncaughtExceptionHandler(new BaseActivityUncaughtExceptionHandler(this));

		initState(savedInstanceState, getIntent());

		// recreated with a different orientation than the saved one
		recreatedByScreenOrientationChange = state.screenOrientation != Configuration.ORIENTATION_UNDEFINED
		                                     && getResources().getConfiguration().orientation != state.screenOrientation;
		// Example: a state saved in portrait (ORIENTATION_PORTRAIT) and restored in landscape sets
		// the flag above to true; a new state holds ORIENTATION_UNDEFINED, so the flag stays
		// false; the current orientation is then stored for the next recreation.
		state.screenOrientation = getResources().getConfiguration().orientation;

		super.onCreate(savedInstanceState);

		try
		{
			// Draws behind the system bars; a failure is reported as non-fatal and startup
			// continues.
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}
		catch (Throwable e)
		{
			handleNonFatalException(e);
		}

		// set content & dependent initialise
		initContentLayout();

		if (IabHelper.DEBUG_PURCHASES)
		{
			D.w("app.settInAppPurchases=" + app.settInAppPurchases);
		}
		// Billing is set up only when in-app purchases are enabled; onDestroy disposes it under
		// the same condition.
		if (app.settInAppPurchases)
		{
			InAppBillingHelper.startSetup(this);
		}

		onCreateFinished();

		// While an ad is showing, the first start waits for the ad callbacks to run it.
		if (!adIsShowing)
			runFirstStart();
	}

	/**
	 * Called at the end of onCreate, for subclasses to extend
	 */
	protected void onCreateFinished()
	{

	}

	@CallSuper
	@Override
	protected void onDestroy()
	{
		// The billing check repeats the one in onCreate so dispose pairs with startSetup.
		A.dispatch();
		// dispose in_app billing
		if (app.settInAppPurchases)
			InAppBillingHelper.dispose();
		this.menu = null;

		// Cancels a pending timer; the compareAndSet below then ends the session unless the timer
		// already did.
		_interruptSessionEndTimer();
		if (sessionEnded.compareAndSet(false, true))
			onSessionEnd();
		super.onDestroy();
	}

	public void onDrawerItemSelected(int itemId)
	{
		if (itemId == R.id.actionSettings)
			openSettings();
	}

	/**
	 * Called once per activity instance
	 */
	public void onFirstStart()
	{
		// Called once per instance through runFirstStart; starts the consent flow.
		showConsentDialog();
	}

	public boolean onInterstitialAdBeforeOpened()
	{
		return true;
	}

	@CallSuper
	public void onInterstitialAdFinished(int closedByType)
	{
		// The first start is posted to the UI thread because this callback may arrive on another
		// thread.
		adIsShowing = false;

		runOnUiThreadHandled(new Runnable()
		{
			@Override
			public void run()
			{
				runFirstStart();
			}
		});
	}

	@CallSuper
	public void onInterstitialAdLeftApplication(String fullScreenAdClassName, int closedByType)
	{
		// Only closedByType 0 is reported.
		if (closedByType == 0)
			A.sendAdEvent("interstitial left app", "f=" + isFreshStart + ",s=" + AdHelper.getInterstitialAdStats(this), false, 1f);
	}

	@CallSuper
	public void onInterstitialAdOpened()
	{
		// The first-ad event is sent only when AH.setOneTimeSetting returns true for
		// "first_ad_opened".
		if (AH.setOneTimeSetting(this, "first_ad_opened"))
			A.sendAdEvent("first ad opened", "opened, fresh=" + isFreshStart, false, 1f);

		// Half a second after the ad opens, the first start proceeds even though the ad is still
		// on screen.
		AH.runOnUIDelayed(this, 500, new Runnable()
		{
			@Override
			public void run()
			{
				runFirstStart();
			}
		});
	}

	public void onInterstitialAdRewarded()
	{
		D.i();
	}

	@CallSuper
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@CallSuper
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.actionSettings)
		{
			openSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@CallSuper
	@Override
	protected void onPause()
	{
		A.activityPause();

		super.onPause();
	}

	public void onPersistState()
	{
		// Only the main activity persists the application state, on every onStop and before a
		// restart.
		if (isMainAppActivity())
		{
			app.persistState(true);
		}
	}

	@CallSuper
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
		{
			D.i("requestCode=" + requestCode
			          + ", grantResults="
			          + AH.getIntArrayDebug(grantResults)
			);
		}
		// Iterates over a copy because the loop removes entries and _requestNextUserPermissions
		// reads the live queue.
		SparseArray<PermissionsRequest> queue = _pendingPermissionRequests.clone();
		boolean handled = false;
		for (int idx = 0, qsize = queue.size(); idx < qsize; idx++)
		{
			int key = queue.keyAt(idx);
			if (requestCode == key)
			{
				// activity no more waiting for the result this request just returned
				_waitingForUserPermission = false;

				// If request is cancelled, the result arrays are empty, otherwise len>=1
				boolean granted = grantResults.length > 0;
				// Example: {PERMISSION_GRANTED, PERMISSION_DENIED} gives false; an empty array
				// from a cancelled dialog is false before this loop runs.
				if (granted)
					for (int i : grantResults)
						granted = granted && i == PackageManager.PERMISSION_GRANTED;

				// Read from the live queue, which still holds the key because only the copy is
				// iterated.
				PermissionsRequest permissionsRequest = _pendingPermissionRequests.get(key);
				_pendingPermissionRequests.remove(key);
				callOnPermissionsGrantedListenerOnUIThreadAsync(permissionsRequest.onPermissionsGrantedListener, granted, grantResults);
				// Answer delivered, so the next queued request is asked now.
				_requestNextUserPermissions();

				handled = true;
			}
		}
		// A result with no queued request code is only logged; super still receives it.
		if (!handled)
			D.e("ERROR: User permission was requested but not found! requestCode=" + requestCode);

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@CallSuper
	@Override
	protected void onResume()
	{
		// The title is refreshed on every resume so a subclass's getActionbarTitle can change with
		// state.
		updateTitle();
		A.activityResume();

		// Settings are reloaded after super.onResume; a theme or language change made elsewhere,
		// such as in the preference activity, triggers a reload here.
		super.onResume();
		// settings may have changed while away, e.g. in the preference activity
		loadAndApplySettings();
	}

	@CallSuper
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Set before writing so the restored state records that the activity was recreated.
		state.recreated = true;
		BaseActivityState.writeStateToBundle(state, outState, STATE_KEY);
	}

	protected void onSessionEnd()
	{
		// A fresh-start instance reports the range of interstitials shown during its session.
		if (isFreshStart)
			A.sendAdEvent("fresh start activity destroy ads shown count", A.getHumanReadableRange(AdHelper.getAdsShown(this, AdType.Interstitial)), false, 0.01f);
	}

	@CallSuper
	@Override
	protected void onStart()
	{
		// Set before super.onStart; from here on loadSettings no longer calls setTheme.
		initialised = true;

		A.activityStart(this);

		super.onStart();
		// Returning within 30 seconds cancels the pending session end, and clearing the flag lets
		// the next stop start a new countdown.
		_interruptSessionEndTimer();
		sessionEnded.set(false);
	}

	@CallSuper
	@Override
	protected void onStop()
	{
		// State is persisted before super.onStop so it is saved even if the process is killed
		// while stopped.
		onPersistState();
		super.onStop();

		A.activityStop(this);

		// Only one timer runs at a time; if one is still running, no second one is started.
		if (sessionEndTimer == null)
		{
			sessionEndTimer = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// the session ends if the activity is not started again within 30 seconds
						Thread.sleep(30000L);
						// compareAndSet keeps onSessionEnd from running again if onDestroy already
						// ended the session.
						if (sessionEnded.compareAndSet(false, true))
							onSessionEnd();
					}
					catch (InterruptedException ignore)
					{

					}
					// The thread clears the field itself so the next onStop can start a new timer.
					sessionEndTimer = null;
				}
			}, "SessionEndTimerThread");
			sessionEndTimer.start();
		}
	}

	public void onTabsReset()
	{

	}

	public void openDrawer()
	{
		D.wc("mDrawerLayout=" + mDrawerLayout);
		if (mDrawerLayout != null)
		{
			mDrawerLayout.openDrawer(GravityCompat.START);
		}
	}

	public void openMoreApps()
	{
		try
		{
			// Any failure to open the store page is shown as a message instead of being thrown.
			AH.launchDeveloperMarketUrl(this, getString(R.string.market_developers_name_escaped), "Drawer MoreApps");
		}
		catch (Throwable throwable)
		{
			showMessage(throwable.getMessage());
		}

	}

	@UiThread
	public void openSettings()
	{
		// The SETTINGS code lets processActivityResult consume the result; onResume then applies
		// any changed settings.
		this.startActivityForResult(new Intent(this, getPreferenceClass()), RequestCode.SETTINGS);
	}

	public boolean processActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns true only for RequestCode.SETTINGS; subclasses add their own codes and call this
		// for the rest.
		if (requestCode == RequestCode.SETTINGS)
		{
			return true;
		}
		return false;
	}

	public void recoverTabs()
	{

	}

	@UiThread
	public void registerOnBackPressed()
	{
		// On API 33+, routes back events from the dispatcher to onBackPressed; the null check
		// prevents registering twice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			if (onBackInvokedCallback == null)
			{
				onBackInvokedCallback = new OnBackInvokedCallback()
				{
					@Override
					public void onBackInvoked()
					{
						D.w("");
						BaseActivity.this.onBackPressed();
					}
				};
				getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
						onBackInvokedCallback);
			}
	}

	public void reload()
	{
		// The new instance receives the current state through the intent, and initState reads it
		// there because no saved bundle exists.
		Intent intent = new Intent(BaseActivity.this, getClass());
		intent.setAction(ACTION_RELOAD);
		BaseActivityState.writeStateToIntent(state, intent, BaseActivity.STATE_KEY);
		// Together with FLAG_ACTIVITY_NO_ANIMATION below, this removes the close and open
		// animations so the reload looks like a redraw.
		overridePendingTransition(0, 0);
		finish();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	// Subclasses can override this to ask the user or refuse; callers treat false as "apply
	// without restarting" or "do nothing".
	public void requestRestartActivityPermission(final Runnable1<Boolean> restart)
	{
		// persists the state and always allows the restart
		onPersistState();
		restart.run(true);
	}

	@Deprecated
	public int resolveDrawableResId(int resId)
	{
		// Follows attribute references until a drawable is reached. An attribute pointing to
		// another attribute that points to a drawable takes two passes; an unresolved attribute
		// yields 0 and ends the loop; any other resource type throws.
		do
		{
			String resType = getResources().getResourceTypeName(resId);
			if ("drawable".equals(resType))
				return resId;
			else if ("attr".equals(resType))
			{
				// Resolved against the activity theme, so the result depends on the theme set in
				// loadSettings.
				TypedArray taw = getTheme().obtainStyledAttributes(new int[]{resId});
				resId = taw.getResourceId(0, 0);
				taw.recycle();
			}
			else
				throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
		} while (resId != 0);

		return 0;
	}

	// Runs on the calling thread; any Throwable is passed to handleException as non-fatal instead
	// of propagating.
	public void runHandled(Runnable r)
	{
		try
		{
			r.run();
		}
		catch (Throwable e)
		{
			handleException(e, false);
		}
	}

	public void runHandledWithReadWritePermissions(final Runnable onAcceptedRunnable)
	{
		// Runs the task only when every requested permission is granted; otherwise shows
		// "Permission denied".
		runWithReadWritePermissions(new OnPermissionsGrantedListener()
		{
			@Override
			public void onPermissionsGranted(boolean granted, int[] grantResults)
			{
				if (granted)
				{
					BaseActivity.this.runHandled(new Runnable()
					{
						@Override
						public void run()
						{
							onAcceptedRunnable.run();
						}
					});
				}
				else
				{
					showMessage("Permission denied");
				}
			}
		});
	}

	public void runOnNewThreadHandled(String threadName, final Runnable r)
	{
		// Created on the calling thread so its stack trace shows where the background task was
		// started; it is printed when the task throws.
		final Throwable callError = new Error("dummy for caller");
		new Thread(null, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					r.run();
				}
				catch (Throwable e)
				{
					D.e("e=" + e);
					D.e("callError=" + callError);
					callError.printStackTrace();
					handleException(e, false);
				}
			}
		}, threadName).start();
	}

	public void runOnUiThreadHandled(final Runnable r)
	{
		// Any exception from the task is passed to handleException instead of reaching the UI
		// thread's looper.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					r.run();
				}
				catch (Throwable e)
				{
					handleException(e, false);
				}
			}
		});

	}

	public void runWithLegacyOnlyReadWritePermissions(OnPermissionsGrantedListener onPermissionsGrantedListener)
	{
		// On API 33+ the listener is called synchronously with granted=true and null results,
		// while runWithPermissions posts its call through runOnUiThreadHandled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			onPermissionsGrantedListener.onPermissionsGranted(true, null);
		else
			runWithPermissions(Permission.READ_WRITE_EXTERNAL_STORAGE, onPermissionsGrantedListener);
	}

	public void runWithPermission(String permission, OnPermissionsGrantedListener onPermissionsGrantedListener)
	{
		// Wraps the single permission in an array and uses the queued path.
		runWithPermissions(new String[]{permission}, onPermissionsGrantedListener);
	}

	public void runWithPermissions(String[] permissions, OnPermissionsGrantedListener onPermissionsGrantedListener)
	{
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.c(2, "permissions=" + Arrays.toString(permissions));
		boolean granted = true;
		// Below API 23 permissions are treated as granted, so the listener is called without a
		// request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = AH.hasPermissions(this, permissions);
			if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
				D.w("hasPermissions=" + granted);
		}

		if (!granted)
		{
			// Example: a first request gets code 1 and is asked; a second made before the answer
			// gets code 2 and waits in the queue; the answer for 1 then triggers the request for
			// 2.
			int requestCode = _onAcceptedPermissionNewId++;
			_pendingPermissionRequests.put(requestCode, new PermissionsRequest(permissions, onPermissionsGrantedListener));

			if (_waitingForUserPermission)
			{
				if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
					D.i("waiting for another user permission, request will wait");
			}
			else
			{
				_requestNextUserPermissions();
			}
		}
		else
		{
			callOnPermissionsGrantedListenerOnUIThreadAsync(onPermissionsGrantedListener, true, null);
		}
	}

	public void runWithReadWritePermissions(OnPermissionsGrantedListener onPermissionsGrantedListener)
	{
		// On API 33+ the image media permission is requested instead of the storage pair.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			runWithPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES"}, onPermissionsGrantedListener);
		else
			runWithPermissions(Permission.READ_WRITE_EXTERNAL_STORAGE, onPermissionsGrantedListener);
	}

	protected void setNavigationIcon()
	{
		// With the drawer setting on, hasDrawer decides between the hamburger that toggles the
		// drawer and a back arrow; a subclass can override hasDrawer to turn it off.
		if (app.useDrawer())
		{// hamburger menu + drawer menu
			boolean hasDrawer = hasDrawer();
			if (hasDrawer)
				menuToolbar.setNavigationIcon(R.drawable.baseline_menu_24);
			else
				menuToolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
			// hasDrawer is captured once, so the click behavior matches the icon chosen here.
			menuToolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (hasDrawer)
					{
						if (!isDrawerOpen())
							openDrawer();
						else
							closeDrawer();
					}
					else
					{
						onBackPressed();
					}

				}
			});
		}
		else if (navigationIconOpensSettingsInMainActivity() && app.getMainActivityClass() == this.getClass())
		{// app icon opens the settings in the main activity
			// Only in the main activity class itself does the icon open settings; a subclass can
			// disable this through navigationIconOpensSettingsInMainActivity.
			menuToolbar.setNavigationIcon(R.drawable.ic_launcher_foreground_48);
			menuToolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openSettings();
				}
			});
		}
		else
		{// menu icon starts a new main activity
			// In other activities without a drawer, the menu icon asks the application to start a
			// new main activity.
			menuToolbar.setNavigationIcon(R.drawable.baseline_menu_24);
			menuToolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.startNewMainActivity(BaseActivity.this);
				}
			});
		}
	}

	/**
	 * Fills the lines shown in the consent dialog
	 */
	protected void setWhatsNewBasicInfo(ArrayList<String> whatsNewContent)
	{
		try
		{
			// Looks up this app's own package; if that fails, only the app title is added instead
			// of the thank-you line.
			getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			whatsNewContent.add("Thank you for installing " + getString(R.string.t_app_title));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			whatsNewContent.add(getString(R.string.t_app_title));
		}
	}

	public void showActionMessage(String message, String actionText, View.OnClickListener onClickListener)
	{
		// Uses the same anchor as showMessage.
		AH.showActionMessage(getMessagesAnchorView(), message, actionText, onClickListener);
	}

	protected void showActionbarIcon()
	{

	}

	@MainThread
	protected void showConsentDialog()
	{
		D.w("app.consentVersion=" + app.consentVersion);
		// Any version other than 1 goes to the V2 flow.
		if (app.consentVersion == 1)
		{
			showConsentDialogV1();
		}
		else
		{
			showConsentDialogV2();
		}
	}

	@MainThread
	protected void showConsentDialogV1()
	{
		D.w("V1");
		// Shown only while no consent is recorded; closing it calls onConsentDialogClosed
		// directly, without the interstitial path of onConsentGiven.
		if (!app.settHasPPConsent)
		{
			A.setUserProperty("country", A.getCountry());

			// The dialog fills its content through the task returned by getWhatsNewInfo.
			DialogConsent.show(
					this,
					getWhatsNewInfo(),
					new Runnable()
					{
						@Override
						public void run()
						{
							D.w();
							onConsentDialogClosed();
						}
					}
			);
		}
	}

	@MainThread
	protected void showConsentDialogV2()
	{
		D.w("V2");

		// Without recorded consent, or with the debug flag set, the UMP consent information is
		// requested; otherwise nothing happens here.
		if (!app.settHasPPConsent || DEBUG_ALWAYS_SHOW_CONSENT_DIALOG)
		{
			A.setUserProperty("country", A.getCountry());

			// Set tag for under age of consent.
			ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
			// Consent is requested for users not marked as under the age of consent.
			builder.setTagForUnderAgeOfConsent(false);
			ConsentRequestParameters params = builder.build();

			//// Create a ConsentInformation object.
			consentInformation = UserMessagingPlatform.getConsentInformation(this);

			// The consent state is logged before the update request, for debugging only.
			if (D.DEBUG)
			{
				D.w("consentInformation.canRequestAds()=" + consentInformation.canRequestAds());
				D.w("consentInformation.isConsentFormAvailable()=" + consentInformation.isConsentFormAvailable());
				D.w("consentInformation.getConsentStatus()=" + consentInformation.getConsentStatus());
			}

			//// Request an update to the consent information.
			consentInformation.requestConsentInfoUpdate(
					this,
					params,
					new ConsentInformation.OnConsentInfoUpdateSuccessListener()
					{
						@Override
						public void onConsentInfoUpdateSuccess()
						{
							// On success the form is loaded and shown only if UMP requires it; its
							// dismissal, or the lack of a required form, leads to
							// onConsentDialogFinished.
							A.sendBehaviorEvent("consent dialog", "shown");

							// Load and show the consent form.
							UserMessagingPlatform.loadAndShowConsentFormIfRequired(
									BaseActivity.this,
									new ConsentForm.OnConsentFormDismissedListener()
									{
										@Override
										public void onConsentFormDismissed(@Nullable FormError formError)
										{
											if (formError != null)
												D.w(formError.getErrorCode() + ": " + formError.getMessage());

											// Errors from the form are only logged; the consent
											// status is still evaluated.
											onConsentDialogFinished();
										}
									}
							);
						}
					},
					new ConsentInformation.OnConsentInfoUpdateFailureListener()
					{
						@Override
						public void onConsentInfoUpdateFailure(FormError formError)
						{
							// An update failure is logged, then split by error code.
							D.w(formError.getErrorCode() + ": " + formError.getMessage());
							// Handle the error.
							if (formError.getErrorCode() == FormError.ErrorCode.INTERNET_ERROR)
							{
								// Without internet the app falls back to V1 consent and shows a
								// warning; other errors go to onConsentDialogFinished, which reads
								// the consent status from consentInformation.
								useConsentV1ForNoConsentV2();
								DialogInfo.show(BaseActivity.this, "Warning",
								                "This app is paid by Google ads, so you can use it for free." + " App needs internet access to show you occasional ads that are not annoying and can be easily ignored and closed."
								);
							}
							else
							{
								onConsentDialogFinished();
							}
						}
					}
			);
		}
	}

	public void showDebugDialog()
	{
		// The dialog is built in code as one vertical list of labelled sections: ads, theme and
		// other.
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Debug");

		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView textView;
		Button button;
		{
			textView = new TextView(this);
			textView.setText("Ads");
			linearLayout.addView(textView);
			button = new Button(this);
			button.setText("show info");
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					debugShowAdsInfo();
				}
			});
			linearLayout.addView(button);
			button = new Button(this);
			button.setText("reset itt");
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					debugResetInterstitial();
				}
			});
			linearLayout.addView(button);
			// The reward reset button is added only when the app has rewarded ads.
			if (app.hasRewardedAds)
			{
				button = new Button(this);
				button.setText("reset rew");
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						debugResetReward();
					}
				});
				linearLayout.addView(button);
			}
			button = new Button(this);
			button.setText("reset shown logs");
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					debugDelShownAds();
				}
			});
			linearLayout.addView(button);
			button = new Button(this);
			button.setText("show selfAd");
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// last ads platform
					final AdsPlatform adPlatformData = app.adManager.adsPlatforms.get(app.adManager.adsPlatforms.size() - 1);

					// Uses the last entry of app.adManager.adsPlatforms, so the list must not be
					// empty; the ad preloads and then tries to show within 10000 ms.
					FullscreenAd fullscreenAd = AdHelper.generateFullscreenAd(BaseActivity.this, adPlatformData, app.getNewAdInfo(AdType.Interstitial), true, new ActivityFullscreenAdListener(BaseActivity.this));
					if (fullscreenAd != null)
					{
						fullscreenAd.preload();
						fullscreenAd.tryToShow(10000);
					}
					else
					{
						showMessage("fullscreenAd=" + fullscreenAd);
					}
				}
			});
			linearLayout.addView(button);
		}


		// Captured in a final local so the listeners can pass it to the static helpers below.
		final BaseActivity activity = this;
		{
			textView = new TextView(this);
			textView.setText("Theme (toggle dark mode on/off before)");
			linearLayout.addView(textView);
			button = new Button(this);
			button.setText("Info");
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showThemeInfo(activity);
				}
			});
			linearLayout.addView(button);
			button = new Button(this);
			button.setText("Colors");
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showThemeColorsInfo(activity);
				}
			});
			linearLayout.addView(button);
		}


		{
			textView = new TextView(this);
			textView.setText("Other");
			linearLayout.addView(textView);
			button = new Button(this);
			button.setText("SharedPrefs");
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showSharedPrefs(activity);
				}
			});
			linearLayout.addView(button);
		}

		builder.setView(linearLayout);
		builder.create().show();
	}

	public void showExceptionDialog(final Throwable t)
	{
		// Checked here and again on the UI thread, because the activity may begin finishing or
		// another dialog may appear before the posted task runs.
		if (isFinishing() || isErrorDialogShown)
		{
			return;
		}
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (isFinishing() || isErrorDialogShown)
					return;
				try
				{
					View errorLayout = getLayoutInflater().inflate(R.layout.dialog_exception, null);
					TextView textView = (TextView) errorLayout.findViewById(R.id.error);
					// The root cause is shown; a null cause gives "[null]: ".
					Throwable cause = D.getRootCause(t);
					textView.setText((cause != null ? cause.getClass().getSimpleName() : "[null]") + ": " + (cause != null ? cause.getMessage() : ""));

					Button button = (Button) errorLayout.findViewById(R.id.report_bug);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							DialogBugReportFragment.show(BaseActivity.this, t);
						}
					});

					// Three buttons. Restart and Reload both reload the activity with the current
					// state in the intent; Restart also resets the application state when this is
					// the main activity.
					new DialogConfirmBuilder(BaseActivity.this, "An error has occurred", errorLayout)
					{
						private final String RESTART_TEXT = "Restart (lose\u00a0work)";
						private final String RELOAD_TEXT = "Reload work";
						private final String IGNORE_TEXT = "Ignore";

						{
							buttons(RESTART_TEXT, RELOAD_TEXT, IGNORE_TEXT);
						}

						@Override
						public boolean onButtonClick(final CharSequence text)
						{
							if (RESTART_TEXT.equals(text) || RELOAD_TEXT.equals(text))
							{
								requestRestartActivityPermission(new Runnable1<Boolean>()
								{
									@Override
									public void run(Boolean arg)
									{
										if (arg)
										{

											if (isMainAppActivity() && !RELOAD_TEXT.equals(text))
												app.resetState();
											BaseActivity.this.reload();

										}
									}
								});
								return true;
							}
							else
							{
								// Ignore clears the flag so a later exception can show a new
								// dialog.
								isErrorDialogShown = false;
								return false;
							}
						}
					}.show();

					// Set after show() so an exception while building the dialog leaves it false.
					isErrorDialogShown = true;
				}
				catch (Throwable exception)
				{

					// If the dialog cannot be built, the error is shown as a plain message
					// instead.
					A.sendNonFatalException(exception);
					showMessage("Error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
					isErrorDialogShown = false;
				}
			}
		});
	}

	/**
	 * Shows a message from a string resource
	 */
	public void showMessage(int stringResId)
	{
		// Long message; the resource is resolved through getResources, which may return the
		// language-aware resources.
		showMessage(getString(stringResId));
	}

	public void showMessage(String message)
	{
		showMessage(message, false);
	}

	/**
	 * Shows a snackbar message, or a toast if there is no anchor view
	 */
	public void showMessage(String message, boolean shortOrLong)
	{
		// shortOrLong is passed through as isShort, so true means a short message.
		snackbar(message, shortOrLong);
	}

	public void showShortMessage(int stringResId)
	{
		showMessage(getString(stringResId), true);
	}

	public void showShortMessage(String message)
	{
		showMessage(message, true);
	}

	public void showTemporaryActionMessage(String message, String actionText, View.OnClickListener onClickListener)
	{
		AH.showTemporaryActionMessage(getMessagesAnchorView(), message, actionText, onClickListener);
	}

	public void startActivityForResult(Intent intent, StaticRequestCallback callback)
	{
		int requestCode;
		// Code allocation and callback registration happen together under the lock, so each
		// callback gets its own code. Without a callback a code is still used up, and the result
		// falls through to billing and processActivityResult.
		synchronized (this.state.requestCallbacks)
		{
			requestCode = this.nextAutoRequestId;
			this.nextAutoRequestId++;
			if (callback != null)
				this.state.requestCallbacks.append(requestCode, callback);
		}

		try
		{
			// Calls the platform overload with the generated code; onActivityResult later finds
			// the callback under that code.
			startActivityForResult(intent, requestCode);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			A.sendNonFatalException(e);
			// When the launch throws, the callback is removed and completed synchronously with
			// RESULT_CANCELED and no data.
			this.state.requestCallbacks.remove(requestCode);
			if (callback != null)
				callback.onComplete(this, Activity.RESULT_CANCELED, null);
		}
	}

	public void startIntentSenderForResult(IntentSender intent, StaticRequestCallback callback)
			throws IntentSender.SendIntentException
	{
		int requestCode;
		synchronized (this.state.requestCallbacks)
		{
			requestCode = this.nextAutoRequestId;
			this.nextAutoRequestId++;
			if (callback != null)
				this.state.requestCallbacks.append(requestCode, callback);
		}

		// Unlike the Intent variant, a SendIntentException here propagates to the caller.
		startIntentSenderForResult(intent, requestCode, null, 0, 0, 0, null);
	}

	@NonNull
	@Override
	public String toString()
	{
		// The string comes from DO.d.
		return DO.d(this);
	}

	public void unregisterOnBackPressed()
	{
		// Only unregisters what registerOnBackPressed registered, and clears the field so a later
		// register works again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			if (onBackInvokedCallback != null)
			{
				getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
				onBackInvokedCallback = null;
			}
	}


	void updateBackgroundColor()
	{
		// Requires the layout to contain R.id.container, since rootLayout is dereferenced without
		// a check.
		rootLayout.setBackgroundColor(AH.getSurfaceContainerColor(this));
	}

	public void updateTitle()
	{
		// When hasToolbar is true, menuToolbar must already exist; onResume and initToolbar both
		// call this.
		if (hasToolbar())
			menuToolbar.setTitle(getActionbarTitle());
	}

	// When true, getMenuToolbar sets the toolbar height from getToolbarHeightPx.
	public boolean useCustomToolbarHeight()
	{
		return false;
	}

	// When false the toolbar is not installed as the action bar, but initToolbar still passes its
	// menu to onCreateOptionsMenu.
	public boolean useMenuToolbarAsActionBar()
	{
		return true;
	}
}
