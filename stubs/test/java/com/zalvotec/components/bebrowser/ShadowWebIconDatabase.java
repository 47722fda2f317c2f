// Robolectric-side stand-in for the WebView provider's favicon database (WebIconDatabase.getInstance), which Robolectric has no provider for.
package com.zalvotec.components.bebrowser;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * getInstance answers one database object per test, which remembers the directory it was opened
 * on. Favicons themselves arrive through WebChromeClient.onReceivedIcon, so it hands out none.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase
{
	private static IconDatabase instance;

	@Implementation
	protected static WebIconDatabase getInstance()
	{
		if (instance == null)
			instance = new IconDatabase();
		return instance;
	}

	@Resetter
	public static void reset()
	{
		instance = null;
	}

	public static class IconDatabase extends WebIconDatabase
	{
		public String openedPath;

		@Override
		public void open(String path)
		{
			openedPath = path;
		}

		@Override
		public void close()
		{
			openedPath = null;
		}

		@Override
		public void removeAllIcons()
		{
		}

		@Override
		public void requestIconForPageUrl(String url, IconListener listener)
		{
		}

		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener)
		{
		}

		@Override
		public void retainIconForPageUrl(String url)
		{
		}

		@Override
		public void releaseIconForPageUrl(String url)
		{
		}
	}
}
