/*
 * Helpers for saving and storage. One copies a URL's content into a content-resolver URI, one
 * reports a failed save to analytics with a snapshot of storage locations and permissions, and one
 * runs a callback after read/write storage permissions are requested. Download errors are printed
 * and swallowed, so callers learn of a failure only by inspecting the target. After a grant, the
 * permission helper refreshes StorageHelper's cached directories before it reports success.
 */
package com.solvelin.TextureEditor.helpers;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.zalvotec.analytics.A;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class GeneralHelper {
	/**
	 * Blocking network and file I/O; both streams are closed by try-with-resources even when
	 * copying fails.
	 */
	public static void downloadFile(Context context, String sourceUrl, Uri uri) {
		try (java.io.InputStream iStream = (java.io.InputStream) new URL(sourceUrl).getContent();
				OutputStream os = context.getContentResolver().openOutputStream(uri)) {
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte[] data = new byte[8192];
			int r;
			while ((r = iStream.read(data)) != -1) os.write(data, 0, r);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * Wraps e in a non-fatal report with tmpFilePath and its writability, the external storage
	 * state, several system and app directories with their canWrite flags, StorageHelper's storage
	 * and cache dirs, and both storage permission results.
	 */
	public static void logSaveError(FileNotFoundException e, String tmpFilePath) {
		try {
			TEEditorActivity activity = TEApplication.getEditor();

			File envExtStDir = Environment.getExternalStorageDirectory();
			File envExtStPubDirPics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File envDataDir = Environment.getDataDirectory();
			// getExternalFilesDir and getExternalCacheDir can return null, hence the "?" fallbacks
			// in the message.
			File ctxExtFilesDir = activity.getExternalFilesDir(null);
			File ctxExtCacheDir = activity.getExternalCacheDir();

			A.sendNonFatalException(new Error("Error saving tmpFilePath="+ tmpFilePath
					+ ", new File(tmpFilePath).canWrite()=" + new File(tmpFilePath).canWrite()
					+ ", envExtStState=" + Environment.getExternalStorageState()
					+ ", envExtStDir=" + envExtStDir + " [" + envExtStDir.canWrite() + "]"
					+ ", envExtStPubDirPics=" + envExtStPubDirPics + " [" + envExtStPubDirPics.canWrite() + "]"
					+ ", envDataDir=" + envDataDir + " [" + envDataDir.canWrite() + "]"
					+ ", ctxExtFilesDir=" + ctxExtFilesDir + " [" + (ctxExtFilesDir != null ? ctxExtFilesDir.canWrite() : "?") + "]"
					+ ", ctxExtCacheDir=" + ctxExtCacheDir + " [" + (ctxExtCacheDir != null ? ctxExtCacheDir.canWrite() : "?") + "]"
					+ ", storageDir=" + (StorageHelper.storageDir != null ? StorageHelper.storageDir + " [" + StorageHelper.getDocumentFile(activity, StorageHelper.storageDir).canWrite() + "]" : "?")
					+ ", cacheDir=" + (StorageHelper.cacheDir != null ? StorageHelper.cacheDir + " [" + StorageHelper.getDocumentFile(activity, StorageHelper.cacheDir).canWrite() + "]" : "?")
					+ ", READ_EXTERNAL_STORAGE=" + ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
					+ ", WRITE_EXTERNAL_STORAGE=" + ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					, e));
		} catch (Throwable t2) {
			// If gathering the diagnostics throws, a minimal report with the path and that second
			// error is sent; e is not attached to it.
			A.sendNonFatalException(new Error("Error saving tmpFilePath="+ tmpFilePath, t2));
		}
	}
	
	public static void runWithReadWriteExternalPermissions(CompletionListener callback) {
		TEApplication.getActiveActivity().runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean b, int[] ints) {
				if (b) {
					// refresh the "storage" / "cache" dirs
					StorageHelper.invalidateDirs();
					callback.onComplete(true);
				} else {
					callback.onComplete(false);
				}
			}
		});
	}
}
