/*
 * Asks the system media scanner to index one file and then runs a callback. scanFile stores the
 * request in fields and opens the connection. Once connected, the stored file is scanned, and when
 * its scan completes the connection is closed and the listener runs. All requests share this
 * state, so a second scanFile before completion overwrites the first request's filename, type and
 * listener.
 */
package com.zalvotec.BitmapEditor.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zalvotec.debug.D;

public class BEMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection msConn;
	private String				 filename;
	private String				 mimeType;
	private Runnable			   onScanCompletedListener;

	public BEMediaScannerConnectionClient(Context context)
	{
		msConn = new MediaScannerConnection(context, this);
	}

	@Override
	public void onMediaScannerConnected()
	{
		// Reads the fields set by scanFile, so they must be assigned before connect is called.
		msConn.scanFile(filename, mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		D.w("path=" + path);
		// Completions for other paths are ignored and leave the connection open.
		if (path.equals(filename))
		{
			msConn.disconnect();
			if (onScanCompletedListener != null)
				onScanCompletedListener.run();
		}
	}

	public void scanFile(String filename, Runnable onScanCompletedListener)
	{
		// Passes a null MIME type, which leaves the type to the scanner.
		scanFile(filename, null, onScanCompletedListener);
	}

	public void scanFile(final String filename, final String mimeType, Runnable onScanCompletedListener)
	{
		this.filename = filename;
		this.mimeType = mimeType;
		this.onScanCompletedListener = onScanCompletedListener;

		msConn.connect();
	}
}
