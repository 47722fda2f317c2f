/*
 * Loads search-result and local images as bitmaps downsampled by a power-of-two sample size,
 * builds share intents for gallery items, and caches decoded resource bitmaps. Each image load
 * first reads only the bounds. It turns them, the OpenGL maximum texture size and an optional
 * target size into a sample size, then decodes the pixels inside MemoryTrimmer.create. The item
 * loaders log any failure and return null. initDownloadsAndCacheDirectories copies the two
 * StorageHelper paths into static fields of the search Result class.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.SparseArray;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.Common.StreamRetrieval;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
import com.zalvotec.debug.D;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper {
	
	
	/**
	 * With inJustDecodeBounds set, BitmapFactory allocates no pixels and only fills outWidth,
	 * outHeight and the MIME type, so this is a cheap size probe before the real decode.
	 */
	private static BitmapFactory.Options _getImageInfo(String path) {
		BitmapFactory.Options ret = new BitmapFactory.Options();
		ret.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, ret);
		
		return ret;
	}
	private static BitmapFactory.Options _getImageInfo(byte[] data) {
		BitmapFactory.Options ret = new BitmapFactory.Options();
		ret.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, ret);
		
		return ret;
	}
	/**
	 * Opens its own stream from the content resolver and closes it in finally; the null check
	 * covers a resolver that returns no stream.
	 */
	private static BitmapFactory.Options _getImageInfo(Context context, Uri uri) throws IOException {
		BitmapFactory.Options ret = new BitmapFactory.Options();
		ret.inJustDecodeBounds = true;
		InputStream is = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(is, null, ret);
		} finally {
			if (is != null)
				is.close();
		}
		
		return ret;
	}
	
	/**
	 * A ratio below 1 means the image is too big. One ratio is the max texture size over the
	 * longer side, the other is target area over image area, or 1 with no target. The GL branch is
	 * taken only when its ratio is the smaller one. Example with a 4096 limit: 8000x6000 and no
	 * target gives 0.512, log2(1/0.512) is about 0.97, rounded up to 1, so inSampleSize is 2.
	 * 4000x3000 with a 1000x1000 target gives 1.024 and 1/12, log2(12) is about 3.58, floored to
	 * 3, so 8.
	 */
	private static BitmapLoader.LoadOptions getBitmapLoaderOptions(BitmapFactory.Options info, String imagePath, Size targetSize) {
		float imgw = info.outWidth;
		float imgh = info.outHeight;
		
		float gltextureSize = (float) OpenGLHelper.getMaxTextureSize();
		
		float imgSizeRelativeToGlTextureSize = gltextureSize / Math.max(imgw, imgh);
		
		float imgSizeRelativeToTargetSize;
		if (targetSize != null) {
			float imgArea = imgw * imgh;
			float targetArea = targetSize.width * targetSize.height;
			imgSizeRelativeToTargetSize = targetArea / imgArea;
		} else {
			imgSizeRelativeToTargetSize = 1;
		}
		
		BitmapLoader.LoadOptions options = new BitmapLoader.LoadOptions();
		options.extension = BitmapLoader.LoadOptions.getExtension(imagePath);
		if (imgSizeRelativeToGlTextureSize < imgSizeRelativeToTargetSize
				&& imgSizeRelativeToGlTextureSize < 1) {
			// image is larger than the max GL texture: round the power-of-two sample size up so it fits
			options.inSampleSize = 1
					<< (int) Math.ceil(Math.log(1 / imgSizeRelativeToGlTextureSize) / Math.log(2));
		} else if (imgSizeRelativeToTargetSize < 1) {
			// image area is larger than the target area: round the power-of-two sample size down
			options.inSampleSize = 1
					<< (int) Math.floor(Math.log(1 / imgSizeRelativeToTargetSize) / Math.log(2));
		}
		return options;
	}
	
	/**
	 * The IOException from locating the item's image file reaches the caller; setIntentItems
	 * catches it per item.
	 */
	public static Uri getItemShareUri(Context context, SearchGalleryAdapter.Item item)
			throws IOException {
		return AH.getIntentFileUri(context, item.result.getImageFile(context));
	}
	
	/**
	 * The ACTION_SEND set here stays only for a single item; setIntentItems switches to
	 * ACTION_SEND_MULTIPLE otherwise.
	 */
	public static Intent getItemsShareIntent(Context context, List<? extends SearchGalleryAdapter.Item> items) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		setIntentItems(intent, context, items);
		return intent;
	}
	
	
	/**
	 * Passing null settings makes StorageHelper skip its settings step and go straight to its
	 * fallback roots, and the cache is emptied only after the new CACHE_PATH is chosen.
	 */
	public static void initDownloadsAndCacheDirectories(Context context) {
		StorageHelper.initStorageDirectory(context, null, null);
		StorageHelper.clearCache();
		AbstractPagedImageSearch.Result.imagesDirPath = StorageHelper.DOWNLOADS_PATH;
		AbstractPagedImageSearch.Result.thumbnailsDirPath = StorageHelper.CACHE_PATH;
	}
	
	/**
	 * No target size is passed, so the thumbnail is downsampled only when it exceeds the GL
	 * texture limit. Catching Throwable also turns an OutOfMemoryError or a missing file into a
	 * logged null.
	 */
	public static Bitmap loadItemCachedThumbCache(SearchGalleryAdapter.Item item) {
		Bitmap ret = null;
		try {
			ret = loadLocalImageMemorySafe(item.result.getCachedThumbFile().getAbsolutePath(), null);
		} catch (Throwable e) {
			D.e("could not load item thumb cache: " + e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Same error handling as the thumbnail loader, but the target size lets large images be
	 * sampled down toward it.
	 */
	public static Bitmap loadItemImage(final Context context, SearchGalleryAdapter.Item item, Size targetSize) {
		Bitmap ret = null;
		
		try {
			ret = loadLocalImageMemorySafe(item.result.getImageFile(context).getAbsolutePath(), targetSize);
		} catch (Throwable e) {
			D.e("could not load item image with url " + item.result.getImageUrl() + ": "
					+ e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * The extension is taken from the URI path, and the sample size from a bounds-only read of the
	 * same stream, as for a file. A null stream or a missing file surfaces as a RuntimeException.
	 */
	public static Bitmap loadLocalImageMemorySafe(final Context context, final Uri imageUri, final Size targetSize) throws Throwable {
		return MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				try {
					// The URI is opened twice, once here for bounds and again in the
					// StreamRetrieval for the decode, because the bounds read consumes the first
					// stream.
					BitmapLoader.LoadOptions options = getBitmapLoaderOptions(_getImageInfo(context, imageUri), imageUri.getPath(), targetSize);
					return BitmapLoader.getBitmapFromStream(new StreamRetrieval() {
						@Override
						public InputStream get() {
							try {
								// get() declares no checked exceptions, so a missing file is
								// rethrown as a RuntimeException.
								InputStream is = context.getContentResolver().openInputStream(imageUri);
								if (is == null)
									throw new RuntimeException("Image file stream could not be opened");
								return is;
							} catch (FileNotFoundException e) {
								throw new RuntimeException(e);
							}
						}
					}, options);
					
					
				} catch (IOException e) {
					// run() overrides without a throws clause, so the checked IOException from the
					// bounds read has to leave as unchecked.
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	public static Bitmap loadLocalImageMemorySafe(final String imagePath, final Size targetSize) throws Throwable {
		return MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				try {
					BitmapLoader.LoadOptions options = getBitmapLoaderOptions(_getImageInfo(imagePath), imagePath, targetSize);
					return BitmapLoader.getBitmapFromFile(imagePath, options);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	/**
	 * Repeats the sampling rule of getBitmapLoaderOptions inline but fills plain
	 * BitmapFactory.Options, since a byte array needs no extension. A null array fails with a
	 * NullPointerException in the bounds probe, before MemoryTrimmer is reached.
	 */
	public static Bitmap loadLocalImageMemorySafe(final byte[] bytes, final Size targetSize) throws Throwable {
		BitmapFactory.Options info = _getImageInfo(bytes);
		float imgw = info.outWidth;
		float imgh = info.outHeight;
		
		float gltextureSize = (float) OpenGLHelper.getMaxTextureSize();
		
		float imgSizeRelativeToGlTextureSize = gltextureSize / Math.max(imgw, imgh);
		
		float imgSizeRelativeToTargetSize;
		if (targetSize != null) {
			float imgArea = imgw * imgh;
			float targetArea = targetSize.width * targetSize.height;
			imgSizeRelativeToTargetSize = targetArea / imgArea;
		} else {
			imgSizeRelativeToTargetSize = 1;
		}
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		if (imgSizeRelativeToGlTextureSize < imgSizeRelativeToTargetSize
				&& imgSizeRelativeToGlTextureSize < 1) {
			// image is larger than the max GL texture: round the power-of-two sample size up so it fits
			options.inSampleSize = 1
					<< (int) Math.ceil(Math.log(1 / imgSizeRelativeToGlTextureSize) / Math.log(2));
		} else if (imgSizeRelativeToTargetSize < 1) {
			// image area is larger than the target area: round the power-of-two sample size down
			options.inSampleSize = 1
					<< (int) Math.floor(Math.log(1 / imgSizeRelativeToTargetSize) / Math.log(2));
		}
		
		
		return MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}
		});
	}
	
	
	/**
	 * Weak references let cached bitmaps be collected when nothing else holds them; a cleared
	 * entry is decoded again and overwritten.
	 */
	private static SparseArray<WeakReference<Bitmap>> _drawableCache = new SparseArray<WeakReference<Bitmap>>();
	public static Bitmap loadResourceImageCached(Resources r, int resourceId) {
		Bitmap ret;
		// The key mixes the Resources identity with the id, so the same id from two Resources
		// objects usually lands in different slots.
		int key = r.hashCode() ^ resourceId;
		WeakReference<Bitmap> wm = _drawableCache.get(key);
		if (wm != null) {
			ret = wm.get();
			if (ret != null)
				return ret;
		}
		ret = BitmapFactory.decodeResource(r, resourceId);
		// A failed decode is not cached, so the next call tries again.
		if (ret != null)
			_drawableCache.put(key, new WeakReference<Bitmap>(ret));
		
		return ret;
	}
	
	
	/**
	 * Exactly one item gives ACTION_SEND with a single URI extra. Any other count, zero included,
	 * gives ACTION_SEND_MULTIPLE with a URI list, which is empty for an empty list. The read and
	 * write grants let the receiving app open the shared URIs.
	 */
	public static void setIntentItems(Intent intent, Context context, List<? extends SearchGalleryAdapter.Item> items) {
		
		if (items.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			SearchGalleryAdapter.Item item = items.get(0);
			
			try {
				intent.putExtra(Intent.EXTRA_STREAM, getItemShareUri(context, item));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (IOException e) {
				// If the single URI fails, the intent gets no stream extra and no grant flags.
				e.printStackTrace();
			}
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> files = new ArrayList<Uri>();
			for (SearchGalleryAdapter.Item item : items) {
				try {
					// Items whose URI cannot be made are dropped, so the list can be shorter than
					// items.
					files.add(getItemShareUri(context, item));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}
	
	/**
	 * Skips null entries. Items left in LOADING go back to PENDING, so a load that was under way
	 * counts as not started, and media-query results get the current activity attached.
	 */
	public static void setupItemsTransientFields(Activity activity,
			List<? extends SearchGalleryAdapter.Item> items) {
		for (SearchGalleryAdapter.Item item : items) {
			if (item == null)
				continue;
			if (item.status == ThumbGalleryAdapter.Item.Status.LOADING)
				item.status = ThumbGalleryAdapter.Item.Status.PENDING;
			
			if (item.result instanceof MediaQueryPagedImageSearch.MediaQueryResult) {
				((MediaQueryPagedImageSearch.MediaQueryResult) item.result).activity = activity;
			}
		}
	}
}
