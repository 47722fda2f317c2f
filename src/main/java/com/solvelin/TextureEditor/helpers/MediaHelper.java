/*
 * Starts a media scan of a file and opens a search activity. scanFile creates a fresh scanner
 * client that stores the path, MIME type and listener, then connects. Once the connection is up,
 * the client scans. When the completion for that path arrives, it disconnects and runs the
 * listener. A new client per call keeps concurrent scans from overwriting each other's fields.
 */
package com.solvelin.TextureEditor.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

public class MediaHelper {
	public static void scanFile(Context context, String filepath, Runnable onCompleteListener) {
		new CallbackMediaScannerConnectionClient(context).scanFile(filepath, onCompleteListener);
	}

	public static void showImageSearchActivity(BaseActivity activity, Class c, StaticRequestCallback rc_SEARCH_IMAGE) {
		// Explicit intent to class c, with a custom action the target can check.
		Intent searchActivityIntent = new Intent(activity, c);
		searchActivityIntent.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
		activity.startActivityForResult(searchActivityIntent, rc_SEARCH_IMAGE);
	}

	/** Scans a file with the media scanner and runs a listener once the scan is completed. */
	private static class CallbackMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
		MediaScannerConnection msConn;
		String mimeType;
		protected String filepath;
		Runnable onScanCompletedListener;

		CallbackMediaScannerConnectionClient(Context context) {
			msConn = new MediaScannerConnection(context, this);
		}

		@Override
		public void onMediaScannerConnected() {
			// A null mimeType lets the scanner infer the type from the file extension.
			msConn.scanFile(filepath, mimeType);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Only the requested path ends the session, so other completions are ignored.
			if (path.equals(filepath)) {
				msConn.disconnect();

				if (onScanCompletedListener != null)
					onScanCompletedListener.run();
			}
		}

		void scanFile(String filepath, Runnable onScanCompletedListener) {
			scanFile(filepath, null, onScanCompletedListener);
		}

		void scanFile(String filepath, String mimeType, Runnable onScanCompletedListener) {
			this.filepath = filepath;
			this.mimeType = mimeType;
			this.onScanCompletedListener = onScanCompletedListener;

			// The fields must be set before connect(), because onMediaScannerConnected and
			// onScanCompleted read them.
			msConn.connect();
		}
	}
}
