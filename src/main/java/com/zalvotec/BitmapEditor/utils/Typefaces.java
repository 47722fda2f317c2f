/*
 * Caches typefaces by the path exactly as given. Absolute paths load from the file system. Other
 * paths load from assets under fonts/, with .ttf appended unless the name already ends in .ttf or
 * .otf in any case, e.g. 'Serif' loads 'fonts/Serif.ttf'.
 */
package com.zalvotec.BitmapEditor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

public class Typefaces {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static synchronized Typeface get(Context c, String assetPath) {
		return get(c.getAssets(), assetPath);
	}

	public static synchronized Typeface get(AssetManager amgr, String assetPath) {
		if (!cache.containsKey(assetPath)) {
			if (new File(assetPath).isAbsolute())
			{
				Typeface t = Typeface.createFromFile(assetPath);
				cache.put(assetPath, t);
			}
			else
			{
				String path = assetPath;
				if (!path.startsWith("fonts/"))
					path = "fonts/" + path;
				if (!path.matches("(?i).*\\.(ttf|otf)"))
					path += ".ttf";
				Typeface t = Typeface.createFromAsset(amgr, path);
				cache.put(assetPath, t);
			}
		}
		return cache.get(assetPath);
	}

}
