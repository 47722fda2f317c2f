/*
 * Searches the device's external image store through the content resolver and returns results a
 * page at a time. getCursor runs one query, sorted newest first, and caches the cursor. Each
 * readNextPageSync call advances that same cursor by up to mPerPage rows on a background task and
 * wraps each row in a MediaQueryResult. The page index and the cursor position advance together,
 * so pages depend on calls arriving in order. A content observer on the cursor passes store
 * changes to the caller until the search is canceled.
 */
package com.zalvotec.ImageSearchActivity.search.providers.local;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class MediaQueryPagedImageSearch extends AbstractPagedImageSearch {

	public static final String NAME = "mediaquery";

	public static String PATH_BASE = "/";

	BaseActivity mActivity;

	/**
	 * Page size, also used to work out the first record index reported for each page.
	 */
	int mPerPage = 20;

	/**
	 * One image row. The activity is transient, so a deserialized result needs its activity set
	 * again before any method that queries the store or opens the image.
	 */
	public static class MediaQueryResult extends AbstractPagedImageSearch.Result {
		private static final long serialVersionUID = -5560306129764146270L;
		public transient Activity activity;
		public int                     imageId;
		public String                  title;
		public String                  mimeType;
		public ObjectSerializable<Uri> uri;
		public MediaQueryResult(Activity activity, int imageId, String title, String mimeType, Uri uri) {
			this.activity = activity;
			this.imageId = imageId;
			this.title = title;
			this.mimeType = mimeType;
			this.uri = new ObjectSerializable<Uri>(uri);
		}

		public boolean isLocal() {
			return true;
		}
		public String  getTitle()  {
			return title;
		}

		protected transient Point _size;

		/**
		 * Decodes only the bounds, so no pixels are read, and caches the result in _size so the
		 * stream is opened at most once for this.
		 */
		protected Point _getSize() {
			if (_size == null) {
				// resolution
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				InputStream stream = getInputStream();
				BitmapFactory.decodeStream(stream, new Rect(), opts);
				IS.close(stream);
				// If the bounds cannot be read, BitmapFactory leaves outWidth and outHeight at -1,
				// and those values are cached.
				_size = new Point(opts.outWidth, opts.outHeight);
			}
			return _size;
		}
		public int     getWidth()  {
			return _getSize().x;
		}
		public int     getHeight() {
			return _getSize().y;
		}

		public String    getContextUrl()     {
			return null;
		}
		public String    getMimeType()       {
			return mimeType;
		}

		protected File   getFile(Context context, URL cachePath, String keyFragment) throws IOException {
			throw new Error("No longer supported. Use uri instead!");
		}

		/**
		 * Looks up this image's row by id and leaves the cursor on its first row; the caller owns
		 * the returned cursor and must close it.
		 */
		Cursor _getCursor() {
			String[] projection = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.TITLE,
					MediaStore.Images.Media._ID,
			};
			String selection =MediaStore.Images.Media._ID + " = " + imageId;
			Cursor cursor = activity.getContentResolver().query(mediaImagesUri, projection, selection, null, null);
			cursor.moveToFirst();
			return cursor;
		}

		public Uri getFilepath() {
			return uri.get();
		}
		public Uri    getImageUri(Context context)   throws IOException {
			return uri.get();
		}

		public InputStream getInputStream() {
			try {
				return activity.getContentResolver().openInputStream(uri.get());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}
		public String getImageUrl() {
			return getFilepath().toString();
		}

		/**
		 * Tries sources from cheapest to dearest: the micro thumbnail only when small thumbnails
		 * are asked for, then the mini thumbnail, then a downsampled decode of the full image. For
		 * example, 80x80 with disableBigThumbs set tries micro first, while 200x80 goes straight
		 * to mini.
		 */
		public Bitmap    getThumb(Size thumbSize, boolean disableBigThumbs) {
			Bitmap ret = null;
			if (thumbSize.width <= 96 && thumbSize.height <= 96 && disableBigThumbs) {
				ret = _loadThumbType(thumbSize, MediaStore.Images.Thumbnails.MICRO_KIND);
				if (ret != null)
					return ret;
			}
			ret = _loadThumbType(thumbSize, MediaStore.Images.Thumbnails.MINI_KIND);
			if (ret != null)
				return ret;
			ret = _generateThumb(thumbSize);
			return ret;
		}
		@Deprecated
		public String    getThumbUrl(Size thumbSize, boolean disableBigThumbs) {
			String ret = null;
			String thumbFullPath = _getThumbFilepath(MediaStore.Images.Thumbnails.MINI_KIND);
			if (thumbFullPath != null)
				ret = "file://" + thumbFullPath;
			return ret;
		}

		// reads the thumbnail of the requested kind
		protected Bitmap _loadThumbType(Size thumbSize, int microKind) {
			// Returns null when the store has no path for this kind or the file is gone, which
			// lets getThumb fall through to the next source.
			String thumbFullPath = _getThumbFilepath(microKind);
			if (thumbFullPath != null && new File(thumbFullPath).exists())
				return loadFileThumb(thumbFullPath, thumbSize);
			return null;
		}

		/**
		 * Asks the store for the thumbnail row of this image id and kind and returns its DATA
		 * path, or null if there is no row; the cursor is closed in every case.
		 */
		@Deprecated
		protected String _getThumbFilepath(int microKind) {
			String thumbFullPath = null;
			String[] projection = new String[] {MediaStore.Images.Media.DATA};

			Cursor thumbsCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
					activity.getContentResolver(),
					imageId,
					microKind,
					projection);

			if (thumbsCursor != null) {
				try {
					if (thumbsCursor.moveToFirst()) {
						thumbFullPath = thumbsCursor.getString(thumbsCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					}
				} finally {
					thumbsCursor.close();
				}
			}
			return thumbFullPath;
		}

		protected Bitmap _getThumb(int microKind)     {
			return MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId, microKind, null);
		}
		/**
		 * Reads the image twice on two separate streams: the first pass reads only the bounds, and
		 * the second decodes pixels with a sample size worked out from those bounds.
		 */
		protected Bitmap _generateThumb(Size thumbSize)     {
			Bitmap rescaled = null;
			Rect padding = new Rect();
			// get image size
			InputStream stream1 = getInputStream();
			if (stream1 == null)
				return null;
			BitmapFactory.Options opts1 = new BitmapFactory.Options();
			opts1.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream1, padding, opts1);
			IS.close(stream1);
			// read image
			InputStream stream2 = getInputStream();
			if (stream2 == null)
				return null;
			// get scale for that size
			float scale = Math.min((float)opts1.outWidth / thumbSize.width, (float)opts1.outHeight / thumbSize.height);
			// resize big image
			opts1.inJustDecodeBounds = false;
			opts1.inSampleSize = (int) Math.floor(scale);
			rescaled = BitmapFactory.decodeStream(stream2, padding, opts1);
			IS.close(stream2);
			return rescaled;
		}




	}
	public static final Uri mediaImagesUri =
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI
			;
	Cursor _mCursorCache;

	/**
	 * Queries only once and returns the same cursor on later calls, so each page continues from
	 * where the previous one stopped.
	 */
	public Cursor getCursor() {
		Cursor ret = _mCursorCache;
		if (ret != null)
			return ret;
		// A term with no wildcard becomes a substring match, so "cat" becomes "*cat*"; a term that
		// already contains * is used as it is.
		String search = mParams.get("title_glob");
		// fix for empty search
		if (Str.isEmpty(search))
			search = "*";
		else
			if (!search.contains("*"))
				search = "*" + search + "*";
		String[] projection = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.MIME_TYPE,
		};
		String selection = null;
		String[] argsArray = null;
		// With no title term, selection and arguments stay null and the query lists every image.
		if (!isEmptySearch()) {
			selection = "";
			selection += MediaStore.Images.Media.TITLE + " GLOB ?";
			argsArray = new String[] {search};
		}
		// Newest first, with the id breaking ties between images added at the same moment so the
		// order stays fixed across pages.
		String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC";
		ret = _mCursorCache = mActivity.getContentResolver().query(mediaImagesUri, projection, selection, argsArray, sortOrder);
		return ret;
	}

	/**
	 * Incremented before each page is read, so the first page gets index 0.
	 */
	int mCurrentPageIndex = -1;

	/**
	 * The cursor that already has an observer, so the cached cursor is registered only once.
	 */
	Cursor mObservedCursor;

	// activity needed for the context
	public MediaQueryPagedImageSearch(Activity activity, String query) {
		this(((BaseActivity)activity), query);
	}
	// activity needed for the context
	public MediaQueryPagedImageSearch(Activity activity, Map<String, String> params) {
		this(((BaseActivity)activity), params);
	}

	/**
	 * The query is stored under title_glob, the parameter that getCursor and isEmptySearch read.
	 */
	public MediaQueryPagedImageSearch(BaseActivity activity, String query) {
		mActivity = activity;
		_setParam("title_glob", query);
	}
	/**
	 * The entries are added to mParams; a title_glob entry, if there is one, drives the search.
	 */
	public MediaQueryPagedImageSearch(BaseActivity activity, Map<String, String> params) {
		mActivity = activity;
		mParams.putAll(params);
	}

	public String getName() {
		return NAME;
	}

	public boolean isEmptySearch() {
		return Str.isEmpty(mParams.get("title_glob"));
	}

	@Override
	public void readNextPage(final OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError, final Runnable onChangeRunnable) {
		// The store is read only after the permission request has been answered; if it is denied,
		// a message is shown and none of the callbacks run.
		mActivity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener() {
			public void onPermissionsGranted(boolean granted, int[] grantResults) {
				if (granted)
					readNextPageSync(onResults, onNoMoreResults, onError, onChangeRunnable);
				else {
					mActivity.showMessage("Permission denied");
				}
			}
		});
	}
	public void readNextPageSync(final OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError, final Runnable onChangeRunnable) {
		// The page index is taken on the calling thread before the task starts, so it follows the
		// order of the requests even though the query runs in the background.
		final int pageIndex = ++mCurrentPageIndex;
		final AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... _ignore) {
				String errorMsg = null;
				final Cursor cursor = getCursor();
				if (cursor != null) {
					// register for cursor changes
					if (cursor != mObservedCursor) {
						mObservedCursor = cursor;
						cursor.registerContentObserver(new ContentObserver(null) {
							@Override
							public void onChange(boolean selfChange) {
								super.onChange(selfChange);
								// a replaced (canceled) search keeps its cursor, but reports no more changes
								if (!mCanceled)
									onChangeRunnable.run();
							}});
					}
					try {
						ArrayList<Result> ret = new ArrayList<Result>();
						final int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
						final int titleColumn = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
						final int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                        // Rows rejected by isValidResult still use up cursor positions, so a page
                        // can hold fewer than mPerPage results while the cursor has rows left.
                        while (ret.size() < mPerPage) {
                            boolean hasItem = cursor.moveToNext();
                            if (!hasItem)
                                break;
							int imageId = cursor.getInt(idColumn);
							String title = cursor.getString(titleColumn);
							String mimeType = cursor.getString(mimeTypeColumn);
							Uri uri = DocumentHelper.getContentResolverUri(mediaImagesUri, imageId);
							MediaQueryResult result = new MediaQueryResult(mActivity, imageId, title, mimeType, uri);
							// ignore some file types
							if (isValidResult(result))
								ret.add(result);
						}
						// Assumes full pages: with 20 per page, page 2 reports first record 40
						// even if earlier pages held fewer results.
						int firstRecord = pageIndex * mPerPage;
						_triggerOnResults(onResults, ret, firstRecord);
						// isAfterLast turns true only once moveToNext has gone past the last row.
						// A page that ends exactly on the last row therefore reports more results,
						// and the next call returns an empty page.
						_triggerOnNoMoreResults(onNoMoreResults, cursor.isAfterLast());
					} catch (Throwable t) {
						t.printStackTrace();
						errorMsg = t.getMessage();
					} finally {
						// Cleared in finally, so an exception thrown from a callback still ends
						// the fetching state.
						mFetching = false;
					}
				}
				else {
					mFetching = false;
					errorMsg = "There was an error accessing the media gallery";
				}
				// Runs on both success and failure, and errorMsg stays null on success.
				_triggerOnError(onError, errorMsg);
				return null;
			}
		};
		// Set before the task is queued and cleared only inside it, so it stays true while a page
		// is pending.
		mFetching = true;
		mActiveTask = executeTask(at);
	}


}
