/*
 * Resolves three storage locations (app storage, cache and shared storage) as Uris, caches them in
 * public static fields, and wraps them as writable DocumentFiles. It also has stream, path and
 * extension helpers. The Uri getters fill the fields lazily: when the requested field is null,
 * _assignStorageAndCacheDirs clears all three and rebuilds them from the custom save path setting,
 * two string resources and candidate dirs supplied by EH. _chooseDir tries the custom setting
 * first, then the first candidate in which the subdirectory can be made writable.
 * resetStorageAndCacheDirs makes the next getter call rebuild everything.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class StorageHelper
{
	/**
	 * Returns null for a null uri or a MediaStore collection uri, which is no document tree;
	 * otherwise it throws an Error when no DocumentFile results or the target cannot be written. A
	 * "file" scheme goes through a plain File, and any other uri is read as a tree uri.
	 */
	public static DocumentFile getDocumentFile(Context context, Uri uri)
	{
		// MediaStore collection uris are not document trees, so getStorageDocumentFile returns
		// null when storageDir was set to one of them.
		if (uri == null || MediaStore.AUTHORITY.equals(uri.getAuthority()))
			return null;

		DocumentFile dirDocumentFile;
		if (isFileUri(uri))
			dirDocumentFile = DocumentFile.fromFile(new File(uri.getPath()));
		else
			dirDocumentFile = DocumentFile.fromTreeUri(context, uri);

		D.w("dirDocumentFile=" + dirDocumentFile);

		// Error is thrown rather than an Exception, so ordinary catch (Exception) blocks in
		// callers do not swallow it.
		if (dirDocumentFile == null)
			throw new Error("Invalid dirDocumentFile=" + dirDocumentFile + " for uri=" + uri);
		if (!dirDocumentFile.canWrite())
			throw new Error("Can not write to dirDocumentFile=" + dirDocumentFile + " for uri=" + uri);

		return dirDocumentFile;
	}

	/**
	 * mode goes straight to ContentResolver.openFileDescriptor, for example "r" or "rw"; a uri
	 * that cannot be opened throws FileNotFoundException.
	 */
	public static FileDescriptor getFileDescriptor(Context context, Uri uri, String mode) throws FileNotFoundException
	{
		ParcelFileDescriptor fileDescriptor =
				context.getContentResolver().openFileDescriptor(uri, mode);
		return fileDescriptor.getFileDescriptor();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static DocumentFile getCacheDocumentFile(Context context)
	{
		return getDocumentFile(context, getCacheUri(context));
	}

	public static Uri getCacheUri(Context context)
	{
		// A null field triggers _assignStorageAndCacheDirs, which rebuilds all three fields, not
		// just this one.
		if (cacheDir == null)
			_assignStorageAndCacheDirs(context);
		return cacheDir;
	}

	public static DocumentFile getStorageDocumentFile(Context context)
	{
		return getDocumentFile(context, getStorageUri(context));
	}

	public static Uri getStorageUri(Context context)
	{
		if (storageDir == null)
			_assignStorageAndCacheDirs(context);
		return storageDir;
	}

	public static DocumentFile getSharedStorageDocumentFile(Context context)
	{
		return getDocumentFile(context, getSharedStorageUri(context));
	}

	public static Uri getSharedStorageUri(Context context)
	{
		// sharedStorageDir can stay null after assignment because its search does not require a
		// result; while it is null, each call here rebuilds all three fields.
		if (sharedStorageDir == null)
			_assignStorageAndCacheDirs(context);
		return sharedStorageDir;
	}

	private static void _assignStorageAndCacheDirs(Context context)
	{
		// Clearing first means the sharedStorageDir null check below always computes a fresh
		// value, and no uri from an earlier setting survives.
		resetStorageAndCacheDirs();

		String customSaveDirPath = SaveLocationHelper.getCustomSaveDirPath(context);
		String external_parent_dirname = context.getResources().getString(R.string.storage_external_parent_dirname);
		if (external_parent_dirname == null || external_parent_dirname.length() == 0)
			throw new Error("storage_external_parent_dirname not set in sett.xml");
		String storage_dirname = context.getResources().getString(R.string.storage_dirname);
		if (storage_dirname == null || storage_dirname.length() == 0)
			throw new Error("storage_dirname not set in sett.xml");

		// This applies only without a custom path. PICTURES or DCIM map to the images collection,
		// MOVIES to video and MUSIC to audio; any other folder name leaves storageDir null so that
		// _chooseDir picks a file path.
		if (Str.isEmpty(customSaveDirPath)) {
			if (external_parent_dirname.equals(Environment.DIRECTORY_PICTURES)) {
				storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			if (external_parent_dirname.equals(Environment.DIRECTORY_DCIM)) {
				storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			if (external_parent_dirname.equals(Environment.DIRECTORY_MOVIES)) {
				storageDir = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			if (external_parent_dirname.equals(Environment.DIRECTORY_MUSIC)) {
				storageDir = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
		}
		if (storageDir == null)
			storageDir = _chooseDir(
					context,
					customSaveDirPath,
					storage_dirname,
					true,
					EH.getPossibleStorageDirs(context, external_parent_dirname));

		// Cache uses no setting and an empty dirname; new File(base, "") resolves to base itself,
		// so the first writable cache candidate is used directly.
		cacheDir = _chooseDir(
				context,
				null,
				"",
				true,
				EH.getPossibleCacheDirs(context));

		// writable is false here, so when no candidate works the result is null instead of an
		// exception.
		if (sharedStorageDir == null)
			sharedStorageDir = _chooseDir(
					context,
					customSaveDirPath,
					storage_dirname,
					false,
					EH.getPossibleSharedStorageDirs(context, external_parent_dirname));
	}

	/**
	 * Shared process-wide; in this class they are written only by _assignStorageAndCacheDirs and
	 * resetStorageAndCacheDirs.
	 */
	public static Uri storageDir;
	public static Uri cacheDir;
	public static Uri sharedStorageDir;

	/**
	 * Uses the custom settings location if valid, else the first dirs entry in which dirname can be made writable;
	 * throws if nothing is found and writable is set.
	 */
	private static Uri _chooseDir(
			Context context,
			String settingsValue,
			String dirname,
			boolean writable, File... dirs)
	{
		// These are copied into finals so the anonymous Function1 below can capture them.
		final String _settingsValue = settingsValue; // nullable
		final String _dirname = dirname;
		final File[] _dirs = dirs;

		Function1<Boolean, File> tryCreateDir = new Function1<Boolean, File>()
		{
			@Override
			public Boolean run(File path)
			{
				// Returns true once EH has made path a writable directory; otherwise it may report
				// the failure and returns false.
				if (EH.tryMakeWritableDir(path))
					return true;

				// failures below the first candidate dir are not reported
				if (path == null || _dirs[0] == null || !path.getAbsolutePath().startsWith(_dirs[0].getAbsolutePath()))
					A.sendNonFatalException(
							"StorageHelper._chooseDir().tryCreateDir() failed path creation"
									+ D.getStandardInfo()
									+ ", path=" + path
									+ ", path.canWrite=" + path.exists()
									+ ", path.canWrite=" + path.canWrite()
									+ ", settingsValue=" + _settingsValue
									+ ", dirname=" + _dirname
									+ ", dirs=[" + Str.join(", ", _dirs) + "]");

				return false;
			}
		};

		///////////////

		if (!Str.isEmpty(_settingsValue)) {
			try {

				// Below Lollipop, the setting is turned into a file path by AH.getPath and must be
				// made writable. From Lollipop on, it is read as a tree uri and returned as soon
				// as a DocumentFile exists, without a write check; getDocumentFile checks
				// writability later.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					String path = AH.getPath(context, Uri.parse(_settingsValue));
					File result = new File(path);
					if (tryCreateDir.run(result))
						return DocumentFile.fromFile(result).getUri();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					DocumentFile dirDocumentFile = DocumentFile.fromTreeUri(context, Uri.parse(_settingsValue));
					if (dirDocumentFile != null) {
						Uri uri = dirDocumentFile.getUri();
						return uri;
					}
					// After this message, execution falls through to the candidate search below.
					AH.msg(context, "Error using the saved location: " + _settingsValue);
				}

			} catch (Throwable t) {
				// Any throwable, such as a path that cannot be resolved, removes the saved
				// sett_save_path preference, tells the user, reports the error and continues with
				// the candidates.
				AH.getSettings(context).edit().remove("sett_save_path").apply();
				AH.msg(context, context.getString(R.string.t_Save_location_was_reset));
				D.e("Invalid custom settingsValue="+_settingsValue);
				A.sendNonFatalException(t);
				t.printStackTrace();
			}
		}

		///////////////

		for (File baseDir : _dirs) {
			// Null candidates are skipped silently; a base that cannot be made writable is logged
			// and skipped.
			if (baseDir == null) {

			} else if (EH.tryMakeWritableDir(baseDir)) {
				// For example, base "/sdcard/Pictures" with dirname "App" gives
				// "/sdcard/Pictures/App", which must itself become writable.
				File result = new File(baseDir.getAbsolutePath(), _dirname);
				if (tryCreateDir.run(result)) {
					// Both branches return the same file-scheme uri, so all API levels get a
					// "file" uri from the candidate search.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						return DocumentFile.fromFile(result).getUri();
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						return DocumentFile.fromFile(result).getUri();
				}
			} else
				D.i("could not create: " + baseDir);
		}

		///////////////

		if (writable) {
			// Reached only when neither the setting nor any candidate produced a directory.
			A.sendNonFatalException("TESettings._assignStorageAndCacheDirs() no path found");
			throw new RuntimeException("Writable path could not be found");
		}
		return null;
	}

	public static InputStream getInputStream(Context context, DocumentFile documentFile) throws IOException
	{
		return IS.getInputStream(context, documentFile.getUri());
	}

	public static OutputStream getOutputStream(Context context, DocumentFile documentFile) throws IOException
	{
		return IS.getOutputStream(context, documentFile.getUri());
	}

	public static String getExtension(String filename)
	{
		// "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", "name." gives "" and "README" gives
		// null.
		int dotIndex = filename.lastIndexOf(".");
		String extension = dotIndex != -1 ? filename.substring(dotIndex + 1).toLowerCase(Locale.US) : null;
		return extension;
	}

	/**
	 * eg: "a/b/c"
	 */
	public static DocumentFile getRelativeDocumentFile(DocumentFile dir, String path)
	{
		// An empty path returns null rather than dir itself.
		if (path == null || path.length() == 0)
			return null;

		DocumentFile result = dir;

		// "/a/./b/" splits into "", "a", ".", "b" (split drops trailing empties); empty and "."
		// segments are skipped, so only a then b are looked up. ".." has no special meaning and is
		// searched for as a child name.
		String[] pathSplit = path.split("/");
		for (int i = 0; i < pathSplit.length; ++i) {
			String dirname = pathSplit[i];
			if (dirname.length() == 0 || ".".equals(dirname)) {

			} else {
				result = result.findFile(dirname);
				if (result == null)
					return null;
			}
		}
		return result;
	}

	public static boolean isFileUri(Uri uri)
	{
		return uri != null && "file".equals(uri.getScheme());
	}
	public static boolean isContentUri(Uri uri)
	{
		return uri != null && "content".equals(uri.getScheme());
	}

	@Deprecated
	public static void invalidateDirs()
	{
		resetStorageAndCacheDirs();
	}

	/**
	 * After this, the next call to any Uri getter rebuilds all three locations.
	 */
	public static void resetStorageAndCacheDirs() { sharedStorageDir = null; storageDir = null; cacheDir = null;}
}
