// Robolectric-side stand-in for the WebView APK's algorithmic darkening behind androidx.webkit's WebSettingsCompat (Robolectric's WebView has no WebView APK).
package com.zalvotec.components.bebrowser;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * On a device with Android 13 or later the WebView APK keeps the flag in the page settings. Here the
 * flag is kept per settings object. Needs androidx.webkit among Robolectric's instrumented packages.
 */
@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat
{
	private static final Map<WebSettings, Boolean> darkeningAllowed = Collections.synchronizedMap(new WeakHashMap<>());

	@Implementation
	protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow)
	{
		darkeningAllowed.put(settings, allow);
	}
}
