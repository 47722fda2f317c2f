/*
 * Launches the camera and the document picker for images and creates temporary files in the app's
 * cache directory. For capture, showImageCaptureActivity deletes a leftover camera file, creates a
 * fresh one through createTemporaryFilePath, converts a file: URI via AH.getIntentFileUri, and
 * hands the URI to the camera with read and write grants. The caller's StaticRequestCallback
 * receives the result. For picking, showImageGallery opens ACTION_OPEN_DOCUMENT through a chooser,
 * and a serializable callback forwards only results that carry a data URI. When no app can handle
 * an intent, the user is shown a message instead.
 */
package com.solvelin.TextureEditor.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.SerializableRunnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.D;

import java.io.File;

public class DrawerHelper {
	/**
	 * MIME filters that callers can pass to showImageGallery.
	 */
	public static String MIMETYPE_IMAGES = "image/*";
	public static String MIMETYPE_ALL = "*/*";

	
	/**
	 * Base names and extensions for the temporary files; the camera name is also used to find and
	 * delete the previous capture.
	 */
	public static final String STORAGE_VM_DOWNLOAD_FILENAME = "download";
	public static final String STORAGE_VM_DOWNLOAD_EXT = "jpg";
	private static final String STORAGE_VM_CAMERA_FILENAME = "camera";
	private static final String STORAGE_VM_CAMERA_EXT = "jpg";
	
	
	
	/**
	 * Creates fn in the cache DocumentFile with the MIME type looked up from ext; ext is used only
	 * for that lookup and the error text, so any extension on the final name comes from the MIME
	 * type and the provider.
	 */
	public static Uri createTemporaryFilePath(String fn, String ext) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		DocumentFile storageDir = StorageHelper.getCacheDocumentFile(TEApplication.getActiveActivity());
		DocumentFile fileUri = storageDir.createFile(mimeType, fn);
		// Fails with an Error instead of returning null, so callers always get a usable URI.
		if (fileUri == null)
			throw new Error("Could not create " + fn + "." + ext + " in " + StorageHelper.getCacheUri(TEApplication.getActiveActivity()));
		return fileUri.getUri();
	}
	
	public static Uri getCameraFilePath() {
		return createTemporaryFilePath(STORAGE_VM_CAMERA_FILENAME, STORAGE_VM_CAMERA_EXT);
	}
	
	public static void showImageCaptureActivity(BaseActivity activity, StaticRequestCallback staticRequestCallback) {
		try {
			// remove a leftover camera file before capturing a new one
			DocumentFile file = StorageHelper.getCacheDocumentFile(TEApplication.getActiveActivity()).findFile(STORAGE_VM_CAMERA_FILENAME + "." + STORAGE_VM_CAMERA_EXT);
			if (file != null && file.exists()) {
				boolean deleted = file.delete();
				// The delete result is only logged; capture proceeds either way.
				D.w("deleted="+deleted);
			}

			Uri outputUri = getCameraFilePath();
			// A file: URI is converted through AH.getIntentFileUri before it is shared with the
			// camera app; other schemes are passed as they are.
			if (outputUri.getScheme().equals("file"))
				outputUri = AH.getIntentFileUri(activity, new File(outputUri.getPath()));

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			// The grants let the camera app write the output URI and read it back.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivityForResult(intent, staticRequestCallback);
		} catch (android.content.ActivityNotFoundException anfe) {
			// Reached when no app handles ACTION_IMAGE_CAPTURE.
			activity.showMessage(R.string.t_no_camera_app);
		}
	}

	public static void showImageGallery(BaseActivity activity, String mimeType, com.solvelin.appsupport.runnables.SerializableRunnable1<Intent> callback) {
		try {
			Intent intent = new Intent();
			intent.setType(mimeType);
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			// The result goes to a static nested callback class, which carries no reference to an
			// enclosing instance.
			activity.startActivityForResult(
					Intent.createChooser(intent, activity.getString(R.string.t_Select_app_to_browse_for_picture)),
					new ImageGalleryStaticRequestCallback(callback)
			);
		} catch (ActivityNotFoundException e) {
			// The dialog is shown on the current active activity, which may differ from the passed
			// activity.
			TEApplication.getActiveActivity().dialogInfo(activity.getString(R.string.t_Search_no_apps), activity.getString(R.string.t_Search_no_apps_open));
		}
	}
	
	
	/**
	 * Forwards a successful picker result only when it has a data URI; a null intent or a missing
	 * URI is dropped without notice.
	 */
	private static class ImageGalleryStaticRequestCallback extends StaticRequestCallback {
        private static final long serialVersionUID = 7797975426868985340L;
        
        /**
         * Kept as a field of a serializable callback, so the runnable must itself be serializable.
         */
        private final com.solvelin.appsupport.runnables.SerializableRunnable1<Intent> callback;
        
        ImageGalleryStaticRequestCallback(com.solvelin.appsupport.runnables.SerializableRunnable1<Intent> callback) {
            this.callback = callback;
        }
        
        @Override
        public void onSuccess(BaseActivity activity, Intent data) {
            if (data != null && data.getData() != null) {
                callback.run(data);
            }
        }
    }
}
