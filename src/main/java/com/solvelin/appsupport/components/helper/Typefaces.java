/*
 * Loads Typefaces from absolute file paths or from the app's assets and keeps them in a static
 * cache keyed by the path as given. Both get overloads take the same class lock, so a path is
 * loaded at most once across threads. A missing asset is reported and replaced by the default
 * typeface.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

import java.io.File;
import java.util.Hashtable;

public class Typefaces {
	private static final Hashtable<String, Typeface> cache = new Hashtable<>();

	public static Typeface createFromAssetOrDefault(Context context, AssetManager am, String path) {
		try {
			// On any failure, logs the error, reports it as non-fatal, shows a message to the user
			// and falls back to Typeface.DEFAULT.
			return Typeface.createFromAsset(am, path);
		} catch(Throwable e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
			AH.showMessage(context,"Font "+path+" not found");
			return Typeface.DEFAULT;
		}
	}

	public static Typeface get(Context context, AssetManager am, String path) {
		synchronized(Typefaces.class) {
			if(!cache.containsKey(path)) {
				// An absolute path is read from the file system. Any other path goes through
				// getAssetsPath. The result is stored under the original key, so "Roboto" and
				// "fonts/Roboto.ttf" are cached as two entries.
				cache.put(path, new File(path).isAbsolute() ? Typeface.createFromFile(path) : createFromAssetOrDefault(context, am, getAssetsPath(path)));
			}

			return cache.get(path);
		}
	}

	public static synchronized Typeface get(Context context, String path) {
		return get(context, context.getAssets(), path);
	}

	/**
	 * Prefixes "fonts/" and appends ".ttf" unless the name already ends in .otf or .ttf, in any
	 * case. For example, "Roboto" becomes "fonts/Roboto.ttf", and "fonts/A.OTF" is unchanged.
	 */
	public static String getAssetsPath(String path) {
		if(!path.startsWith("fonts/")) {
			path = "fonts/" + path;
		}
		if(!path.matches("(?i).*\\.(otf|ttf)")) {
			path += ".ttf";
		}

		return path;
	}
}
