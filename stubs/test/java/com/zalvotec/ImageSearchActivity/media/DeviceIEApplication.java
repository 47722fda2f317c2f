// Stand-in for the device around the app: the manifest's IEApplication, started with the device's media provider (DeviceMediaStore) in place.
package com.zalvotec.ImageSearchActivity.media;

import com.solvelin.ImageEditor.activities.app.IEApplication;

/**
 * The application class of every Robolectric run (robolectric.properties "application="): on a
 * device the media provider runs before any app starts, so it is registered before
 * IEApplication.onCreate. Each run gets a new, empty store.
 */
public class DeviceIEApplication extends IEApplication {

	@Override
	public void onCreate() {
		DeviceMediaStore.install();
		android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5eed0fde7ce0a11d"); // a device always has an ANDROID_ID (base)
		super.onCreate();
	}
}
