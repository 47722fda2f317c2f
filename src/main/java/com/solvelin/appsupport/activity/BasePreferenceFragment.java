/*
 * Builds the app's settings screen from R.xml.settings and wires the known entries to their
 * actions: a rewarded no-ads ad, the no-ads purchase, theme, dark theme, language, store links,
 * bug report, legal pages, credits, version and clearing data. When the app has languages, the
 * screen is inflated twice: once in English to map each title and summary back to a string
 * resource id, then in the current language, where those ids re-read the texts. The activity
 * field, set in onAttach, must exist before onCreate, which reads activity.app throughout. Last,
 * the hosting activity gets the fragment for its own setup, and it listens for shared-preference
 * changes only between onResume and onPause.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.components.ThemesListPreference;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogWebview;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;

public class BasePreferenceFragment extends PreferenceFragmentCompat {
	/**
	 * Default shared preferences, null until onCreate; updateRemainingRewardedNoAdsTime reads the
	 * remaining rewarded time from them.
	 */
	SharedPreferences sPrefs;
	/**
	 * Built in onCreate only when the theme can change and the app uses a custom dark theme;
	 * updateDarkThemeListPreferenceSummary needs it non-null.
	 */
	private ListPreference darkThemeListPreference;

	public class RequestExtra {
		public static final String THEME_CHANGED = "THEME_CHANGED";
		public static final String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
	}

	/**
	 * Cast in onAttach, which throws ClassCastException if the host is not a
	 * PreferenceBaseActivity.
	 */
	public PreferenceBaseActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (PreferenceBaseActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Two inflations map each shown string back to its resource id, so the texts can be
		// re-read in the user's language.
		if(activity.app.hasLanguages) {
			// 1. Collect the English translatable strings
			translationItems = LG.getEnglishTranslatableStrings(activity, false);

			// 2. Populate preferences with the English strings
			String language = LG.getLanguage(activity);

			// The context is switched to English so the inflated titles and summaries match the
			// English strings collected above.
			LG.setContextLanguage(activity, "en");
			addPreferencesFromResource(R.xml.settings);
			PreferenceScreen prefScreen = getPreferenceScreen();
			// prefArrEN records, in tree order, each English preference with the ids found for its
			// title and summary.
			populatePreferencesPointers(prefScreen, prefArrEN, false);
			LG.setContextLanguage(activity, language); // restore the language

			// The English preferences are dropped; only their recorded ids are kept.
			prefScreen.removeAll();

			// 3. Populate preferences again in the current language
			addPreferencesFromResource(R.xml.settings);
			// This walk looks up no ids but visits the same XML in the same order, so index i in
			// both lists names the same preference.
			populatePreferencesPointers(prefScreen, prefArrNewLang, true);
			// Keeps the English ids while pointing each entry at the live preference; both lists
			// must have the same length and order.
			for(int i = 0, ec = 0; i < prefArrEN.size(); i++) {
				// 3.1 we need to replace the newly created preferences because we want to refer only the specified preferences of the new created screen
				prefArrEN.get(i).pref = prefArrNewLang.get(i).pref;
			}

			// 4. Use the strings from the current language
			setUserTranslatedPreferances();
		} else {
			addPreferencesFromResource(R.xml.settings);
		}

		sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

		AH.getTheme(getActivity(), sPrefs);

		// Kept only when ads can ever be shown and the app has rewarded ads; otherwise it is
		// removed from its parent.
		Preference rewardNoAds = findPreference("reward_no_ads");
		if(rewardNoAds != null) {
			if(AdManager.canShowAdsEver(activity.app) && activity.app.hasRewardedAds) {
				updateRemainingRewardedNoAdsTime(rewardNoAds);
				rewardNoAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference){
							// Returning true from onInterstitialAdBeforeOpened lets the ad open. A
							// finish code other than -1 is shown as a load error, and a reward
							// refreshes this entry's summary and enabled state.
							FullscreenAd.FullscreenAdListener listener = new FullscreenAd.FullscreenAdListener() {
								@Override
								public void onInterstitialAdOpened() { }
								@Override
								public boolean onInterstitialAdBeforeOpened() {
										return true;
								}
								@Override
								public void onInterstitialAdLeftApplication(String url, int tabNo) { }
								@Override
								public void onInterstitialAdFinished(int resultCode) {
									D.i("statusCode=" + resultCode);
									if(resultCode != -1) {
										activity.showMessage("Error loading ad. Try again later.");
									}
								}
								@Override
								public void onInterstitialAdRewarded() {
									D.i();
									updateRemainingRewardedNoAdsTime(preference);
									activity.showMessage(getString(R.string.t_You_have_been_rewarded));
								}
							};
							// Requests a Rewarded ad through the app's ad manager; results arrive
							// in the listener above.
							activity.app.adManager.showInterstitialAdWithProgressSafe(activity, activity.app.getNewAdInfo(AdType.Rewarded, false, false), listener);
							return true;
						}
					}
				);
			} else {
				removePreference(rewardNoAds);
			}
		}

		// The no-ads purchase is offered only if in-app purchases and the no-ads item are enabled
		boolean canShowAdsForceParam = getString(R.string.in_app_purchases).equals("true") && getString(R.string.iap_no_ads).equals("true");

		// Initialize the 'no-ads' extension
		final Preference adRemoval = findPreference("ad_removal");
		if(adRemoval != null) {
			if (canShowAdsForceParam) {
				Boolean canShowAds = InAppBillingHelper.canShowAds(activity);
				// A null result is treated like true, so the purchase entry stays with the no-ads
				// price in its summary; false removes it.
				if (canShowAds == null || canShowAds) {
					adRemoval.setSummary(activity.getString(R.string.t_settings_no_ads_summary) + " - " + InAppBillingHelper.getNoAdsPrice());
					adRemoval.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The Runnable given to the purchase flow removes both no-ads entries;
							// removePreference ignores a null rewardNoAds.
							InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
								@Override
								public void run() {
									removePreference(adRemoval);
									removePreference(rewardNoAds);
								}
							});
							A.sendBehaviorEvent("settings", "click No Ads Extension");
							return true;
						}
					});
				} else
					removePreference(adRemoval);
			}

			/*
			 * Display the 'No-Ads' Extension only if Ads and the no-ads purchase are enabled.
			 */
			if(!activity.app.hasAds || !canShowAdsForceParam)
				removePreference(adRemoval);
		}


		///// initialise THEME /////
		ThemesListPreference preferenceTheme = (ThemesListPreference)findPreference("sett_theme");
		if(preferenceTheme != null) {
			// When the default theme cannot change, the theme entry is hidden rather than removed.
			if(getResources().getBoolean(R.bool.canChangeDefaultTheme)) {
				preferenceTheme.setEntries(ThemeInfo.themesNames);
				preferenceTheme.setEntryValues(ThemeInfo.themesResourceIds);
				preferenceTheme.setValue(activity.app.settTheme);
				preferenceTheme.setEntriesThemesInfos(ThemeInfo.themesInfos);
				try {
					// Any failure finding the current theme's name is sent as a non-fatal
					// exception, and the summary stays as inflated.
					preferenceTheme.setSummary(ThemeInfo.themesNames[AR.indexOf(ThemeInfo.themesResourceIds, activity.app.settTheme)]);
				} catch(Throwable ex) {
					A.sendNonFatalException(ex);
				}
				preferenceTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						final String newSettValue = (String)newValue;
						D.i("THEME SELECTED: newSettValue=" + newSettValue);

						// Settings are saved and reapplied only when the choice differs from the
						// current theme; returning true lets the list keep the new value.
						boolean hasChanged = !newSettValue.equals(activity.app.settTheme);
						if(hasChanged) {
							D.i("THEME CHANGED: newSettValue=" + newSettValue);
							AH.setSetting(activity, "sett_theme", newSettValue);
							activity.loadAndApplySettings();
						}

						return true;
					}
				});

				if (activity.app.useCustomDarkTheme()) {
					// The dark theme switch is built in code and added to the theme list's parent,
					// which must be a category for this cast.
					PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceTheme.getParent();
					D.w("preferenceCategory=" + preferenceCategory);
					D.w("activity.app.settDarkTheme=" + activity.app.settDarkTheme);

					if (preferenceCategory != null) {
						darkThemeListPreference = new ListPreference(activity);
						darkThemeListPreference.setKey("sett_dark_theme");
						darkThemeListPreference.setTitle("Dark theme");
						updateDarkThemeListPreferenceSummary();
						darkThemeListPreference.setEntries(new CharSequence[]{"On", "Off"});
						darkThemeListPreference.setEntryValues(new CharSequence[]{"true", "false"});
						// Entry values are the strings true and false, so
						// String.valueOf(settDarkTheme) selects the matching entry.
						darkThemeListPreference.setValue(String.valueOf(activity.app.settDarkTheme));

						darkThemeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {
								String newSettValue = (String) newValue;
								D.w("newSettValue=" + newSettValue);

								// Unlike the theme list, every selection is saved and reapplied,
								// even an unchanged one.
								AH.setSetting(activity, "sett_dark_theme", newSettValue);

								activity.loadAndApplySettings();
								return true;
							}
						});

						preferenceCategory.addPreference(darkThemeListPreference);
					}
				}
			}
			else
				preferenceTheme.setVisible(false);
		}

		D.w("activity.app.hasLanguages=" + activity.app.hasLanguages);
		///// initialise LANGUAGE /////
		if(activity.app.hasLanguages) {
			final ExtListPreference preferenceLanguage = (ExtListPreference)findPreference("sett_language");
			if(preferenceLanguage != null) {
				final Languages languages = new Languages(activity.app);
				String language = LG.getLanguage(activity);
				preferenceLanguage.setSummary(languages.getCurrentLanguageSubtitle(activity));
				preferenceLanguage.setEntries(languages.getLanguagesTitles());
				preferenceLanguage.setEntrySubtitles(languages.getLanguagesSubtitles());
				preferenceLanguage.setEntryValues(languages.getLanguagesCodes());
				preferenceLanguage.setValue(language);

				preferenceLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String newLanguageCode = (String) newValue;
						D.i("LANGUAGE SELECTED: newSettValue=" + newLanguageCode);

						boolean hasChanged = !newLanguageCode.equals(activity.app.settLanguage);
						if(hasChanged) {
							D.i("LANGUAGE CHANGED: newSettValue=" + newLanguageCode);

							activity.app.setLanguageAndUpdateContext(newLanguageCode);

							activity.loadAndApplySettings();
						}

						return true;
					}
				});
			}
		} else {
			Preference languagePreferenceCategory = findPreference("language_category");
			D.w("languagePreferenceCategory=" + languagePreferenceCategory);
			if(languagePreferenceCategory != null) {
				languagePreferenceCategory.setVisible(false);
			}
		}

		//################## MORE APPS ###################
		Preference preferenceStorePage = findPreference ("app_store_page");
		// app_store_page, more_apps, report and version are used without a null check, so
		// R.xml.settings must define them.
		preferenceStorePage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Any failure to open the store is shown to the user as a long toast with the
					// exception's message.
					AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, "Preferences AppStorePage");
				} catch (Throwable e) {
					Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});


		Preference moreApps = findPreference ("more_apps");
		moreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					AH.launchDeveloperMarketUrl(activity, activity.t(R.string.market_developers_name_escaped), "Preferences MoreApps");
				} catch(Throwable e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		//################## BUG REPORT & FEEDBACK ###################
		Preference report = findPreference("report");
		report.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogBugReportFragment.show(activity);
				return true;
			}
		});

		//################## PRIVACY POLICY ###################
		Preference privacy = findPreference("privacy_policy");
		if (privacy != null) {
			privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					DialogWebview.showPrivacyPolicy(activity, null);
					return true;
				}
			});
		}

		//################## TERMS OF SERVICE ###################
		Preference terms = findPreference("terms_of_service");
		if (terms != null) {
			terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					DialogWebview.showTermsOfService(activity, null);
					return true;
				}
			});
		}

		//################## CREDITS ###################
		Preference credits = findPreference("credits");
		if(credits != null) {
			credits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The Close button cancels the dialog; the content view comes from the
					// activity.
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
					builder.setTitle(R.string.t_Credits);

					builder.setView(activity.getCreditsDialogView());

					builder.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					builder.create().show();

					return true;
				}
			});
		}

		//################## VERSION ###################
		Preference version = findPreference("version");
		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
				builder.setTitle(R.string.t_settings_about_app_title);

				builder.setView(activity.getAboutAppDialogView());

				builder.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				builder.create().show();

				return true;
			}
		});
		// The version summary is set once here; if the package lookup throws, the stack trace is
		// printed and the summary keeps its inflated value.
		PackageInfo pinfo;
		try {
			pinfo = AH.getPackageInfo(activity);
			version.setSummary(Str.capitalize(getResources().getString(R.string.t_version)) + " " + pinfo.versionName);
		} catch(Throwable e) {
			e.printStackTrace();
		}

		//################## CLEAR DATA ###################
		Preference clearData = findPreference("sett_clear_data");
		if(clearData != null) {
			clearData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AH.promptUserToClearAppData(activity);
					return true;
				}
			});
		}

		// Last, so the activity's own listeners (e.g. TEPreferenceActivity's "report") replace the
		// base ones set above.
		activity.onCreatePreferences(this, sPrefs);
	}

	/**
	 * Only logs rootKey; the screen is built in onCreate, so nothing is added here.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		D.i("rootKey=" + rootKey);
	}

	/**
	 * English strings with their resource ids, filled only when the app has languages;
	 * findStringId needs it non-null.
	 */
	ArrayList<TranslationItem> translationItems;

	/**
	 * Linear case-insensitive search that returns the first matching item's resourceId, or -1 for
	 * no match or null input; e.g. "settings" matches an item "Settings".
	 */
	public int findStringId(String englishString) {
		for (int j = 0; j < translationItems.size(); j++) {
			if (englishString != null && englishString.equalsIgnoreCase(translationItems.get(j).englishString)) {
				return translationItems.get(j).resourceId;
			}
		}
		return -1;
	}

	/**
	 * Pairs a preference with the ids of its title and summary, -1 where none was found.
	 */
	class PreferenceParameters {
		Preference pref;
		int title_resource_id;
		int summary_resource_id;

		PreferenceParameters(Preference pref, int title_resource_id, int summary_resource_id) {
			this.pref = pref;
			this.title_resource_id = title_resource_id;
			this.summary_resource_id = summary_resource_id;
		}
	}

	/**
	 * After onCreate, prefArrEN holds the live preferences with English-derived ids;
	 * prefArrNewLang only lends those preferences by position.
	 */
	ArrayList<PreferenceParameters> prefArrEN = new ArrayList<>();
	ArrayList<PreferenceParameters> prefArrNewLang = new ArrayList<>();

	/**
	 * Pre-order walk: it records the node, then recurses into categories and screens, so order
	 * follows the XML. Titles and summaries are cast to String, so they must be plain strings.
	 */
	private void populatePreferencesPointers(Preference preference, ArrayList<PreferenceParameters> prefArr, boolean isAfterLanguageChangedo) {
		int titleId = -1;
		int summaryId = -1;
		// Ids are looked up only on the English pass; the second pass stores -1 for both.
		if(!isAfterLanguageChangedo) {
			titleId = findStringId((String) preference.getTitle());
			String summary = (String) preference.getSummary();
			if (summary != null)
				summaryId = findStringId(summary);
		}
		prefArr.add(new PreferenceParameters(preference, titleId, summaryId));
		if(preference instanceof PreferenceCategory || preference instanceof PreferenceScreen) {
			PreferenceGroup pCat = (PreferenceGroup) preference;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				Preference childPreference = pCat.getPreference(i);
				populatePreferencesPointers(childPreference, prefArr, isAfterLanguageChangedo);
			}
		}
	}

	/**
	 * Re-reads each recorded id in the current locale. A title id of -1 makes getString throw
	 * NotFoundException, which is logged and also skips that entry's summary; summaries change
	 * only for ids above zero.
	 */
	public void setUserTranslatedPreferances() {
		for (PreferenceParameters elem : prefArrEN) {
			try {
				if(elem.pref.getTitle() != null) {
					String title = activity.getResources().getString(elem.title_resource_id);
					elem.pref.setTitle(title);
				}

				if(elem.summary_resource_id > 0) {
					String summary = activity.getResources().getString(elem.summary_resource_id);
					elem.pref.setSummary(summary);
				}
			} catch(Resources.NotFoundException e) {
				D.e("Not found exception: e=" + e + ", elem.pref.getTitle()=" + elem.pref.getTitle() + ", elem.title_resource_id=" + elem.title_resource_id + ", elem.summary_resource_id=" + elem.summary_resource_id + ", elem.pref.getKey()=" + elem.pref.getKey());
			}
		}
	}

	/**
	 * Shows On or Off from app.settDarkTheme.
	 */
	private void updateDarkThemeListPreferenceSummary() {
		darkThemeListPreference.setSummary(activity.app.settDarkTheme ? "On" : "Off");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity listens for preference changes only while the fragment is resumed; onPause
		// removes it again.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(activity);
	}

	// PREFERENCE CONTAINER		
	void removePreference(Preference pref) {
		if(pref == null)
			return;
		PreferenceGroup parent = pref.getParent();
		if(parent != null)
			parent.removePreference(pref);
	}

	/**
	 * The summary shows the time left when any remains, else an offer for one week. The entry is
	 * enabled only while less than 90% of a week is left.
	 */
	void updateRemainingRewardedNoAdsTime(Preference preference) {
		// 604800000 ms = one week of rewarded no-ads time
		String summaryIfZero = activity.getString(R.string.t_View_ad_to_use_the_app_for_X_without_ads, TH.getReadableTimeDuration(activity, 604800000L));
		long rewardRemainingMs = AdHelper.getRemainingRewardedNoAdsTime(sPrefs);
		// The limit is 604800000 * 0.9 = 544320000 ms (6.3 days): with 7 days left the entry is
		// disabled, with 6 days it is enabled.
		boolean canShowRewardAgain = rewardRemainingMs < (long)(604800000L * 0.9);
		preference.setSummary(rewardRemainingMs > 0 ? getString(R.string.t_Reward) + ": " + getString(R.string.t_X_left, TH.getReadableTimeDuration(activity, rewardRemainingMs)) : summaryIfZero);
		preference.setEnabled(canShowRewardAgain);
	}
}
