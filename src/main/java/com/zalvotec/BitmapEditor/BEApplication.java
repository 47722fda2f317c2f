package com.zalvotec.BitmapEditor;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.helper.AH;

/**
 * The BitmapEditor's application: the editor settings that its screens read.
 */
public class BEApplication extends BaseApplication<BaseApplicationState> {
	public static final String DEFAULT_HISTORY_ENTRIES = "10";

	public boolean settLightTheme = true, settDarkActionBarTheme = true;
	public boolean settHideAdvancedEffects = true, settHideSlowEffects = true, settShowEffectsNames = false;
	public boolean settOptimize = true;
	public boolean settShowAds = true;
	/** Only "banner" shows the editor's ad bar */
	public String settAdType = "banner";
	/** Kept as text, the way the list preference stores it */
	public String settHistoryEntries = DEFAULT_HISTORY_ENTRIES;

	@Override
	public void loadSettings() {
		super.loadSettings();

		SharedPreferences prefs = AH.getSettings(this);
		settLightTheme = !settDarkTheme;
		settDarkActionBarTheme = settDarkTheme;
		settHideAdvancedEffects = prefs.getBoolean("sett_hideadvancedeffects", true);
		settHideSlowEffects = prefs.getBoolean("sett_hidesloweffects", true);
		settShowEffectsNames = prefs.getBoolean("sett_showeffectsnames", false);
		settOptimize = prefs.getBoolean("sett_optimize", true);
		settShowAds = hasAds;
		settHistoryEntries = prefs.getString("sett_historyentries", DEFAULT_HISTORY_ENTRIES);
	}

	public Drawable getResourceDrawable(int resId) {
		return ContextCompat.getDrawable(this, resId);
	}

	/** 0 when there is no drawable of that name */
	public int getDrawableId(String name) {
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}
}
