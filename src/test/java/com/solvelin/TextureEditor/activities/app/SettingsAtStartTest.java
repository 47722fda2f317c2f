/*
 * Runs the application's loadSettings against stored preferences. One test clears everything and
 * expects each default. The other stores malformed values and expects fallbacks, then stores valid
 * ones and expects them to be taken as they are. Both tests edit the SharedPreferences that the
 * app then reads, and they call loadSettings directly on the test application without starting any
 * activity.
 */
package com.solvelin.TextureEditor.activities.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings the application reads at start (BaseApplication.loadSettings and
 * TEApplication.loadSettings) when stored values are missing or malformed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAtStartTest
{
	/**
	 * The Robolectric test application cast to TEApplication; its loadSettings is called directly
	 * by each test.
	 */
	private final TEApplication app = (TEApplication) RuntimeEnvironment.getApplication();

	private SharedPreferences.Editor prefs()
	{
		return AH.getSettings(app).edit();
	}

	@Test
	public void missingValues_giveTheDefaults()
	{
		prefs().clear().commit();
		app.loadSettings();

		assertEquals(TEApplication.DEFAULT_HISTORY_ENTRIES, app.getHistoryEntries());
		assertEquals(TEApplication.SelectionThickness.Thick, app.selectionThickness);
		assertFalse(app.getShowSlowEffects());
		assertFalse(app.getShowAdvancedEffects());
		assertFalse(app.getOptimizeImageSize());
		assertTrue(app.settLayersListAbove);
		assertEquals(ThemeInfo.defaultThemeResourceId, app.settTheme);
	}

	@Test
	public void malformedValues_fallBack()
	{
		// "many" is not a number and "Bold" names no thickness, so history and thickness fall back
		// to their defaults; the unknown theme and language are replaced as well.
		prefs().clear()
				.putString("sett_historyentries", "many")
				.putString("selection_thickness", "Bold")
				.putString("sett_theme", "App.NoSuchTheme")
				.putString("sett_language", "xx")
				.commit();
		app.loadSettings();

		assertEquals(TEApplication.DEFAULT_HISTORY_ENTRIES, app.getHistoryEntries());
		assertEquals(TEApplication.SelectionThickness.Thick, app.selectionThickness);
		// an unknown theme falls back to the first theme, which is then stored
		assertEquals(ThemeInfo.themes.get(0).resourceName, app.settTheme);
		assertEquals(app.settTheme, AH.getSettings(app).getString("sett_theme", null));
		assertEquals(AH.getThemeResId(app, app.settTheme), app.settThemeResid);
		// The language only has to be one the app supports, not a particular one.
		assertTrue(app.settLanguage, app.getSupportedAppLanguages().contains(app.settLanguage));

		// a stored number and a known thickness are taken as they are
		prefs().putString("sett_historyentries", "20").putString("selection_thickness", "None").commit();
		app.loadSettings();
		assertEquals(20, app.getHistoryEntries());
		assertEquals(TEApplication.SelectionThickness.None, app.selectionThickness);
	}
}
