/*
 * Describes one selectable font and turns it into a Typeface on request. A font is either a system
 * family created by name, or a file or asset loaded through the shared Typefaces cache. A Typeface
 * passed to the first constructor is returned directly, but only for the normal style.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zalvotec.helpers.Str;

public class FontInfo {
	public String name;
	/**
	 * isUserFont is set only by the constructor that takes no AssetManager.
	 */
	protected boolean isDeviceFont = false,
			isUserFont = false;
	protected String filepath;
	protected Typeface typefaceNormal = null;

	protected AssetManager am;

	public FontInfo(AssetManager am, String name, Typeface typeface,
	                boolean isDeviceFont) {
		this.am = am;
		this.name = name;
		typefaceNormal = typeface;
		this.isDeviceFont = isDeviceFont;
	}

	// an empty filepath means a device font
	public FontInfo(AssetManager am, String name, String filepath) {
		this.am = am;
		this.name = name;
		this.filepath = filepath;
		isDeviceFont = Str.isEmpty(filepath);
	}

	public FontInfo(String name, String filepath) {
		this.name = name;
		this.filepath = filepath;
		isUserFont = true;
	}

	public String getName() {
		return name;
	}

	public boolean isDeviceFont() {
		return isDeviceFont;
	}

	public Typeface tryGetTypeface(Context context) {
		return tryGetTypeface(context, Typeface.NORMAL);
	}

	/**
	 * Returns the given Typeface for the normal style. Otherwise a device font is created from its
	 * family name in the requested style. Any other font is loaded from its path, which ignores
	 * the style. A RuntimeException from loading is printed and yields null.
	 */
	public Typeface tryGetTypeface(Context context, int style) {
		if(style == Typeface.NORMAL && typefaceNormal != null)
			return typefaceNormal;

		Typeface typeface = null;
		if(isDeviceFont) {
			typeface = Typeface.create(name, style);
		} else {
			try {
				typeface = Typefaces.get(context, am, filepath);
			} catch(RuntimeException e) {
				e.printStackTrace();
			}
		}
		return typeface;
	}
}
