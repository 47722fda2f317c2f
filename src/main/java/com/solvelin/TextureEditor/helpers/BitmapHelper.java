/*
 * Static bitmap utilities built on Android's Bitmap, Canvas and BitmapFactory. They build a
 * one-row bitmap from ARGB pixels, draw a Drawable into a bitmap, read image dimensions without
 * decoding pixels, and resample a bitmap either stretched or fitted and centered. Pixel-array and
 * resampled bitmaps are allocated through MemoryTrimmer.createBitmap, while getBitmap calls
 * Bitmap.createBitmap directly. Resampling draws through one shared paint whose color setters
 * throw, so its color stays at Paint's default.
 */
package com.solvelin.TextureEditor.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zalvotec.utils.MemoryTrimmer;

import java.io.IOException;

public class BitmapHelper {
	/**
	 * Shared paint for drawBitmap; set, setARGB and setColor are overridden to throw an Error so
	 * the shared instance's color cannot be replaced.
	 */
	private static Paint EMPTY_PAINT = new Paint() {
		private static final String ERROR_MESSAGE = "EMPTY_PAINT is read-only and must not be changed";

		@SuppressWarnings("NullableProblems")
		@Override
		public void set(Paint src) {
			throw new Error(ERROR_MESSAGE);
		}

		@Override
		public void setARGB(int a, int r, int g, int b) {
			throw new Error(ERROR_MESSAGE);
		}

		@Override
		public void setColor(int color) {
			throw new Error(ERROR_MESSAGE);
		}
	};

	/**
	 * Creates a bitmap from a pixel array. Each pixel must be an ARGB value.
	 *
	 * @param pixels an array of pixels defining the bitmap's color and alpha values
	 * @return new bitmap created by the specified pixels
	 * @see android.graphics.Bitmap#createBitmap(int[], int, int, android.graphics.Bitmap.Config)
	 */
	public static Bitmap createBitmap(int[] pixels) {
		// The bitmap is pixels.length wide and one pixel tall, so 256 pixels give a 256x1 bitmap.
		Bitmap bitmap = MemoryTrimmer.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
		// Stride equals the width because the array holds a single row.
		bitmap.setPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
		return bitmap;
	}

	/**
	 * The smaller axis scale keeps the whole bitmap inside the target; 400x200 into 100x100 gives
	 * min(0.25, 0.5) = 0.25.
	 */
	private static float fitZoom(int bitmapWidth, int bitmapHeight, int fitWidth, int fitHeight) {
		float fitScaleX = fitWidth / (float) bitmapWidth;
		float fitScaleY = fitHeight / (float) bitmapHeight;
		return Math.min(fitScaleX, fitScaleY);
	}

	public static Bitmap getBitmap(Drawable drawable) {

		// Before Lollipop the drawable is wrapped and mutated, so setBounds below changes this
		// instance rather than shared constant state.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			drawable = DrawableCompat.wrap(drawable).mutate();

		// Drawables without an intrinsic size report -1, which Bitmap.createBitmap rejects, so
		// each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds match the canvas so the drawable covers the whole bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static Point getImageSize(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read: decodeFile returns null and just fills outWidth and outHeight,
		// which are -1 if the file cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return new Point(options.outWidth, options.outHeight);
	}

	public static Point getImageSize(byte[] imageBytes) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Same bounds-only decode as the path variant, over the entire byte array.
		BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
		return new Point(options.outWidth, options.outHeight);
	}

	public static boolean isPremultiplied(Bitmap bitmap) {
		return bitmap.isPremultiplied();
	}

	/**
	 * Draws source into a new newWidth x newHeight bitmap; with resizeToFit the aspect ratio is
	 * kept and the image centered, leaving bands at two edges uncovered, otherwise each axis is
	 * scaled independently and the image stretched.
	 */
	public static Bitmap resizedBitmap(Bitmap source, int newWidth, int newHeight, boolean resizeToFit) {
		Bitmap resampledBitmap = MemoryTrimmer.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resampledBitmap);

		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		
		Matrix matrix = new Matrix();
		if (resizeToFit) {
			float fitScale = fitZoom(sourceWidth, sourceHeight, newWidth, newHeight);
			matrix.setScale(fitScale, fitScale);
			// Centers the scaled image: 400x200 into 100x100 scales by 0.25 to 100x50, then shifts
			// by (0, 25).
			matrix.postTranslate((newWidth - fitScale * sourceWidth) / 2, (newHeight - fitScale * sourceHeight) / 2);
		} else {
			// Independent scales: 400x200 to 100x100 gives 0.25 horizontally and 0.5 vertically.
			float scaleX = (float) newWidth / sourceWidth;
			float scaleY = (float) newHeight / sourceHeight;
			matrix.setScale(scaleX, scaleY);
		}

		canvas.drawBitmap(source, matrix, EMPTY_PAINT);

		return resampledBitmap;
	}

	public static Bitmap tryLoadBitmap(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Full decode with default options; decodeFile returns null when the path cannot be
		// decoded, so callers must check the result.
		return BitmapFactory.decodeFile(imagePath, options);
	}
}
