/*
 * Lists candidate directories for storage and cache and picks the first one that can be used for
 * writing. Callers pass one of the getPossible* arrays to findFirstWritableDirectory, which tries
 * them in array order and creates each one if needed, so earlier entries take priority.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class EH {

	/**
	 * These copy the platform's standard public folder names and can be passed as folderName.
	 */
	public static String DIRECTORY_MUSIC = Environment.DIRECTORY_MUSIC;
	public static String DIRECTORY_PODCASTS = Environment.DIRECTORY_PODCASTS;
	public static String DIRECTORY_RINGTONES = Environment.DIRECTORY_RINGTONES;
	public static String DIRECTORY_ALARMS = Environment.DIRECTORY_ALARMS;
	public static String DIRECTORY_NOTIFICATIONS = Environment.DIRECTORY_NOTIFICATIONS;
	public static String DIRECTORY_PICTURES = Environment.DIRECTORY_PICTURES;
	public static String DIRECTORY_MOVIES = Environment.DIRECTORY_MOVIES;
	public static String DIRECTORY_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;
	public static String DIRECTORY_DCIM = Environment.DIRECTORY_DCIM;
	public static String DIRECTORY_DOCUMENTS = Environment.DIRECTORY_DOCUMENTS;

	public static File[] getPossibleCacheDirs(Context ctx) {
		// External cache comes first. getExternalCacheDir can return null when external storage is
		// unavailable, and tryMakeWritableDir skips null entries.
		return new File[]{ctx.getExternalCacheDir(), ctx.getCacheDir(), ctx.getFilesDir() };
	}

	/** @return the first given directory (with folder appended) that is or can be made writable */
	public static File findFirstWritableDirectory(String folder, File... files) {
		// Null entries stay null and fail the check, and a null folder leaves each directory as it
		// is. For example, folder "logs" with the cache directory gives "<cache>/logs".
		for(File file : files) {
			// Append folder to file
			if(folder != null && file != null)
				file = new File(file.getAbsolutePath(), folder);
			if(tryMakeWritableDir(file))
				return file;
		}
		// The exception is thrown only after every candidate fails.
		throw new RuntimeException("Writable path could not be found");
	}

	public static File[] getPossibleStorageDirs(Context ctx, String folderName) {
		return new File[]{
				// Public space
				Environment.getExternalStoragePublicDirectory(folderName),
				new File(Environment.getExternalStorageDirectory(), folderName),
				// Private space
				ctx.getExternalFilesDir(folderName),
				ctx.getFilesDir(),
		};
	}

	public static File[] getPossibleSharedStorageDirs(Context ctx, String folderName) {
		return new File[]{
				Environment.getExternalStoragePublicDirectory(folderName),
				new File(Environment.getExternalStorageDirectory(), folderName),
		};
	}

	/** Has internal write access to path OR does path create OK */
	public static boolean tryMakeWritableDir(File dir) {
		// mkdirs also creates missing parents, and canWrite is checked even for a directory that
		// already exists.
		return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}
}
