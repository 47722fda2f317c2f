/*
 * Picks writable directories for downloads and cache and keeps them in the static fields
 * DOWNLOADS_PATH and CACHE_PATH. initStorageDirectory builds the candidate roots and calls
 * _chooseDir once per directory. _chooseDir tries a settings value, then three roots in order, and
 * returns the first path that _createDir can make and write to. clearCache does nothing until
 * CACHE_PATH has been set this way.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.content.Context;
import android.os.Environment;

import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;

public class StorageHelper {
	public static String DOWNLOADS_PATH;
	public static String CACHE_PATH;
	public static final String EXTERNAL_DIR_TYPE = Environment.DIRECTORY_PICTURES;
	
	
	/***@return null or {@link File#getAbsolutePath()}*/
	protected static String _abspath(File file) {
		return file != null ? file.getAbsolutePath() : null;
	}
	
	/**
	 * A relative settings value is resolved under path1, while each root gets dirname and
	 * pathSuffix appended; with path1 "/a", dirname "d" and an empty suffix, the first root
	 * candidate is "/a/d". Failures under path1 are not reported to analytics. If every candidate
	 * fails, the last one tried is still returned; path stays null only when no candidate was
	 * tried.
	 */
	protected static String _chooseDir(final String settingsValue, final String path1,
			final String path2, final String path3, String dirname, String pathSuffix) {
		
		Function1<Boolean, String> tryCreateAndPostFailAnalytics = new Function1<Boolean, String>() {
			@Override
			public Boolean run(String path) {
				if (_createDir(path))
					return true;
				if (path1 == null || !path.startsWith(path1))
					A.sendNonFatalException("Failed path creation, info=" + D.getStandardInfo()
							+ ", path=" + path + ", settingsValue=" + settingsValue + ", path1=" + path1
							+ ", path2=" + path2 + ", path3=" + path3 + ", dirname=" + dirname + ", pathSuffix="
							+ pathSuffix);
				return false;
			}
		};
		
		
		String path = null;
		// try settings value first
		if (!Str.isEmpty(settingsValue)) {
			path = settingsValue;
			if (!new File(path).isAbsolute())
				path = path1 + "/" + path + pathSuffix;
			if (tryCreateAndPostFailAnalytics.run(path)) {
				return path;
			}
		}
		
		// try path1 next
		if (!Str.isEmpty(path1)) {
			path = path1 + "/" + dirname + pathSuffix;
			if (tryCreateAndPostFailAnalytics.run(path)) {
				return path;
			}
		}
		
		// try path2 next
		if (!Str.isEmpty(path2)) {
			path = path2 + "/" + dirname + pathSuffix;
			if (tryCreateAndPostFailAnalytics.run(path)) {
				return path;
			}
		}
		
		// try path3 next
		if (!Str.isEmpty(path3)) {
			path = path3 + "/" + dirname + pathSuffix;
			if (tryCreateAndPostFailAnalytics.run(path)) {
				return path;
			}
		}
		
		if (Str.isEmpty(path))
			A.sendNonFatalException("Not found: path=" + path);
		return path;
	}
	
	/**
	 * Accepts an existing directory or one mkdirs can create, parents included, and then also
	 * requires it to be writable.
	 */
	protected static boolean _createDir(String path) {
		if (Str.isEmpty(path)) {
			A.sendNonFatalException("Invalid path=" + path);
			return false;
		}
		File directory = new File(path);
		return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
	}
	
	
	
	/**
	 * Deletes only the direct entries of the cache directory; delete results are ignored, so
	 * non-empty subdirectories remain.
	 */
	public static void clearCache() {
		if (CACHE_PATH == null || CACHE_PATH.length() == 0)
			return;
		File cacheDir = new File(CACHE_PATH);
		if (cacheDir.isDirectory() == false)
			return;
		for (File file : cacheDir.listFiles()) {
			file.delete();
		}
	}
	
	public static void initStorageDirectory(Context context, String settingDownloadsDirName, String settingCacheDirName) {
		
		
		String downloadsDirName = context.getResources().getString(com.zalvotec.ImageSearchActivity.R.string.storage_dirname) + "/"
				+ context.getResources().getString(com.zalvotec.ImageSearchActivity.R.string.downloads_dirname);
		String cacheDirName = context.getResources().getString(com.zalvotec.ImageSearchActivity.R.string.cache_dirname);
		
		// A missing internal directory becomes an empty string, which _chooseDir skips.
		String path1 = context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() : "";
		String path2 = context.getCacheDir() != null ? context.getCacheDir().getAbsolutePath() : "";
		
		
		String scopedExternal1 = _abspath(context.getExternalFilesDir(EXTERNAL_DIR_TYPE));
		String scopedExternal2 = _abspath(context.getExternalCacheDir());
		
		// Downloads prefer the shared public pictures directory, then the app's external pictures
		// directory, then internal files. The cache prefers external cache, then internal cache,
		// then internal files.
		DOWNLOADS_PATH = _chooseDir(settingDownloadsDirName,
				_abspath(Environment.getExternalStoragePublicDirectory(EXTERNAL_DIR_TYPE)),
				scopedExternal1, path1, downloadsDirName, "");
		CACHE_PATH = _chooseDir(settingCacheDirName,
				scopedExternal2, path2, path1, cacheDirName, "");
		
		
	}
	
	
}
