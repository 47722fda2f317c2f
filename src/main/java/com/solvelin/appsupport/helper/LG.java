/*
 * Manages the app's display language and the routes into the translation screen. Every language
 * change goes through setLanguage, which updates the app through
 * activity.app.setLanguageAndUpdateContext and reports the old and new codes. Callers then either
 * ask to restart the activity or open TranslationActivity. getEnglishTranslatableStrings switches
 * the activity's Resources to English for a short time, collects the R.string fields the app
 * accepts as translatable, and restores the earlier locale before it returns. Before the
 * translation screen opens, the terms must be accepted, and when the app language is English a
 * target locale must be picked.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.dialogs.DialogChooseLocale;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LG {
    static public final String DEFAULT_LANGUAGE = "en";

    static public final String TRANSLATION_PREFERENCE_NAME_PREFIX = "ut_";

    static public final String TRANSLATION_RESOURCE_NAME_PREFIX = "t_";

    ///////////////////////////////////////////////////////////////////////////////////////////////


    public static void addLanguage(final BaseActivity activity) {
        // The user picks a locale. For a non-null choice, a confirmation follows: accepting
        // switches the language and opens translation, and declining only switches the language
        // and asks to restart.
        DialogChooseLocale.show(activity, activity.getText(R.string.t_Add_language).toString(), new Function1<Boolean, LanguageItem>() {


            @Override
            public Boolean run(final LanguageItem newLang) {
                if (newLang != null) {
                    DialogConfirm.show(activity, activity.getText(R.string.t_translation_preference_title),
                            "This app is not translated in this language. Do you want to start translating it?", new LIS.OnFinishedListener() {
                                @Override
                                public void onFinished(boolean confirmed) {
                                    if (confirmed) LG.changeLanguageAndGoToTranslation(activity, newLang.code);
                                    else LG.setLanguageAndSafelyRestartApp(activity, newLang.code);
                                }
                            });
                }
                return true;
            }
        });
    }

    /**
     * Unlike setLanguageAndSafelyRestartApp, no restart is requested: the language is set and
     * TranslationActivity starts right away.
     */
    private static void changeLanguageAndGoToTranslation(BaseActivity activity, String code) {
        setLanguage(activity, code, false);
        startTranslationActivity(activity);
    }

    public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity) {
        // realOnly defaults to true and is handed on as the filter flag for
        // isTranslatableResourceString.
        return getEnglishTranslatableStrings(activity, true);
    }

    public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity, boolean realOnly) {
        ArrayList<TranslationItem> resourcesIds = new ArrayList<>();

        // The current language is saved first so it can be put back on both the error return and
        // the normal return.
        final String prevLanguage = LG.getLanguage(activity);
        // English is switched on before any string is read, so the lookups below run under the
        // English locale.
        LG.setContextLanguage(activity, DEFAULT_LANGUAGE);

        Class resourcesClass;
        try {
            // Reflection over the generated R$string class under the package name yields every
            // string resource name; if no such class exists, an empty list is returned after the
            // language is restored.
            resourcesClass = Class.forName(activity.getPackageName() + ".R$string");
        } catch (ClassNotFoundException e) {
            D.e("ERROR: R$string class could not be found. Maybe manifest > package differs from build.gradle > applicationId ?");
            e.printStackTrace();
            LG.setContextLanguage(activity, prevLanguage);
            return resourcesIds;
        }

        Field fields[] = resourcesClass.getFields();
        for (Field f : fields) {
            String resourceName = f.getName();
            if (!activity.app.isTranslatableResourceString(resourceName, realOnly)) continue;
            // Strips the t_ prefix, e.g. t_Cancel becomes Cancel, which is the name used in
            // translation preference keys.
            String fullTanslationName = getTranslationName(resourceName);

            // The id is resolved again by name through Resources instead of being read from the
            // field's value.
            int resourceId = activity.getResources().getIdentifier(resourceName, "string", activity.getPackageName());
            TranslationItem ti = new TranslationItem(fullTanslationName);
            ti.resourceId = resourceId;
            ti.englishString = BaseResources.getAppTranslatedString(activity, resourceId);
            resourcesIds.add(ti);
        }

        // Strings starting with an ASCII letter come before the others
        Collections.sort(resourcesIds, new Comparator<TranslationItem>() {
            @Override
            public int compare(TranslationItem o1, TranslationItem o2) {
                String s1 = o1.englishString;
                String s2 = o2.englishString;

                // An empty string is ordered by compareTo, which puts it before any non-empty
                // string; otherwise r1 and r2 mark a first character that is not an ASCII letter.
                if (s1.length() == 0 || s2.length() == 0) return s1.compareTo(s2);
                boolean r1 = s1.charAt(0) < 'A' || s1.charAt(0) < 'a' && s1.charAt(0) > 'Z' || s1.charAt(0) > 'z';
                boolean r2 = s2.charAt(0) < 'A' || s2.charAt(0) < 'a' && s2.charAt(0) > 'Z' || s2.charAt(0) > 'z';
                // Boolean ordering puts false before true, so strings that start with a letter
                // come first, e.g. Cancel before (none); inside a group the order ignores case,
                // e.g. add before Back.
                int dif = Boolean.valueOf(r1).compareTo(Boolean.valueOf(r2));
                if (dif < 0) return -1;
                else if (dif > 0) return 1;
                else return s1.compareToIgnoreCase(s2);
            }
        });

        // Restore the language
        LG.setContextLanguage(activity, prevLanguage);
        return resourcesIds;
    }

    public static String getLanguage(Context ctx) {
        // Gives the language part of the configuration locale, e.g. de for a German locale.
        return getLanguage(ctx.getResources());
    }
    public static String getLanguage(Resources res) {
        return res.getConfiguration().locale.getLanguage();
    }

    public static String getTranslationName(String resourceName) {
        // A name without the t_ prefix is returned unchanged.
        return resourceName.startsWith(TRANSLATION_RESOURCE_NAME_PREFIX) ?
                resourceName.substring(TRANSLATION_RESOURCE_NAME_PREFIX.length()) :
                resourceName;
    }

    public static String getTranslationPreferenceKey(String languageCode, String translationName) {
        // E.g. language de and translation name Cancel give ut_de_Cancel.
        return TRANSLATION_PREFERENCE_NAME_PREFIX + languageCode + "_" + translationName;
    }

    public static String getTranslationPreferenceKeyFromResourceName(String languageCode, String resourceName) {
        return getTranslationPreferenceKey(languageCode, getTranslationName(resourceName));
    }

    // Sets the language for the context and the super-resources context of it (if it's BaseResources)
    public static void setContextLanguage(Context ctx, String languageCode) {
        setContextLanguage(ctx.getResources(), languageCode);
    }
    public static void setContextLanguage(Resources res, String languageCode) {
        // The configuration is changed in place and then passed to updateConfiguration so the new
        // locale takes effect; for BaseResources, the wrapped mSuperResources gets the same locale
        // as well.
        res.getConfiguration().locale = new Locale(languageCode);
        if (res instanceof BaseResources) ((BaseResources) res).mSuperResources.getConfiguration().locale = new Locale(languageCode);
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static void setLanguage(BaseActivity activity, String newCode, boolean isConfirm) {
        // The old code is read before the change so that the second event text reads like en to
        // de; isConfirm only changes the first text, and both callers in this class pass false.
        String oldLanguageCode = getLanguage(activity);
        activity.app.setLanguageAndUpdateContext(newCode);
        A.sendBehaviorEvent("language change", (isConfirm ? "with" : "without") + " confirmation");
        A.sendBehaviorEvent("language code changes", oldLanguageCode + " to " + newCode);

    }
    /**
     * The language is stored before the question is asked, so it stays changed even if the restart
     * is refused; only the reload depends on the answer.
     */
    public static void setLanguageAndSafelyRestartApp(final BaseActivity activity, final String newCode) {
        D.w("newLang.code=" + newCode);
        LG.setLanguage(activity, newCode, false);
        activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean allow) {
                if (!allow) return;
                activity.reload();
            }
        });
    }

    private static void showTranslationActivity(final BaseActivity activity) {
        // When settLanguage equals en, a target locale is chosen and switched to before
        // translation opens; a null choice opens nothing.
        if (activity.app.settLanguage.equals(DEFAULT_LANGUAGE)) {
            DialogChooseLocale.show(activity, activity.getText(R.string.t_translation_preference_title), new Function1<Boolean, LanguageItem>() {
                @Override
                public Boolean run(LanguageItem languageItem) {
                    if (languageItem != null) LG.changeLanguageAndGoToTranslation(activity, languageItem.code);
                    return true;
                }
            });
        } else {
            startTranslationActivity(activity);
        }
    }

    public static void showTranslationActivityWithTerms(final BaseActivity activity) {

        // Acceptance is kept in activity.app.settTranslationTermsAccepted and passed to
        // AH.setSetting under translation_terms_accepted, so the dialog shows only until it is
        // accepted; declining returns without opening anything.
        if (!activity.app.settTranslationTermsAccepted) {
            DialogConfirm.show(activity, "Translation Terms of Service",
                    "The translations you will make will be immediately visible in your app, and will also be sent to the developers, together with some device information, in order to be used, for free, for commercial use and helping improve this app.\n\nThis is a BETA feature, and you might lose your translations forever at any time, so make sure you make a back-up!",
                    activity.getText(R.string.t_Accept), activity.getText(R.string.t_Cancel), new LIS.OnFinishedListener() {
                        @Override
                        public void onFinished(boolean accepted) {
                            if (!accepted) return;
                            activity.app.settTranslationTermsAccepted = true;
                            AH.setSetting(activity, "translation_terms_accepted", activity.app.settTranslationTermsAccepted);
                            showTranslationActivity(activity);
                        }
                    });
        } else {
            showTranslationActivity(activity);
        }
    }

    static void startTranslationActivity(BaseActivity activity) {
        activity.startActivity(new Intent(activity, TranslationActivity.class));
    }
}
