// Stand-in for the device's wallpaper service on SDK 35: Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class and breaks WallpaperManager there.
package com.zalvotec.ImageSearchActivity.media;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the wallpaper bitmaps set for the home and the lock screen; the wallpaper has no desired
 * size of its own. {@link #getBitmap} reads what was set.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager35 {

	private static Bitmap homeScreen, lockScreen;
	private static int lastId;

	@Implementation
	protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
		if ((which & WallpaperManager.FLAG_SYSTEM) != 0)
			homeScreen = fullImage;
		if ((which & WallpaperManager.FLAG_LOCK) != 0)
			lockScreen = fullImage;
		return ++lastId;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return 0;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return 0;
	}

	/** the bitmap set for WallpaperManager.FLAG_SYSTEM or FLAG_LOCK, or null */
	public static Bitmap getBitmap(int which) {
		return which == WallpaperManager.FLAG_LOCK ? lockScreen : homeScreen;
	}

	/** No wallpaper set: each run's device starts so (ShadowDeviceApplication) */
	public static void reset() {
		homeScreen = lockScreen = null;
	}
}
