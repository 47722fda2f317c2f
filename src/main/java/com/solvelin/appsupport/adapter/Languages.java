/*
 * Builds the list of languages offered for selection and sorts it. The constructor adds, in order,
 * the app's supported languages, any custom items, the user's setting language, the language
 * active at first use, and the languages the user translated. The last three steps add an item
 * only when no item with that code exists, matched ignoring case. Sorting puts the setting
 * language first, English next, then the rest by their own sort priority, with ties broken by
 * subtitle. The array getters return parallel codes, titles and descriptions in the sorted order.
 */
package com.solvelin.appsupport.adapter;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.LG;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Languages {

  /**
   * Set by the first list built in the process and reused by every later one, so later lists keep
   * the startup language even if the default Locale changes.
   */
  public static String STARTUP_LANG_CODE;
  /**
   * Lower values sort earlier: current -300, English -200, device -100, user languages -1.
   */
  private static int SORT_PRIORITY_DEVICE_LANG = -100;
  private static int SORT_PRIORITY_ENGLISH_LANG = -200;
  public static int SORT_PRIORITY_CURRENT_LANG = -300;
  private static int SORT_PRIORITY_USER_LANG = -1;

  public ArrayList<LanguageItem> languageItems = new ArrayList<>();

  public Languages() {
  }

  public Languages(BaseApplication app) {
    this(app, null);
  }

  // constructor
  public Languages(BaseApplication app, Collection<LanguageItem> customLanguageItems) {
    this();
    addAppLanguages(app);
    addCustomLanguages(customLanguageItems);
    addSettingsLanguage(app);
    addStartupLanguage(app);
    addTranslatedLanguages(app);
    sort(app);
  }

  private void addAppLanguages(BaseApplication app) {
    for(String langCode : (ArrayList<String>) app.getSupportedAppLanguages()) {
      LanguageItem appLang = new LanguageItem(app, langCode);
      languageItems.add(appLang);
    }
  }

  private void addCustomLanguages(Collection<LanguageItem> customLanguageItems) {
    if(customLanguageItems != null)
      languageItems.addAll(customLanguageItems);
  }

  private LanguageItem addLanguageIfNotExists(BaseApplication app, String langCode, int order) {
    LanguageItem li = getLanguage(langCode);
    if(li == null) {
      li = new LanguageItem(app.getLocale(langCode), false, order);
      languageItems.add(li);
    }
    return li;
  }

  private void addSettingsLanguage(BaseApplication app) {
    addLanguageIfNotExists(app, app.settLanguage, SORT_PRIORITY_USER_LANG);
  }

  private void addTranslatedLanguages(BaseApplication app) {
    if(app.userTranslatedLanguageCodes != null)
      for(String userLangCode : (ArrayList<String>) app.userTranslatedLanguageCodes)
        addLanguageIfNotExists(app, userLangCode, SORT_PRIORITY_USER_LANG).setUserTranslated(true);
  }

  void addStartupLanguage(BaseApplication app) {
    Locale defaultLocale;
    if(STARTUP_LANG_CODE == null) { // static initialization, save startup language at startup time, so we don't need to modify the Locale state later
      defaultLocale = Locale.getDefault();
      STARTUP_LANG_CODE = BaseApplication.getLanguageCode(defaultLocale);
    }
    else // there was a language set when starting the app, use that one
      defaultLocale = app.getNewLocale(STARTUP_LANG_CODE);

    // When the startup code is already present, no item is added and the existing one is not
    // flagged as the device language.
    if(getLanguage(STARTUP_LANG_CODE) == null) {
      LanguageItem startUpLanguage = new LanguageItem(defaultLocale, false, SORT_PRIORITY_DEVICE_LANG);
      languageItems.add(startUpLanguage);
      startUpLanguage.setDeviceLanguage(true);
    }
  }

  public String getCurrentLanguageSubtitle(BaseActivity actv) {
    String langCode = LG.getLanguage(actv);
    LanguageItem li = getLanguage(langCode);
    return li != null ? li.subtitle : langCode;
  }

  /**
   * Returns the first match ignoring case, or null; a null code never matches because
   * equalsIgnoreCase(null) is false.
   */
  public LanguageItem getLanguage(String code) {
    for(LanguageItem item : languageItems)
      if(item.code.equalsIgnoreCase(code))
        return item;
    return null;
  }

  public String getLanguageTitle(String langCode) {
    final LanguageItem li = getLanguage(langCode);
    // An unknown code falls back to the code itself.
    return li != null ? li.title : langCode;
  }

  public String[] getLanguagesCodes() {
    String[] codes = new String[languageItems.size()];
    for(int i = 0; i < languageItems.size(); i++)
      codes[i] = languageItems.get(i).code;
    return codes;
  }

  public String[] getLanguagesSubtitles() {
    String[] subtitles = new String[languageItems.size()];
    for(int i = 0; i < languageItems.size(); i++)
      subtitles[i] = languageItems.get(i).fullDescription;
    return subtitles;
  }

  public String[] getLanguagesTitles() {
    String[] codes = new String[languageItems.size()];
    for(int i = 0; i < languageItems.size(); i++)
      codes[i] = languageItems.get(i).title;
    return codes;
  }

  // MARK: sorting

  public void sort(final BaseApplication app) {
    Collections.sort(languageItems, new Comparator<LanguageItem>() {
      @Override
      public int compare(LanguageItem o1, LanguageItem o2) {
        // compare boost scores, to keep selected language or english at the top
        int boost = getBoostScore(o1).compareTo(getBoostScore(o2));
        if(boost == 0) // same boost level, sort by description
          return o1.subtitle.compareTo(o2.subtitle);
        else // different boost level, sort by boost level
          return boost;
      }

      Integer getBoostScore(LanguageItem item) {
        // push the current language at the top
        if(item.code.equals(app.settLanguage))
          return SORT_PRIORITY_CURRENT_LANG;
        // push english at top, right under the selected language
        else if(item.code.equals(Locale.ENGLISH.getLanguage())) // === "en"
          return SORT_PRIORITY_ENGLISH_LANG;
        return item.sortPriority;
      }
    });
  }

}
