/*
 * Holds one font choice and hands out Typeface objects for it. The font is either a device font
 * created by family name or a font file loaded through Typefaces from the asset manager. A cached
 * normal typeface, when one was given, is returned for the NORMAL style.
 */
package com.zalvotec.BitmapEditor;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zalvotec.BitmapEditor.utils.Typefaces;
import com.zalvotec.helpers.Str;

public class FontInfo {
	/**
	 * Bold and italic match Typeface style bits; underline and strikethrough use bits 8 and 4,
	 * which Typeface styles do not use.
	 */
	public static final int BOLD = 1; // from android.graphics.Typeface
	public static final int ITALIC = 2; // from android.graphics.Typeface
	public static final int UNDERLINE = 8;
	public static final int STRIKETHRU = 4;

	public String name = "";
	public String filePath = "";
	public boolean deviceFont = false;
	public Typeface typefaceNormal = null;
	AssetManager am;

	FontInfo(AssetManager am, String name, String filePath) {
		this.am = am;
		this.name = name;
		this.filePath = filePath;
		// An empty path marks a device font, which is later looked up by name.
		this.deviceFont = Str.isEmpty(filePath);
	}
	FontInfo(AssetManager am, String name, Typeface typeface, boolean deviceFont) {
		this.am = am;
		this.name = name;
		this.typefaceNormal = typeface;
		this.deviceFont = deviceFont;
	}

	/**
	 *
	 * @return typeface - normal (style = 0), or null if file cannot be loaded.
	 */
	public Typeface tryGetTypeface() {
		return tryGetTypeface(Typeface.NORMAL);
	}
	/**
	 * File fonts ignore style and return the file's typeface, with a load failure logged and null
	 * returned; device fonts go to Typeface.create with name and style.
	 */
	public Typeface tryGetTypeface(int style) {
		Typeface ret = null;
		if (style == Typeface.NORMAL && typefaceNormal != null)
			ret = typefaceNormal;
		else {
			if (deviceFont == false)
				try {
					ret = Typefaces.get(am, filePath);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			else
				ret = Typeface.create(name, style);
		}
		return ret;
	}

}
