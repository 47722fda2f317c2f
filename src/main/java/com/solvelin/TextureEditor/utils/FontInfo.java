/*
 * Describes a font that is either a bundled asset file or a device font, and builds its Typeface
 * on request. A supplied normal typeface is returned as is; otherwise asset fonts load through
 * Typefaces.get and device fonts are created by name.
 */
package com.solvelin.TextureEditor.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.components.helper.Typefaces;
import com.zalvotec.helpers.Str;

public class FontInfo {
	
	protected AssetManager am;
	protected String name;
	protected String filepath;
	protected boolean isDeviceFont = false;
	protected Typeface typefaceNormal = null;
	
	public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull Typeface typefaceNormal, boolean isDeviceFont) {
		this.am = am;
		
		this.name = name;
		this.typefaceNormal = typefaceNormal;
		this.isDeviceFont = isDeviceFont;
	}
	
	public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull String filepath) {
		this.am = am;
		
		this.name = name;
		this.filepath = filepath;
		// An empty path marks a device font, so tryGetTypeface creates it from the name instead of
		// loading a file.
		isDeviceFont = Str.isEmpty(filepath);
	}
	
	@Nullable
	public Typeface tryGetTypeface() {
		return tryGetTypeface(Typeface.NORMAL);
	}
	
	@Nullable
	public Typeface tryGetTypeface(int style) {
		// return pre-created
		if (style == Typeface.NORMAL && typefaceNormal != null)
			return typefaceNormal;
		Typeface t = null;
		if (!isDeviceFont) {
			try {
				// The style is not passed here, so asset fonts return the same typeface for every
				// style.
				t = Typefaces.get(am, filepath);
			} catch (RuntimeException e) {
				// A failed load is only printed, leaving the result null.
				e.printStackTrace();
			}
		} else
			t = Typeface.create(name, style);
		return t;
	}
	
	@NonNull
	public String getName() {
		return name;
	}
	
	public boolean isDeviceFont() {
		return isDeviceFont;
	}
	
}
