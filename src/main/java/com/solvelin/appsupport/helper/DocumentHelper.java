package com.solvelin.appsupport.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.zalvotec.debug.D;

import java.io.File;

/**
 * Names, paths and content uris of documents given as uris (content: or file:).
 */
public class DocumentHelper {

	/**
	 * The uri of one row of a content provider table, e.g. content://media/external/images/media/12.
	 */
	public static Uri getContentResolverUri(Uri tableUri, int id) {
		return ContentUris.withAppendedId(tableUri, id);
	}

	/**
	 * The name the provider shows for the document (with extension), the file name for file uris,
	 * or null when it is not known.
	 */
	public static String getContentResolverUriDisplayName(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath() != null ? new File(uri.getPath()).getName() : null;
		return _queryString(context, uri, OpenableColumns.DISPLAY_NAME);
	}

	/**
	 * The file system path of the document; when it is not known, the uri itself if uriIfUnknown,
	 * else null.
	 */
	public static String getContentResolverUriPath(Context context, Uri uri, boolean uriIfUnknown) {
		String path = getDocumentPath(context, uri);
		if (path == null && uriIfUnknown && uri != null)
			path = uri.toString();
		return path;
	}

	/**
	 * The file system path of a file uri, of a document on the primary external storage or of a
	 * provider row that has a _data column; null otherwise.
	 */
	public static String getDocumentPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
			return uri.getPath();
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
			return null;

		if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && DocumentsContract.isDocumentUri(context, uri)) {
			String[] typeAndPath = DocumentsContract.getDocumentId(uri).split(":", 2);
			if (typeAndPath.length == 2 && "primary".equalsIgnoreCase(typeAndPath[0]))
				return Environment.getExternalStorageDirectory() + "/" + typeAndPath[1];
			return null;
		}
		return _queryString(context, uri, MediaStore.MediaColumns.DATA);
	}

	/** One column of the uri's row, or null when the provider has no such row or column. */
	private static String _queryString(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0)
					return cursor.getString(index);
			}
		}
		catch (Throwable t) {
			// providers refuse columns they don't have
			D.w("no " + column + " for uri=" + uri + ": " + t);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
