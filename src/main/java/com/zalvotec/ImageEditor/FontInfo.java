/*
 * Describes a font that is either bundled under assets "fonts/" or a device family when filePath
 * is empty. getTypeface loads it on each call and stores the result in typeface.
 */
package com.zalvotec.ImageEditor;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontInfo {
	public String name = "";
	public String filePath = "";
	public boolean deviceFont = false;
	public Typeface typeface = null;
	
	FontInfo(AssetManager am, String name, String filePath) {
		this.am = am;
		this.name = name;
		this.filePath = filePath;
		this.deviceFont = filePath.length() == 0;
	}

	AssetManager am;
	public Typeface getTypeface(int style) {
		// Asset fonts ignore style. A load failure is printed and returns null; device fonts use
		// name and style.
		if (!deviceFont)
			try {
				typeface = Typeface.createFromAsset(am, "fonts/" + filePath);
			} catch (RuntimeException e) {
				e.printStackTrace();
				typeface = null;
			}
		else
			typeface = Typeface.create(name, style);
		return typeface;
	}
}
