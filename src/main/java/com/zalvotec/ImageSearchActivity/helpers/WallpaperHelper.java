/*
 * Works out the pixel size a wallpaper should have on this device and, when the quality setting is
 * on, installs a results filter on a new search. getWallpaperIdealSize combines the raw display
 * size with the wallpaper manager's desired size. applySearchProviderFilter keeps only results at
 * least 80% of its minimum width and height.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DisplayHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;

import java.util.Locale;

public class WallpaperHelper {
	
	private static final float	QUALITY_RESOLUTION_RATIO	= 0.8f;
	
	public static void applySearchProviderFilter(Context context, AbstractPagedImageSearch search) {
		WallpaperSizeInfo info = getWallpaperIdealSize(context);
		final int idealWidthMin = info.idealWidthMin;
		final int idealHeightMin = info.idealHeight;
		// Example: a 1080x2400 display with no desired size from the wallpaper manager gives 1080
		// and 2400, so results must be at least 864x1920. The height limit uses idealHeight, which
		// may be the manager's desired height rather than the screen's.
		final int wantedWidth = Math.round(idealWidthMin * QUALITY_RESOLUTION_RATIO);
		final int wantedHeight = Math.round(idealHeightMin * QUALITY_RESOLUTION_RATIO);
		
		Function1<Boolean, AbstractPagedImageSearch.Result> filter = new Function1<Boolean, AbstractPagedImageSearch.Result>() {
			@Override
			public Boolean run(AbstractPagedImageSearch.Result result) {
				return result.getWidth() >= wantedWidth && result.getHeight() >= wantedHeight;
			}
		};
		search.setResultsFilter(filter);
	}
	
	public static AbstractPagedImageSearch create(Activity activity, String s, String searchProviderClass) {
		AbstractPagedImageSearch search = PagedImageSearchHelper.create(activity, s, searchProviderClass);
		SharedPreferences sett = AH.getSettings(activity);
		// The filter is on unless the setting is stored as false.
		boolean filterLowResImages = sett.getBoolean("sett_require_quality", true);
		if (filterLowResImages) {
			applySearchProviderFilter(activity, search);
		}
		return search;
	}
	
	/***all sizes are in pixels*/
	public static class WallpaperSizeInfo {
		public int	idealWidthMin, idealWidthMax, idealHeight;
		
		@Override
		public String toString() {
			return String.format(Locale.US, "{WallpaperSizeInfo (%d-%d)x%d}",
					idealWidthMin, idealWidthMax, idealHeight);
		}
	}
	
	
	/**@return size that will contain screen size without scaling and also not bigger than it necessary */
	public static WallpaperSizeInfo getWallpaperIdealSize(Context context) {
		WallpaperSizeInfo ret = new WallpaperSizeInfo();
		
		Size deviceDisplaySize = DisplayHelper.getRawDisplaySize(context);
		// Taking min and max makes the size portrait-shaped whatever the current rotation.
		int screenSizeWidth = Math.min(deviceDisplaySize.width, deviceDisplaySize.height);
		int screenSizeHeight = Math.max(deviceDisplaySize.width, deviceDisplaySize.height);
		
		WallpaperManager wm = WallpaperManager.getInstance(context);
		int desiredWidth = wm.getDesiredMinimumWidth();
		int desiredHeight = wm.getDesiredMinimumHeight();
		
		ret.idealWidthMin = screenSizeWidth;
		// Without a desired width from the wallpaper manager, the maximum is twice the short side
		// or the long side, whichever is larger; for 1080x2400 that is max(2160, 2400) = 2400.
		ret.idealWidthMax = desiredWidth > 0 ? desiredWidth : Math.max(screenSizeWidth * 2, screenSizeHeight);
		ret.idealHeight = desiredHeight > 0 ? desiredHeight : screenSizeHeight;
		
		return ret;
	}
}
