/*
 * Static helpers for image search providers: a factory that builds a search object from a profile
 * name, a device identifier computed once and then reused, and a map from download URLs to local
 * file paths shared by the whole process. The factory accepts only the media-query profile and
 * throws for any other name. The download cache stores only paths, so each lookup checks the file
 * on disk again before returning it.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.app.Activity;

import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.utils.DeviceUuidFactory;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PagedImageSearchHelper {

	protected static Map<URL, String> downloadsCacheFilepaths = new HashMap<URL, String>();

	protected static String deviceUuid;
	public static String _getDeviceUuid(Activity activity) {
		// The identifier is cached after the first call, so later calls get the same value
		// whichever activity they pass.
		if (deviceUuid == null)
			deviceUuid = "user-" + DeviceUuidFactory.getDeviceUuid(activity).toString();
		return deviceUuid;
	}

	// activity needed for the context
	public static AbstractPagedImageSearch create(Activity activity, String profile, String query) {
		AbstractPagedImageSearch ret = null;
		if (MediaQueryPagedImageSearch.NAME.equals(profile))
			ret = new MediaQueryPagedImageSearch(activity, query);
		else
			throw new RuntimeException("Search provider could not be found: " + profile);
		return ret;
	}
	public static AbstractPagedImageSearch create(Activity activity, String profile, Map<String, String> params) {
		AbstractPagedImageSearch ret = null;
		if (MediaQueryPagedImageSearch.NAME.equals(profile))
			ret = new MediaQueryPagedImageSearch(activity, params);
		else
			throw new RuntimeException("Search provider could not be found: " + profile);
		return ret;
	}

	public static File getCachedDownload(URL url) {
		File ret = null;
		String lastPath = downloadsCacheFilepaths.get(url);
		if (lastPath != null) {
			File cachedFile = new File(lastPath);
			// A path whose file was deleted or left empty counts as a miss and returns null, but
			// its entry stays in the map.
			if (cachedFile.exists() && cachedFile.length() > 0)
				ret = cachedFile;
		}
		return ret;
	}

	public static void putCachedDownload(URL url, File file) {
		downloadsCacheFilepaths.put(url, file.getAbsolutePath());
	}
}
