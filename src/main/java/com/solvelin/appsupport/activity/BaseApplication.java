package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.AdManager;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base of the app's Application: loads the settings every activity reads (theme, dark theme,
 * language, consent), starts debug logging and analytics, and keeps the app state S, which is
 * persisted to a file so open documents survive a restart.
 */
public class BaseApplication<S extends BaseApplicationState> extends Application {

	public static boolean DEBUG_REQUEST_PERMISSIONS = false;

	/** Where review prompts were last shown; a new prompt waits REVIEW_PROMPT_INTERVAL_MS */
	private static final String PREFS_LAST_REVIEW_PROMPT_KEY = "review_prompt_last_time";
	private static final long REVIEW_PROMPT_INTERVAL_MS = 30L * 24 * 3600 * 1000;
	private static final String PREFS_NEXT_PERSIST_ID_KEY = "persist_next_unique_id";

	public enum AdsPlatformType {
		Admob, Self
	}

	/** A language with the locales of the countries it is spoken in */
	public static class LocaleLanguage {
		public Locale generalLocale;
		public ArrayList<Locale> countriesLocales = new ArrayList<>();

		public LocaleLanguage(Locale generalLocale) {
			this.generalLocale = generalLocale;
		}
	}

	public AdManager adManager;

	// what the app offers: ads of each kind, languages
	public boolean hasAds = true;
	public boolean hasInstallInterstitialAds = true;
	public boolean hasLaterInterstitialAds = true;
	public boolean hasAppOpenAds = true;
	public boolean hasRewardedAds = true;
	public boolean hasLanguages;

	// consent: version 1 is the app's own dialog, 2 the User Messaging Platform
	public int consentVersion = 2;
	public String consentKey = "pp_consent_v2";

	// settings
	public boolean settHasPPConsent;
	public boolean settInAppPurchases;
	public boolean settDarkTheme;
	public boolean settTranslationTermsAccepted;
	public String settLanguage = LG.DEFAULT_LANGUAGE;
	public String settTheme;
	public int settThemeResid;

	public HashMap<String, LocaleLanguage> availableLocaleLanguages = new HashMap<>();
	public ArrayList<String> userTranslatedLanguageCodes = new ArrayList<>();

	private S state;
	private final HashMap<String, Locale> locales = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();

		D.activate(this);
		A.contextStart(this, new ArrayList<>(Arrays.asList("FIREBASE_ANALYTICS")), true);

		initAvailableLocaleLanguages();
		loadSettings();
	}

	// --- settings

	/**
	 * Reads the settings; subclasses read theirs after calling this. Also rebuilds the themes info
	 * when the night mode changed, since theme colours depend on it.
	 */
	public void loadSettings() {
		SharedPreferences prefs = AH.getSettings(this);

		settInAppPurchases = "true".equals(getString(R.string.in_app_purchases));
		hasLanguages = getAppLanguages().size() > 1;

		// dark theme first: it decides the night mode the themes info is built for
		if (useCustomDarkTheme()) {
			// stored by a list preference as "true"/"false"; read any type, anything else is false
			Object darkTheme = prefs.getAll().get("sett_dark_theme");
			settDarkTheme = darkTheme != null ? Boolean.parseBoolean(String.valueOf(darkTheme)) : AH.isDarkTheme(this);
			AppCompatDelegate.setDefaultNightMode(darkTheme == null ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
					: settDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
		} else
			settDarkTheme = AH.isDarkTheme(this);

		AH.initializeThemeInfo(this, ThemeInfo.themesListInitialiser);
		settTheme = AH.getTheme(this, prefs);
		settThemeResid = AH.getThemeResId(this, settTheme);

		// language: the stored one if the app has it, else the device's if the app has it, else English
		Object storedLanguage = prefs.getAll().get("sett_language");
		String language = storedLanguage instanceof String ? (String) storedLanguage : null;
		ArrayList<String> supported = getSupportedAppLanguages();
		if (language == null || !supported.contains(language))
			language = supported.contains(getLanguageCodeLowercase(Locale.getDefault())) ? getLanguageCodeLowercase(Locale.getDefault())
					: supported.contains(Locale.getDefault().getLanguage()) ? Locale.getDefault().getLanguage() : LG.DEFAULT_LANGUAGE;
		settLanguage = language;

		settTranslationTermsAccepted = prefs.getBoolean("translation_terms_accepted", false);
		settHasPPConsent = prefs.getBoolean(consentKey, false);

		userTranslatedLanguageCodes = new ArrayList<>();
		for (String key : prefs.getAll().keySet())
			if (key.startsWith(LG.TRANSLATION_PREFERENCE_NAME_PREFIX)) {
				int end = key.indexOf('_', LG.TRANSLATION_PREFERENCE_NAME_PREFIX.length());
				if (end > 0) {
					String code = key.substring(LG.TRANSLATION_PREFERENCE_NAME_PREFIX.length(), end);
					if (!userTranslatedLanguageCodes.contains(code))
						userTranslatedLanguageCodes.add(code);
				}
			}
	}

	/** Records the answer to the privacy-policy consent */
	public void updatePPConsent(boolean consent) {
		settHasPPConsent = consent;
		AH.setSetting(this, consentKey, consent);
	}

	/** Records that no consent is needed here (e.g. outside the regions that ask for it) */
	public void updatePPConsentNotRequired(boolean notRequired) {
		AH.setSetting(this, consentKey + "_not_required", notRequired);
		if (notRequired)
			updatePPConsent(true);
	}

	public boolean useDrawer() {
		return true;
	}

	public boolean useCustomDarkTheme() {
		return true;
	}

	// --- languages

	/** Codes of the languages the app is translated in, like "en" or "zh-rtw" */
	public ArrayList<String> getAppLanguages() {
		return new ArrayList<>(Arrays.asList(LG.DEFAULT_LANGUAGE));
	}

	/** The app languages this device has a locale for */
	public ArrayList<String> getSupportedAppLanguages() {
		ArrayList<String> supported = new ArrayList<>();
		for (String code : getAppLanguages()) {
			String language = getLocale(code).getLanguage();
			if (LG.DEFAULT_LANGUAGE.equals(code) || availableLocaleLanguages.isEmpty() || availableLocaleLanguages.containsKey(language))
				supported.add(code);
		}
		return supported;
	}

	/** The code of a locale as the app writes it: language, plus "-r" and the country if any */
	public static String getLanguageCode(Locale locale) {
		String country = locale.getCountry();
		return country == null || country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-r" + country;
	}

	public static String getLanguageCodeLowercase(Locale locale) {
		return getLanguageCode(locale).toLowerCase(Locale.US);
	}

	/** The locale of a code like "pt" or "zh-rtw", made once and reused */
	public Locale getLocale(String code) {
		synchronized (locales) {
			Locale locale = locales.get(code);
			if (locale == null) {
				locale = getNewLocale(code);
				locales.put(code, locale);
			}
			return locale;
		}
	}

	public Locale getNewLocale(String code) {
		int r = code.indexOf("-r");
		if (r < 0)
			return new Locale(code);
		return new Locale(code.substring(0, r), code.substring(r + 2).toUpperCase(Locale.US));
	}

	/** Applies the language setting to the application's resources */
	public void setContextLanguage() {
		LG.setContextLanguage(this, settLanguage);
	}

	public void setLanguageAndUpdateContext(String languageCode) {
		settLanguage = languageCode;
		AH.setSetting(this, "sett_language", languageCode);
		setContextLanguage();
	}

	/** Whether a string resource is one of the app's texts a user may translate ("t_" names) */
	public boolean isTranslatableResourceString(String resourceName, boolean realOnly) {
		if (!resourceName.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX))
			return false;
		return !realOnly || getResources().getIdentifier(resourceName, "string", getPackageName()) != 0;
	}

	private void initAvailableLocaleLanguages() {
		for (Locale locale : Locale.getAvailableLocales()) {
			String language = locale.getLanguage();
			if (language.length() == 0)
				continue;
			LocaleLanguage localeLanguage = availableLocaleLanguages.get(language);
			if (localeLanguage == null) {
				localeLanguage = new LocaleLanguage(new Locale(language));
				availableLocaleLanguages.put(language, localeLanguage);
			}
			if (locale.getCountry().length() > 0 && locale.getVariant().length() == 0)
				localeLanguage.countriesLocales.add(locale);
		}
	}

	// --- state

	/** The app state, read from its file or made new on first use */
	public S getState() {
		if (state == null)
			restoreOrCreateState();
		return state;
	}

	public S getStateIfAny() {
		return state;
	}

	public File getStateFile() {
		return new File(getFilesDir(), "app_state.parcel");
	}

	/** Folder of the files that keep parts of the state too large for the state file */
	public File getPersistDir() {
		File dir = new File(getFilesDir(), "persist");
		dir.mkdirs();
		return dir;
	}

	/** Ids never repeat, across restarts too, so a new persist file never overwrites a kept one */
	public synchronized int getNextPersistUniqueId() {
		SharedPreferences prefs = AH.getSettings(this);
		int id = prefs.getInt(PREFS_NEXT_PERSIST_ID_KEY, 1);
		prefs.edit().putInt(PREFS_NEXT_PERSIST_ID_KEY, id + 1).commit();
		return id;
	}

	/**
	 * Reads the state from its file if there is no state yet; a file that can't be read (e.g. of
	 * an older version) is deleted and a new state is made.
	 */
	public synchronized void restoreOrCreateState() {
		if (state != null)
			return;
		File stateFile = getStateFile();
		if (stateFile.exists()) {
			try {
				state = BaseApplicationState.readStateFromFile(stateFile);
			} catch (Throwable t) {
				D.e("Could not read the app state from " + stateFile + ": " + t);
				A.sendNonFatalException(t);
				stateFile.delete();
			}
		}
		if (state == null)
			state = newState();
	}

	/** Writes the state to its file, on a new thread when async (the caller goes on at once) */
	public void persistState(boolean async) {
		if (state == null)
			return;
		if (async)
			new Thread(new Runnable() {
				@Override
				public void run() {
					writeState();
				}
			}, "PersistStateThread").start();
		else
			writeState();
	}

	private void writeState() {
		synchronized (this) {
			if (state != null)
				BaseApplicationState.writeStateToFile(state, getStateFile());
		}
	}

	/** Drops the state and its file; a new empty state takes its place */
	public synchronized void resetState() {
		getStateFile().delete();
		state = newState();
	}

	@SuppressWarnings("unchecked")
	protected S newState() {
		try {
			return (S) GenericClasses.resolveRawArguments(BaseApplication.class, this)[0].newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// --- activities

	/** The launcher activity of the app; subclasses may name another */
	protected Class<?> getMainActivityClass() {
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		ComponentName component = launch != null ? launch.getComponent() : null;
		if (component == null)
			throw new IllegalStateException("No launcher activity in the manifest");
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public void startNewMainActivity(Activity activity) {
		Intent intent = new Intent(activity, getMainActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	// --- review

	public boolean canPromptUserToReviewApp() {
		long last = AH.getSettings(this).getLong(PREFS_LAST_REVIEW_PROMPT_KEY, 0);
		return System.currentTimeMillis() - last > REVIEW_PROMPT_INTERVAL_MS;
	}

	public void promptUserToReviewApp(Activity activity) {
		AH.setSetting(this, PREFS_LAST_REVIEW_PROMPT_KEY, System.currentTimeMillis());
		AH.promptUserToReviewApp(activity);
	}

	// --- ads

	public void initAdManager() {
		if (adManager == null)
			adManager = new AdManager(this);
	}

	public AdHelper.AdInfo getNewAdInfo(AdType adType) {
		return getNewAdInfo(adType, true, false);
	}

	/**
	 * The ad code is asked when a platform is tried, from getAdCodeString.
	 * @param alternateCode use the platform's second code for this ad type
	 */
	public AdHelper.AdInfo getNewAdInfo(final AdType adType, boolean preloadNextAfterClosingAd, final boolean alternateCode) {
		return new AdHelper.AdInfo(adType, new AdHelper.GetAdCodeListener() {
			@Override
			public String getAdCode(AdsPlatform adsPlatform) {
				return getAdCodeString(adsPlatform instanceof AdmobAdsPlatform ? AdsPlatformType.Admob : AdsPlatformType.Self, adType, alternateCode);
			}
		}, preloadNextAfterClosingAd);
	}

	/** The ad unit code of a platform and ad type; null where the app has none */
	public String getAdCodeString(AdsPlatformType adsPlatformType, AdType adType, boolean alternateCode) {
		return null;
	}

	/** The start of the app's Admob ad unit codes (publisher part) */
	public String getAdmobCodePref() {
		return getString(R.string.admob_code_pref);
	}

	/** Loads an app-open ad ahead, so it can be shown when the app comes back */
	public void preloadAppOpenAd(Activity activity) {
		if (!hasAppOpenAds || !(activity instanceof BaseActivity))
			return;
		initAdManager();
		adManager.preloadInterstitialAdIfAppropriateSafe(activity, getNewAdInfo(AdType.AppOpen), new ActivityFullscreenAdListener((BaseActivity) activity));
	}
}
