/*
 * Describes one selectable language: its locale, its code, a title in the language itself and an
 * English subtitle, plus flags that feed a combined fullDescription text. Every constructor
 * funnels into the six-argument one, which calls update(). The two setters call update() again, so
 * the description follows changes to the device-language and user-translated flags.
 */
package com.solvelin.appsupport.adapter.item;

import com.solvelin.appsupport.activity.BaseApplication;
import com.zalvotec.helpers.Str;

import java.util.Locale;

public class LanguageItem {
	public String title, subtitle, code, fullDescription;
	public Locale locale;
	
	public boolean isAppLanguage;
	public boolean isDeviceLanguage;
	public boolean isUserTranslated;
	
	public int sortPriority;
	
	public LanguageItem(BaseApplication app, String code) {
		this(app.getLocale(code));
	}

	public LanguageItem(String code, String title, String subtitle, boolean isAppLanguage, int sortPriority) {
		this(null, code, title, subtitle, isAppLanguage, sortPriority);
	}

	public LanguageItem(Locale locale) {
		this(locale, true, 0);
	}

	public LanguageItem(Locale locale, String code, String title, String subtitle, boolean isAppLanguage, int sortPriority) {
		this.locale = locale;
		this.code = code;
		this.title = title;
		this.subtitle = subtitle;
		this.isAppLanguage = isAppLanguage;
		this.sortPriority = sortPriority;
		update();
	}

	public LanguageItem(Locale locale, boolean isAppLanguage, int sortPriority) {
		// The title is the locale's own name for itself, capitalised, and the subtitle is its name
		// in US English; for a German locale these are "Deutsch" and "German".
		this(locale, BaseApplication.getLanguageCodeLowercase(locale),
		     Str.capitalize(locale.getDisplayName(locale)), locale.getDisplayName(Locale.US), isAppLanguage, sortPriority);
	}

	private void update() {
		// Starting from null makes each call rebuild the text rather than add to the previous
		// result, so calling the setters repeatedly never duplicates lines.
		fullDescription = null;
		// English codes, either "en" or a regional "en-r…" form, skip the subtitle; any other
		// code, or a null one, gets the English name as the first line.
		if(code == null || !(code.equals("en") || code.startsWith("en-r")))
			fullDescription = Str.add(fullDescription, "\n", subtitle);
		if(isDeviceLanguage)
			fullDescription = Str.add(fullDescription, "\n", "device language");
		if(isUserTranslated)
			fullDescription = Str.add(fullDescription, "\n", "translated by you");
	}

	public void setDeviceLanguage(boolean deviceLanguage) {
		isDeviceLanguage = deviceLanguage;
		update();
	}

	public void setUserTranslated(boolean userTranslated) {
		isUserTranslated = userTranslated;
		update();
	}

	@Override
	public String toString() {
		return "Language{code=" + code + '}';
	}
}
