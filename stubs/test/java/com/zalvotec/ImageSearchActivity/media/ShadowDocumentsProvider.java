// Stand-in for the platform's way into a documents provider: Robolectric's ContentResolver queries with the old five-argument form, which DocumentsProvider refuses; the device passes the query as a Bundle.
package com.zalvotec.ImageSearchActivity.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Hands a five-argument query on to DocumentsProvider's Bundle form, as the platform's transport does. */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {

	@RealObject private DocumentsProvider provider;

	@Implementation
	protected final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
	}
}
