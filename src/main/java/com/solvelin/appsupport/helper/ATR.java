package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.zalvotec.analytics.A;

/**
 * Theme resources getters. <br>
 * Get the resources based on the predefined theme
 */
public class ATR
{

    /**
     * Get theme color from context;<br>
     * Get style from context.getTheme()
     *
     * @param context android application context
     * @param attrId android resource id
     * @return color
     */
    public static int getColor(Context context, int attrId)
    {
        return getColor(context, context.getTheme(), attrId);
    }


    /**
     * Get theme color from context
     *
     * @param context android application context
     * @param theme theme used to resolve the attribute
     * @param attrId android resource id
     * @return color
     */
    public static int getColor(Context context, Theme theme, int attrId)
    {
        // attrId can be a theme attribute or a direct color resource. getResource turns attributes
        // into the resource they point to.
        return ContextCompat.getColor(context, getResource(context, theme, attrId));
    }

    /**
     * Get HEX color from theme
     *
     * @param context android application context
     * @param attrId android resource id
     * @return hex color as string
     */
    public static String getColorHex(Context context, int attrId)
    {
        int color = getColor(context, attrId);
        return COL.getColor6Hex(color);
    }

    /**
     * Get color if possible or default color
     *
     * @param context android application context
     * @param attrId android color resource id
     * @param defColorRes color on exception
     * @return color as integer
     */
    public static int getColorOrDefault(Context context, int attrId, int defColorRes)
    {
        // Catches Throwable because an unresolved attribute ends in an Error. The failure is
        // reported as non-fatal and defColorRes is returned unchanged.
        try
        {
            return getColor(context, context.getTheme(), attrId);
        }
        catch (Throwable e)
        {
            A.sendNonFatalException(e);
            e.printStackTrace();
            return defColorRes;
        }
    }

    /**
     * Get theme drawable from current theme
     *
     * @param context android application context
     * @param attrId android attr resource id
     * @return android drawable resource
     */
    public static Drawable getDrawable(Context context, int attrId)
    {
        return getDrawable(context, context.getTheme(), attrId);
    }



    /**
     * Get theme drawable
     *
     * @param context android application context
     * @param theme theme used to resolve the attribute
     * @param attrId android attr resource
     * @return android drawable resource
     */
    public static Drawable getDrawable(Context context, Theme theme, int attrId)
    {
        return ContextCompat.getDrawable(context, getResource(context, theme, attrId));
    }

    public static Drawable getResDrawable(Context context, int resId)
    {
        return ContextCompat.getDrawable(context, resId);
    }


    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get resource id from theme attr
     *
     * @param context android application context
     * @param attrId android resource ID
     * @return android resource ID
     */
    public static int getResource(Context context, int attrId)
    {
        return getResource(context, context.getTheme(), attrId);
    }

    /**
     * Get resource id from theme attr
     *
     * @param context android application context
     * @param theme android application theme
     * @param attrId android resource ID
     * @return theme attr resource id
     */
    public static int getResource(Context context, Theme theme, int attrId)
    {
        // Ids that are not attributes are returned as they are, so callers may pass R.attr or
        // resource ids.
        if (AH.isAttr(context, attrId))
            return getTypedValue(context, theme, attrId).resourceId;

        return attrId;
    }

    /**
     * Construct theme attribute-based TypedValue
     *
     * @param context android application context
     * @param theme android application theme
     * @param attrId android resource ID
     * @return TypedValue with theme attr resource inside
     */
    public static TypedValue getTypedValue(Context context, Theme theme, int attrId)
    {
        // Explicit checks make a missing argument fail with its name in the message.
        if (context == null) throw new NullPointerException("invalid context=" + context);
        if (theme == null) throw new NullPointerException("invalid theme=" + theme);

        TypedValue tv = new TypedValue();

        // Each pass feeds the last resolved resourceId back in, stopping at the first value that
        // is no longer a reference.
        tv.resourceId = attrId;
        // keep resolving while the result is still a reference
        while (theme.resolveAttribute(tv.resourceId, tv, true) == true)
        {
            if (tv.type != TypedValue.TYPE_REFERENCE)
                return tv;
        }

        // When the attribute cannot be resolved, the theme's contents are logged before failing.
        theme.dump(1, "Debug", "###");

        // This is an Error, not an Exception, so only catches of Error or Throwable stop it.
        throw new Error("Attribute with id " + AH.getResourceInfo(context, attrId)
                + " not set (search in [module]\\build\\intermediates\\runtime_symbol_list\\debug\\R.txt), theme="+context.getTheme().toString());
    }

}
