// Stand-in for the device's media provider (authority "media", MediaStore.Images): keeps rows in SQLite, files on external storage.
package com.zalvotec.ImageSearchActivity.media;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Answers what apps ask of MediaStore.Images: collection and item queries (projection, selection
 * incl. GLOB, sort order), file reads and writes, sized thumbnails, insert, update
 * (IS_PENDING and others) and delete. Rows an app did not insert itself (e.g. the ones put in with
 * {@link #addImage}) may only be changed after the user allowed it: like the device, the provider
 * then throws a RecoverableSecurityException whose action is the consent request, answered with
 * {@link #userAnswersWriteRequest}.
 */
public class DeviceMediaStore extends ContentProvider {

	/** the consent screen's action (the PendingIntent of the RecoverableSecurityException) */
	private static final String ACTION_REQUEST_WRITE = "com.zalvotec.ImageSearchActivity.media.REQUEST_WRITE";

	private static final String TABLE = "images";
	private static final String[] DEFAULT_PROJECTION = {
			MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
			MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DATE_ADDED,
			MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.RELATIVE_PATH,
			MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING,
			MediaStore.MediaColumns.OWNER_PACKAGE_NAME};

	private static volatile DeviceMediaStore current;

	private SQLiteDatabase db;
	/** rows the user allowed this app to change */
	private final Set<Long> writeGrants = new HashSet<Long>();
	/** rows whose consent request is on screen */
	private final Set<Long> writeRequests = new HashSet<Long>();

	/** Registers a new, empty store for the authority "media" of the running application. */
	public static DeviceMediaStore install() {
		return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	/**
	 * Puts an image file in, as if a camera app had taken it: the file is copied to DCIM/Camera and
	 * gets a row owned by no app, newest first. Returns the row's content uri.
	 */
	public static Uri addImage(File image) throws IOException {
		return current._addImage(image, System.currentTimeMillis() / 1000);
	}

	/** {@link #addImage(File)} with the time the image was added, in seconds. */
	public static Uri addImage(File image, long dateAddedSeconds) throws IOException {
		return current._addImage(image, dateAddedSeconds);
	}

	/** {@link #addImage(File)} for each path of a comma-separated list (as the start command gives them); empty = none. */
	public static List<Uri> addImages(String commaSeparatedPaths) throws IOException {
		List<Uri> uris = new ArrayList<Uri>();
		if (commaSeparatedPaths != null)
			for (String path : commaSeparatedPaths.split(","))
				if (path.trim().length() > 0)
					uris.add(addImage(new File(path.trim())));
		return uris;
	}

	/** The user's answer on the consent screens shown so far: allowed rows may then be changed. */
	public static void userAnswersWriteRequest(boolean allow) {
		DeviceMediaStore store = current;
		synchronized (store) {
			if (allow)
				store.writeGrants.addAll(store.writeRequests);
			store.writeRequests.clear();
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " title TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, date_added INTEGER,"
				+ " date_modified INTEGER, relative_path TEXT, bucket_display_name TEXT, is_pending INTEGER DEFAULT 0,"
				+ " owner_package_name TEXT)");
		current = this;
		return true;
	}

	// ------------------------------------------------------------------------------ uris

	/** true for .../images/media, false for .../images/media/<id>; throws for uris it does not serve */
	private static boolean isCollection(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() >= 3 && "images".equals(s.get(1)) && "media".equals(s.get(2))) {
			if (s.size() == 3)
				return true;
			if (s.size() == 4 && s.get(3).matches("\\d+"))
				return false;
		}
		throw new IllegalArgumentException("Unknown URL " + uri);
	}

	private static boolean isThumbnails(Uri uri) {
		List<String> s = uri.getPathSegments();
		return s.size() >= 3 && "images".equals(s.get(1)) && "thumbnails".equals(s.get(2));
	}

	private static Uri itemUri(Uri uri, long id) {
		return ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(uri.getPathSegments().get(0)), id);
	}

	private String callerPackage() {
		String pkg = getCallingPackage();
		return pkg != null ? pkg : getContext().getPackageName();
	}

	// ------------------------------------------------------------------------------ query

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
		if (isThumbnails(uri)) // the old thumbnails table: the device keeps none
			return new MatrixCursor(projection != null ? projection : new String[] {MediaStore.MediaColumns._ID});
		boolean collection = isCollection(uri);
		if (queryArgs == null)
			queryArgs = Bundle.EMPTY;
		String selection = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
		String[] args = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
		String sortOrder = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);

		List<String> allArgs = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		if (collection) {
			// pending rows stay hidden from collections
			where.append("is_pending=0");
		}
		else {
			where.append("_id=?");
			allArgs.add(uri.getLastPathSegment());
		}
		if (selection != null && selection.trim().length() > 0) {
			where.append(" AND (").append(selection).append(")");
			if (args != null)
				for (String a : args)
					allArgs.add(a);
		}
		Cursor cursor = db.query(TABLE, projection != null ? projection : DEFAULT_PROJECTION, where.toString(),
				allArgs.toArray(new String[0]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		if (isCollection(uri))
			return "vnd.android.cursor.dir/image";
		Cursor c = db.query(TABLE, new String[] {"mime_type"}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------------------ insert / update / delete

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!isCollection(uri))
			throw new UnsupportedOperationException("Insert into a collection, not " + uri);
		Uri newUri = _insert(uri, new ContentValues(values), callerPackage(), System.currentTimeMillis() / 1000);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	private synchronized Uri _insert(Uri uri, ContentValues values, String owner, long dateAdded) {
		String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		if (name == null)
			name = String.valueOf(System.currentTimeMillis());
		String ext = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
		if (ext == null && mimeType != null)
			ext = mimeType.substring(mimeType.indexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		if (dot > 0)
			ext = name.substring(dot + 1);
		else if (mimeType == null)
			throw new IllegalArgumentException("No mime type for " + name);
		if (mimeType == null)
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		if (mimeType == null || !mimeType.startsWith("image/"))
			throw new IllegalArgumentException("MIME type " + mimeType + " cannot be inserted into " + uri);

		String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
		if (relativePath == null || relativePath.trim().length() == 0)
			relativePath = Environment.DIRECTORY_PICTURES;
		if (!relativePath.endsWith("/"))
			relativePath += "/";
		File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
		dir.mkdirs();
		// the device gives a taken name a number
		String displayName = base + "." + ext;
		for (int n = 1; new File(dir, displayName).exists(); n++)
			displayName = base + " (" + n + ")." + ext;
		File file = new File(dir, displayName);
		try {
			file.createNewFile();
		}
		catch (IOException e) {
			throw new IllegalStateException("Failed to create " + file, e);
		}

		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		if (!values.containsKey(MediaStore.MediaColumns.TITLE))
			values.put(MediaStore.MediaColumns.TITLE, displayName.substring(0, displayName.lastIndexOf('.')));
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir.getName());
		values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateAdded);
		values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, owner);
		if (!values.containsKey(MediaStore.MediaColumns.IS_PENDING))
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		long id = db.insert(TABLE, null, values);
		return id < 0 ? null : itemUri(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<Long> ids = _checkWritable(uri, selection, selectionArgs);
		if (values.containsKey(MediaStore.MediaColumns.DATA))
			throw new IllegalArgumentException("Mutation of _data is not allowed");
		int count = 0;
		for (long id : ids) {
			ContentValues v = new ContentValues(values);
			v.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			count += db.update(TABLE, v, "_id=?", new String[] {String.valueOf(id)});
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<Long> ids = _checkWritable(uri, selection, selectionArgs);
		int count = 0;
		for (long id : ids) {
			String path = _getData(id);
			if (path != null)
				new File(path).delete();
			count += db.delete(TABLE, "_id=?", new String[] {String.valueOf(id)});
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The ids of the rows uri and selection name. Throws, like the device, when one of them belongs
	 * to another app and the user did not allow this app to change it.
	 */
	private synchronized List<Long> _checkWritable(Uri uri, String selection, String[] selectionArgs) {
		boolean collection = isCollection(uri);
		StringBuilder where = new StringBuilder(collection ? "1" : "_id=" + Long.parseLong(uri.getLastPathSegment()));
		if (selection != null && selection.trim().length() > 0)
			where.append(" AND (").append(selection).append(")");
		Cursor c = db.query(TABLE, new String[] {"_id", "owner_package_name"}, where.toString(), selectionArgs, null, null, null);
		List<Long> ids = new ArrayList<Long>();
		List<Long> refused = new ArrayList<Long>();
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				ids.add(id);
				if (!callerPackage().equals(c.getString(1)) && !writeGrants.contains(id))
					refused.add(id);
			}
		}
		finally {
			c.close();
		}
		if (!refused.isEmpty()) {
			String message = getContext().getPackageName() + " has no access to " + itemUri(uri, refused.get(0));
			if (collection)
				throw new SecurityException(message);
			writeRequests.addAll(refused);
			Intent consent = new Intent(ACTION_REQUEST_WRITE, itemUri(uri, refused.get(0)));
			PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), (int) refused.get(0).longValue(), consent, PendingIntent.FLAG_IMMUTABLE);
			RemoteAction action = new RemoteAction(Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), "Allow", "Allow changing this item", pendingIntent);
			throw new RecoverableSecurityException(new SecurityException(message), message, action);
		}
		return ids;
	}

	private String _getData(long id) {
		Cursor c = db.query(TABLE, new String[] {"_data"}, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------------------ files

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (isCollection(uri))
			throw new FileNotFoundException("No file for a collection: " + uri);
		if (mode.contains("w"))
			_checkWritable(uri, null, null);
		String path = _getData(ContentUris.parseId(uri));
		if (path == null)
			throw new FileNotFoundException("No item at " + uri);
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** With a size hint (ContentResolver.loadThumbnail) it answers with a thumbnail of about that size. */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
		Point size = opts != null ? opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class) : null;
		if (size == null)
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
		String path = _getData(ContentUris.parseId(uri));
		if (path == null)
			throw new FileNotFoundException("No item at " + uri);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			throw new FileNotFoundException("Not an image: " + uri);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		while (o.outWidth / (o.inSampleSize * 2) >= size.x && o.outHeight / (o.inSampleSize * 2) >= size.y)
			o.inSampleSize *= 2;
		Bitmap image = BitmapFactory.decodeFile(path, o);
		if (image == null)
			throw new FileNotFoundException("Not an image: " + uri);
		// the thumbnail fits inside the size asked for
		float scale = Math.min(1f, Math.min((float) size.x / image.getWidth(), (float) size.y / image.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
		// made on the fly and streamed, as providers do with generated content
		ParcelFileDescriptor pipe = openPipeHelper(uri, "image/png", opts, thumb, new PipeDataWriter<Bitmap>() {
			@Override
			public void writeDataToPipe(ParcelFileDescriptor output, Uri u, String mimeType, Bundle options, Bitmap bitmap) {
				OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(output);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
				}
				catch (IOException e) {
					// the reader sees the stream end early
				}
			}
		});
		return new AssetFileDescriptor(pipe, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	// ------------------------------------------------------------------------------ images put in

	private Uri _addImage(File image, long dateAdded) throws IOException {
		String name = image.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera/");
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getAbsolutePath(), o);
		if (o.outWidth > 0) {
			values.put(MediaStore.MediaColumns.WIDTH, o.outWidth);
			values.put(MediaStore.MediaColumns.HEIGHT, o.outHeight);
		}
		if (o.outMimeType != null)
			values.put(MediaStore.MediaColumns.MIME_TYPE, o.outMimeType);
		values.put(MediaStore.MediaColumns.SIZE, image.length());
		Uri uri = _insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, null, dateAdded);
		InputStream is = new FileInputStream(image);
		try {
			OutputStream os = new FileOutputStream(_getData(ContentUris.parseId(uri)));
			try {
				byte[] buffer = new byte[65536];
				for (int n; (n = is.read(buffer)) > 0; )
					os.write(buffer, 0, n);
			}
			finally {
				os.close();
			}
		}
		finally {
			is.close();
		}
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
		return uri;
	}
}
