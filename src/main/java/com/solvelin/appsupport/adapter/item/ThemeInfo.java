/*
 * Keeps a static catalogue of selectable app themes with preview colours. themesListInitialiser
 * must run first to fill the themes list. updateThemesInfo then copies that list into
 * index-aligned arrays of items, names and style names, and resolves four colours for each theme
 * from its style. Both write shared static fields, so the arrays reflect the list as it stood at
 * the last update.
 */
package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.os.Build;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/** @see com.solvelin.appsupport.helper.ATR */
public class ThemeInfo extends Item {
	public String resourceName;
	public int colorPrimary, colorPrimaryContainer, colorSurface, colorOnSurfaceVariant;
	
	public static boolean isDarkTheme;
	public static String defaultThemeResourceId;
	
	/**
	 * Each run replaces the list with a new one, built in display order, and returns null.
	 */
	public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
		@Override
		public String run(Context context) {
			themes = new ArrayList<>();
			
			// The Default entry is added only on API level S and newer, so on older devices every
			// later theme sits one index lower.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) themes.add(new ThemeInfo("App.Default", "Default"));
			
			themes.add(new ThemeInfo("App.Spring", "Spring"));
			themes.add(new ThemeInfo("App.Summer", "Summer"));
			themes.add(new ThemeInfo("App.Autumn", "Autumn"));
			themes.add(new ThemeInfo("App.Winter", "Winter"));
			themes.add(new ThemeInfo("App.Red", "Red"));
			themes.add(new ThemeInfo("Material.Red", "Red Max"));
			themes.add(new ThemeInfo("App.Pink", "Pink"));
			themes.add(new ThemeInfo("Material.Pink", "Pink Max"));
			themes.add(new ThemeInfo("App.Purple", "Purple"));
			themes.add(new ThemeInfo("Material.Purple", "Purple Max"));
			themes.add(new ThemeInfo("App.Blue", "Blue"));
			themes.add(new ThemeInfo("Material.Blue", "Blue Max"));
			themes.add(new ThemeInfo("App.Teal", "Teal"));
			themes.add(new ThemeInfo("Material.Teal", "Teal Max"));
			themes.add(new ThemeInfo("App.Green", "Green"));
			themes.add(new ThemeInfo("Material.Green", "Green Max"));
			themes.add(new ThemeInfo("App.Lime", "Lime"));
			themes.add(new ThemeInfo("Material.Lime", "Lime Max"));
			themes.add(new ThemeInfo("App.Yellow", "Yellow"));
			themes.add(new ThemeInfo("Material.Yellow", "Yellow Max"));
			themes.add(new ThemeInfo("App.Orange", "Orange"));
			themes.add(new ThemeInfo("Material.Orange", "Orange Max"));
			
			themes.add(new ThemeInfo("App.Gray", "Gray"));
			return null;
		}
	};
	
	public static ArrayList<ThemeInfo> themes;
	/**
	 * These three arrays are filled from themes, so one index names the same theme in all of them.
	 */
	public static ThemeInfo[] themesInfos;
	public static String[] themesNames, themesResourceIds;
	
	public ThemeInfo(String resourceName, String name) {
		this.resourceName = resourceName;
		this.name = name;
	}
	
	/**
	 * Builds the theme for themeResId and reads the colour attribute resAttr from it.
	 */
	private static int getThemeColor(Context context, int themeResId, int resAttr) {
		return ATR.getColor(context, AH.getTheme(context, themeResId), resAttr);
	}
	
	/**
	 * Requires themes to have been set by themesListInitialiser; otherwise size() throws on null.
	 */
	public static void updateThemesInfo(Context context) {
		int themesCount = themes.size();
		themesInfos = new ThemeInfo[themesCount];
		themesNames = new String[themesCount];
		themesResourceIds = new String[themesCount];
		for(int i = 0; i < themesCount; i++) {
			ThemeInfo item = themes.get(i);
			String resourceName = item.resourceName;
			themesInfos[i] = item;
			themesNames[i] = item.name;
			themesResourceIds[i] = resourceName;
			try {
				
				int themeResId = AH.getThemeResId(context, resourceName);
				item.colorPrimary = getThemeColor(context, themeResId, R.attr.colorPrimary);
				item.colorPrimaryContainer = getThemeColor(context, themeResId, R.attr.colorPrimaryContainer);
				item.colorSurface = getThemeColor(context, themeResId, R.attr.colorSurface);
				item.colorOnSurfaceVariant = getThemeColor(context, themeResId, R.attr.colorOnSurfaceVariant);
			} catch(Throwable e) {
				// Logs which theme failed and rethrows, so one missing style or attribute stops
				// the whole update and leaves later entries of the arrays unset.
				D.e("Color not found for theme=" + item.name);
				throw e;
			}
		}
	}
	
	/**
	 * Returns the display name, so a list that shows these objects directly shows the theme names.
	 */
	@Override public String toString() 									{ return name; }
}
