// Stand-in for the device around the app: its media provider (DeviceMediaStore), its external-storage documents provider (DeviceStorageDocuments), no wallpaper set and its ANDROID_ID, in place when the manifest's application starts.
package com.zalvotec.ImageSearchActivity.media;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * On a device the media and documents providers run before any app starts. Here they are registered in
 * Application.onCreate, which the app's own onCreate calls first (super.onCreate()), so every
 * Robolectric run (robolectric.properties "shadows=") starts the manifest's application with them.
 * Each run gets a new, empty store and no wallpaper.
 */
@Implements(Application.class)
public class ShadowDeviceApplication extends ShadowApplication {

	@RealObject private Application application;

	@Implementation
	protected void onCreate() {
		DeviceMediaStore.install();
		DeviceStorageDocuments.install();
		ShadowWallpaperManager35.reset();
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0fde7ce0a11d"); // a device always has an ANDROID_ID (base)
	}
}
