package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.zalvotec.helpers.Str;

import java.util.Locale;

/**
 * Resources wrapper whose getText prefers translations stored in default preferences. The key is
 * built from the language and the resource entry name.
 */
public class BaseResources extends Resources
{
    public Resources mSuperResources;
    protected Context mContext;

    public BaseResources(AssetManager assets, Resources res, Context context)
    {
        // Starts from the wrapped resources' display metrics and configuration.
        super(assets, res.getDisplayMetrics(), res.getConfiguration());
        mSuperResources = res;
        mContext = context;
    }

    // returns the app's own string, ignoring translations stored in preferences
    public static String getAppTranslatedString(Context context, int resId)
    {
        Resources sr = context.getResources();
        // Only this wrapper can skip the preference overlay. Other Resources just return their own
        // string.
        if(sr instanceof BaseResources)
            return ((BaseResources) sr).getText(resId, true).toString();
        return sr.getString(resId);
    }


    @Override
    public String getString(int resId, Object ... formatArgs) throws Resources.NotFoundException
    {
        try
        {
            String s = super.getString(resId, formatArgs);
            return s;
        }
        catch (Throwable e)
        {
            // The failure is rethrown with the resource name, language and arguments attached, and
            // the original error is kept as the cause.
            String resName = AH.getResourceEntryName(mContext, resId);
            String langCode = getConfiguration().locale.getLanguage();
            String args = Str.join(",", formatArgs);
            throw new Error("Error translating resName=" + resName +", langCode=" + langCode + ", args=" + args, e);
        }
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException
    {
        return getText(id, false);
    }

    /**
     * Translate resource TextString by realtime configuration (from preferences);<br>
     * If not translated. fallback to default text resources;
     *
     * @param id resource id
     * @param useSuperResources fallback to default resources even when the getText is overriden
     * @return localized text as CharSequence
     * @throws NotFoundException if requested resource not found
     */
    public CharSequence getText(int id, boolean useSuperResources) throws NotFoundException
    {
        // localization ignored
        if(useSuperResources == true)
            return super.getText(id);

        // localization required
        String resName = getResourceEntryName(id);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The language comes from the wrapped resources' configuration, which updateConfiguration
        // keeps in step with this one.
        Locale l = mSuperResources.getConfiguration().locale;
        String prefName = LG.getTranslationPreferenceKeyFromResourceName(l.getLanguage(), resName);
        String trTxt = preferences.getString(prefName, null);
        // With no stored translation, the bundled text is used.
        if (trTxt == null) return super.getText(id);
        return trTxt;
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics)
    {
        super.updateConfiguration(config, metrics);
        // Skipped while mSuperResources is unset. Otherwise both objects share the new
        // configuration.
        if(mSuperResources != null)
            mSuperResources.updateConfiguration(config, metrics);
    }
}
