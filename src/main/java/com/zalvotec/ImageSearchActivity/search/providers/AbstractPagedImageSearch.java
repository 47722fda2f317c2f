package com.zalvotec.ImageSearchActivity.search.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.TreeMap;

/**
 * An image search read one page at a time. Subclasses read a page in a task and report it through
 * the _trigger* methods; after cancel() nothing is reported any more.
 */
public abstract class AbstractPagedImageSearch {

	/** Receives one page: the results and the gallery position of the first one. */
	public interface OnResponseListener {
		void run(List<Result> results, int startPosition);
	}

	/**
	 * One found image. Serializable, so it is kept in the gallery's saved state.
	 */
	public static abstract class Result implements Serializable {
		private static final long serialVersionUID = 3216544981735512046L;

		/** where downloaded images and thumbs are kept */
		public static String imagesDirPath, thumbnailsDirPath;

		protected String cachedThumbFilePath;

		public abstract String getTitle();

		public abstract int getWidth();

		public abstract int getHeight();

		public abstract String getMimeType();

		public abstract String getImageUrl();

		public abstract Bitmap getThumb(Size thumbSize, boolean disableBigThumbs);

		public abstract String getThumbUrl(Size thumbSize, boolean disableBigThumbs);

		/** true when the image is on the device and needs no download */
		public boolean isLocal() {
			return false;
		}

		public Uri getImageUri(Context context) throws IOException {
			return Uri.fromFile(getImageFile(context));
		}

		public File getImageFile(Context context) throws IOException {
			return getFile(context, new URL(getImageUrl()), "image");
		}

		public File getThumbFile(Context context, Size thumbSize, boolean disableBigThumbs) throws IOException {
			File file = getFile(context, new URL(getThumbUrl(thumbSize, disableBigThumbs)), "thumb");
			cachedThumbFilePath = file.getAbsolutePath();
			return file;
		}

		public File getCachedThumbFile() {
			return cachedThumbFilePath != null ? new File(cachedThumbFilePath) : null;
		}

		public boolean hasCachedThumbFile() {
			File file = getCachedThumbFile();
			return file != null && file.exists() && file.length() > 0;
		}

		/**
		 * Decodes the file with the largest power of two sample size that still covers thumbSize.
		 */
		protected Bitmap loadFileThumb(String path, Size thumbSize) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0)
				return null;
			int sampleSize = 1;
			while (opts.outWidth / (sampleSize * 2) >= thumbSize.width && opts.outHeight / (sampleSize * 2) >= thumbSize.height)
				sampleSize *= 2;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, opts);
		}

		/** The file of url: "thumb" or "image" as keyFragment. */
		protected abstract File getFile(Context context, URL url, String keyFragment) throws IOException;
	}

	protected TreeMap<String, String> mParams = new TreeMap<String, String>();
	protected volatile boolean mFetching = false;
	protected volatile boolean mNoMoreResults = false;
	protected volatile boolean mCanceled = false;
	protected AsyncTask<Void, Void, Void> mActiveTask;
	protected Function1<Boolean, Result> mResultsFilter;

	public abstract String getName();

	/**
	 * Reads the next page in the background. Exactly one of onResults (with onNoMoreResults after
	 * the last page) or onError is called; onChange when the underlying data changes later.
	 */
	public abstract void readNextPage(OnResponseListener onResults, Runnable onNoMoreResults, Runnable1<String> onError, Runnable onChange);

	protected void _setParam(String name, String value) {
		mParams.put(name, value);
	}

	public TreeMap<String, String> getParams() {
		return mParams;
	}

	protected AsyncTask<Void, Void, Void> executeTask(AsyncTask<Void, Void, Void> task) {
		return task.execute();
	}

	/** false for results the filter rejects */
	protected boolean isValidResult(Result result) {
		return mResultsFilter == null || mResultsFilter.run(result);
	}

	public void setResultsFilter(Function1<Boolean, Result> filter) {
		mResultsFilter = filter;
	}

	protected void _triggerOnResults(OnResponseListener onResults, List<Result> results, int startPosition) {
		if (!mCanceled && onResults != null)
			onResults.run(results, startPosition);
	}

	protected void _triggerOnNoMoreResults(Runnable onNoMoreResults, boolean noMoreResults) {
		mNoMoreResults = noMoreResults;
		if (noMoreResults && !mCanceled && onNoMoreResults != null)
			onNoMoreResults.run();
	}

	/** A null error means the page was read without one: nothing is reported. */
	protected void _triggerOnError(Runnable1<String> onError, String error) {
		if (error != null && !mCanceled && onError != null)
			onError.run(error);
	}

	public boolean isFetching() {
		return mFetching;
	}

	public boolean hasNoMoreResults() {
		return mNoMoreResults;
	}

	/** Stops reporting; a page being read is dropped. */
	public void cancel() {
		mCanceled = true;
		if (mActiveTask != null)
			mActiveTask.cancel(false);
		mFetching = false;
	}

	/** how many downloads may run at once */
	public int getConcurrentFetchLimit(int defaultLimit) {
		return defaultLimit;
	}
}
