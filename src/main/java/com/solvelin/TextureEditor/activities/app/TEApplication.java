/*
 * Keeps the app-wide services: static weak references to the live editor and search activities,
 * error handling that turns recognised failures into specific dialogs, and settings read from
 * shared preferences. Lookups try activeEditor first and then activeSearch; the get methods throw
 * when nothing is alive, while the IfAny methods return null. handleException passes every error
 * to A.sendException and D.e, then shows either a tailored dialog from informIfKnownError or the
 * activity's generic exception dialog. Setters update a field and write its preference key;
 * loadSettings fills all the fields from preferences.
 */
package com.solvelin.TextureEditor.activities.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.opengl.GLException;

import com.solvelin.TextureEditor.activities.TEPreferenceActivity;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.activities.search.TESearchActivity;
import com.solvelin.TextureEditor.utils.ErrorDescriptor;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.context.TSurface;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TEApplication extends TabbedBaseApplication<TEApplicationState>
{
	// True if this is a complete production release of the app, false otherwise (for debug builds)
	public static final boolean IN_PRODUCTION = true;

	// True if saving in debug mode, false otherwise
	public static final boolean DEBUG_SAVE = false;

	private static final String LIBRARY_PACKAGE = "com.solvelin.TextureEditor";

	public static final int DEFAULT_HISTORY_ENTRIES = 10;

	/* Initialization */
	public TEApplication()
	{
		promptToAutoRecoverTabs = false;
	}

	@Override
	public ArrayList<String> getAppLanguages()
	{
		// Codes follow Android resource qualifiers, so Indonesian and Hebrew appear under their
		// legacy codes in and iw.
		ArrayList<String> lang = new ArrayList<>();
		lang.add("en");
		lang.add("es");
		lang.add("pt");
		lang.add("ru");
		lang.add("in");
		lang.add("th");
		lang.add("fr");
		lang.add("de");
		lang.add("zh");
		lang.add("ko");
		lang.add("it");
		lang.add("zh-rtw"); // zh-TW translation
		lang.add("ar");
		lang.add("pl");
		lang.add("tr");
		lang.add("nl");
		lang.add("ja");
		lang.add("ro");
		lang.add("ms");
		lang.add("hi");
		lang.add("sv");
		lang.add("iw");
		lang.add("fi");
		lang.add("cs");
		lang.add("uk");
		lang.add("vi");
		lang.add("el");
		lang.add("hu");

		return lang;
	}


	/* Services */
	public static TEApplication getApp()
	{
		// Throws NoActiveActivityFoundException, not NullPointerException, when neither an editor
		// nor a searcher is alive.
		return getActiveActivity().app;
	}

	public static BaseActivity<TEApplication, ?> getActiveActivity()
	{
		// The raw result is returned under the generic type without a check, so callers rely on
		// the tracked activities all being built on TEApplication.
		BaseActivity active = getActiveActivityIfAny();
		if (active == null)
			throw new NoActiveActivityFoundException();
		return active;
	}

	public static BaseActivity getActiveActivityIfAny()
	{
		// todo: better method to retrieve the active activity
		TEEditorActivity ed = getEditorIfAny();
		// When both activities are alive, the editor wins.
		if (ed != null)
			return ed;

		TESearchActivity ses = getSearcherIfAny();
		if (ses != null)
			return ses;

		return null;
	}

	/**
	 * Reference to the active editor, if any.<br/>
	 * If no active editor is found, getEditor() throws NoActiveEditorFoundException.
	 */
	public static WeakReference<TEEditorActivity> activeEditor;

	/**
	 * NoActiveEditorFoundException extends NoActiveActivityFoundException, so code catching the
	 * wider type, including informIfKnownError, also handles this case.
	 */
	public static TEEditorActivity getEditor()
	{
		TEEditorActivity ed = getEditorIfAny();
		if (ed == null)
			throw new NoActiveEditorFoundException();
		return ed;
	}

	public static TEEditorActivity getEditorIfAny()
	{
		// The reference may never have been set, or its activity may already have been collected;
		// both give null.
		if (activeEditor != null)
		{
			TEEditorActivity ed = activeEditor.get();
			if (ed != null)
				return ed;
		}

		return null;
	}

	public static class NoActiveActivityFoundException extends IllegalStateException
	{
		private static final long serialVersionUID = -4293875806260747372L;
	}

	public static class NoSelectedTabFoundException extends IllegalStateException
	{
		private static final long serialVersionUID = -2823227091914589901L;
	}

	public static class NoActiveEditorFoundException extends NoActiveActivityFoundException
	{
		private static final long serialVersionUID = -6326220995927747951L;
	}

	/**
	 * Follows the same pattern as activeEditor, but getSearcher throws a plain
	 * IllegalStateException, which informIfKnownError does not treat as a known error.
	 */
	public static WeakReference<TESearchActivity> activeSearch;

	public static TESearchActivity getSearcher()
	{
		TESearchActivity ses = getSearcherIfAny();
		if (ses == null)
			throw new IllegalStateException("No active searcher found");
		return ses;
	}

	public static TESearchActivity getSearcherIfAny()
	{
		if (activeSearch != null)
		{
			TESearchActivity ses = activeSearch.get();
			if (ses != null)
				return ses;
		}

		return null;
	}

	/**
	 * Utility method to return true if the activity is not null, not finishing and not destroyed.<br/>
	 */
	public static boolean isActivityRunning(Activity activity)
	{
		return activity != null && !activity.isFinishing() && !AH.isKnownDestroyed(activity);
	}

	/**
	 * Deals with the given error.<br/>
	 */
	public static void handleException(Context ctx, Throwable err, String extra)
	{
		// Only a BaseActivity context can show a dialog; any other context is passed as null, so
		// the error is still reported and printed but nothing is shown, and it is always marked
		// non-fatal.
		handleException(ctx instanceof BaseActivity ? (BaseActivity)ctx : null, err, extra, false);
	}

	public static void handleException(BaseActivity activity, Throwable err, @Deprecated String extra, boolean fatal)
	{
		D.wc("");
		getExceptionInfo(err, extra);

		/* Start analytics for the activity if its state is unknown */
		if (A.isOn() == null && activity != null)
			A.activityStart(activity);

		/* Report the error and print the stacktrace */
		A.sendException(err, fatal);
		D.e((fatal ? "FATAL" : "NON-FATAL") + " ERROR: " + err + "[st=" + err.getStackTrace().length + "] ---, trace=" +
				ErrorDescriptor.getTrace(), err);

		// A dialog needs an activity; a known error gets its own dialog (or none), and anything
		// else falls back to the generic exception dialog.
		if (activity != null && !informIfKnownError(activity, err))
			activity.showExceptionDialog(err);
	}

	/**
	 * Builds a ", extra=…" suffix and lets ErrorDescriptor describe the error; if that throws, the
	 * partial suffix plus a short description of the new failure after "##" is returned instead.
	 */
	protected static String getExceptionInfo(Throwable err, String extra)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			if (extra != null)
			{
				sb.append(", extra=");
				sb.append(extra);
			}

			return ErrorDescriptor.getExceptionInfo(err, sb.toString());
		}
		catch (Throwable t)
		{
			ErrorDescriptor.appendShortError(sb, "##", t);
			return sb.toString();
		}
	}

	public static boolean informIfKnownError(BaseActivity activity, Throwable err)
	{
		// Unwrapping to the root cause lets a wrapped out-of-memory or size error still match
		// below.
		err = AH.getRootError(err);
		if (err instanceof NoActiveActivityFoundException)
		{
			// A missing-activity error raised while this activity is finishing or destroyed is
			// swallowed without a dialog; otherwise it matches no branch below and returns false.
			if (activity.isFinishing() || AH.isKnownDestroyed(activity))
				return true;
		}

		if (err instanceof OutOfMemoryError)
		{
			activity.dialogInfo("Out of RAM memory", "There is not enough RAM memory to complete this operation.\n\nPlease try again, and if " +
					"the issue persists try restarting the app.");
		}
		else if (err instanceof GLException && err.getMessage() != null && err.getMessage().contains("GL_OUT_OF_MEMORY"))
		{
			activity.dialogInfo("Out of Video-RAM memory", "There is not enough Video-RAM memory to complete this operation.\n\nPlease try " +
					"again, and if the issue persists try restarting the app.");
		}
		else if (err instanceof IOException && err.getMessage() != null && err.getMessage().matches(".*\\b(?i:(no|not enough) space)\\b.*"))
		{
			activity.dialogInfo("Out of device memory", "There is not enough space left on the sd-card to complete this operation.\n\nPlease " +
					"free up some device memory and try again.");
		}
		else if (err instanceof TTexture.TextureSizeTooLargeException)
		{
			TTexture.TextureSizeTooLargeException ex = (TTexture.TextureSizeTooLargeException)err;
			Point max = TEgl.getMaxImageSize();
			activity.dialogInfo("Texture too large", "Cannot create a texture of size " + ex.width + "x" + ex.height + ", as it is larger " +
					"than the maximum for this device: " + max.x + "x" + max.y + ".\n");
		}
		else if (err instanceof TSurface.SurfaceSizeTooLargeException)
		{
			TSurface.SurfaceSizeTooLargeException ex = (TSurface.SurfaceSizeTooLargeException)err;
			Point max = TEgl.getMaxImageSize();
			activity.dialogInfo("Surface too large", "Cannot create a surface of size " + ex.width + "x" + ex.height + ", as it is larger " +
					"than the maximum for this device: " + max.x + "x" + max.y + ".\n");
		}
		else
			return false;
		// True means the error was handled here, either with a dialog or by deliberately ignoring
		// it.
		return true;
	}


	/* Settings */
	public enum SelectionThickness
	{
		Thick, Thin, None
	}

	private boolean settOptimize = false, settHideSlowEffects = true, settHideAdvancedEffects = false;
	/**
	 * Kept as the raw preference string; getHistoryEntries parses it on every call.
	 */
	private String settHistoryEntries = null; // String saved as preference, so return the int
	public boolean settLayersListAbove;
	public SelectionThickness selectionThickness = SelectionThickness.Thick;

	public SharedPreferences getSettings()
	{
		return AH.getSettings(this);
	}

	public boolean getOptimizeImageSize()
	{
		return settOptimize;
	}

	public void setOptimizeImageSize(boolean optimizeImageSize)
	{
		settOptimize = optimizeImageSize;
		// SharedPreferences.apply updates the in-memory values at once and writes to disk in the
		// background.
		getSettings().edit().putBoolean("sett_optimize", settOptimize).apply();
	}

	public boolean getShowAdvancedEffects()
	{
		return !settHideAdvancedEffects;
	}

	public void setShowAdvancedEffects(boolean showAdvancedEffects)
	{
		// Field and preference both hold the inverted hide flag, so getShowAdvancedEffects negates
		// it back.
		settHideAdvancedEffects = !showAdvancedEffects;
		getSettings().edit().putBoolean("sett_hideadvancedeffects", settHideAdvancedEffects).apply();
	}

	public boolean getShowSlowEffects()
	{
		return !settHideSlowEffects;
	}

	public void setShowSlowEffects(boolean showSlowEffects)
	{
		settHideSlowEffects = !showSlowEffects;
		getSettings().edit().putBoolean("sett_hidesloweffects", settHideSlowEffects).apply();
	}

	public int getHistoryEntries()
	{
		try
		{
			// Before loadSettings the field is null, and null or text like "abc" makes parseInt
			// throw, giving 10.
			return Integer.parseInt(settHistoryEntries);
		}
		catch (NumberFormatException nfe)
		{
			return DEFAULT_HISTORY_ENTRIES;
		}
	}

	@Override
	public void loadSettings()

	{
		super.loadSettings();

		SharedPreferences prefs = getSettings();

		/* Optimize, hide effects, historyEntries */
		if (!prefs.getBoolean("sett_optimize_reset", false))
		{
			// One-time reset of the optimize setting
			getSettings().edit().remove("sett_optimize").apply();
			// The marker makes the removal happen once: on the first load sett_optimize is dropped
			// and the marker set, and later loads skip this block.
			getSettings().edit().putBoolean("sett_optimize_reset", true).apply();

			D.w("settOptimize has been reset");
		}

		// After the one-time removal the key is absent, so this read falls back to false.
		settOptimize = prefs.getBoolean("sett_optimize", false);
		settHideSlowEffects = prefs.getBoolean("sett_hidesloweffects", true);
		settHideAdvancedEffects = prefs.getBoolean("sett_hideadvancedeffects", true);
		// Stored as text, so the default 10 is written as "10".
		settHistoryEntries = prefs.getString("sett_historyentries", DEFAULT_HISTORY_ENTRIES + "");

		/* Others */
		settLayersListAbove = prefs.getBoolean("layersListAbove", true);
		loadSelectionThicknessSetting(prefs);
	}

	public void loadSelectionThicknessSetting(SharedPreferences prefs)
	{
		try
		{
			String selectionThicknessS = prefs.getString(TEPreferenceActivity.KEY_selection_thickness, TEPreferenceActivity
					.defaultValue_selection_thickness);
			// valueOf needs an exact constant name such as "Thin"; a null or unknown name throws,
			// and the catch falls back to Thick.
			selectionThickness = SelectionThickness.valueOf(selectionThicknessS);
		}
		catch (Throwable t)
		{
			selectionThickness = SelectionThickness.Thick;
		}
	}
}
