/*
 * Converts dp to pixels, builds and launches view intents for URLs, and decodes an image file into
 * a Bitmap by choosing a decoder from the file's extension. TIFF goes through the native
 * TiffDecoder, but only when the device reports an armeabi ABI. TGA and DDS go to their own
 * loaders, and every other extension goes to BitmapFactory, with optional downsampling to fit a
 * rectangle. Any failure in the TIFF, TGA or DDS paths is printed and leaves the result null.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.tiffdecoder.TiffDecoder;

import java.io.IOException;
import java.util.Locale;

public class Functions {
	private static final String TAG = "Functions";
    public static int px (Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates, so adding 0.5 rounds positive values half up; for example, 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5 px.
        int dpAsPixels = (int) (dp*scale + 0.5);
        return dpAsPixels;
    }
	
	public static Intent getUrlIntent(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-Activity context start the viewer, and NO_HISTORY keeps the viewer
		// out of the back stack once the user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		           Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
		           Intent.FLAG_ACTIVITY_NO_HISTORY);
		return i;
	}
	public static void launchUrl(Context context, String url) {
		context.startActivity(getUrlIntent(url));
	}

	public static Bitmap getBitmapFromFile(String filepath, Rect shrinkR) throws IOException {
		Bitmap bmp = null;
		
		Log.i(TAG, "getBitmapFromFile");
		
		// Takes the last three characters, lowercased; a path shorter than three characters throws
		// StringIndexOutOfBoundsException. ".jpeg" yields "peg" and falls to the default branch.
		String extention = filepath.substring(filepath.length() - 3).toLowerCase(Locale.US);
		
		// "tiff" is tested on the whole path because a three-character extension cannot hold it.
		// On a non-armeabi device this branch returns null and does not fall back to
		// BitmapFactory.
		if (filepath.toLowerCase(Locale.US).endsWith("tiff") || extention.equals("tif")) {
			// native TIFF decoding is only available on armeabi
			    if (Build.CPU_ABI.equalsIgnoreCase("armeabi") || Build.CPU_ABI2.equalsIgnoreCase("armeabi")) {
			        Log.e(TAG, "loading TIF...");
	                TiffDecoder.nativeTiffOpen(filepath);
	                try {
	                    Log.i(TAG, "width = " + TiffDecoder.nativeTiffGetWidth()  + " height = " + TiffDecoder.nativeTiffGetHeight());
	                    long begin = System.currentTimeMillis();
	                    int pixels[] = TiffDecoder.nativeTiffGetBytes();
	                    long end = System.currentTimeMillis();
	                    Log.i(TAG, "the cost time is " + (end-begin));

	                    // createBitmap reads width × height ARGB ints from the array that the
	                    // native decoder returned.
	                    bmp = Bitmap.createBitmap(pixels, TiffDecoder.nativeTiffGetWidth(), TiffDecoder.nativeTiffGetHeight(), Bitmap.Config.ARGB_8888);
	                } catch (Throwable e) {
	                    e.printStackTrace();
	                } finally {
	                    // The native file state is closed in finally, so a failed decode still
	                    // releases it.
	                    TiffDecoder.nativeTiffClose();
	                }
			    }
        } else if (extention.equals("tga")) {
        	Log.e(TAG, "loading TGA...");
        	try {
				bmp = TargaReader.loadTGAFromFile(filepath);
			} catch (Throwable e) {
				Log.e(TAG, "ERROR loading TGA file!");
				e.printStackTrace();
			}
		} else if (extention.equals("dds")) {
			Log.e(TAG, "loading DDS...");
			DDSLoader dds = new DDSLoader();
			try {
				// Try-with-resources closes the stream whether or not loadFromStream throws.
				try (java.io.InputStream in = new java.io.FileInputStream(filepath)) { bmp = dds.loadFromStream(in); }
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
	    } else { // default code
	    	Log.e(TAG, "loading default image...");
			int inSampleSize = 1; // loading original image
			BitmapFactory.Options options = new BitmapFactory.Options(); // uses for image decoding to the BitmapFactory methods.

	        if(shrinkR != null) {
	        	// In bounds-only mode, decodeFile allocates no pixels and only fills outWidth and
	        	// outHeight.
	        	options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filepath, options);
		        // Example: a 4000×3000 image with a 1000×800 rect gives floor(4000/1000) = 4.
		        // BitmapFactory treats results of 1 or less as 1 and rounds others down to a power
		        // of two, so 3 decodes at half size.
		        inSampleSize = (int)Math.floor((float)Math.max(options.outWidth, options.outHeight)/Math.max(shrinkR.width(), shrinkR.height()));
	        }
			
	        // Must be reset, or the second decodeFile would also return null.
	        options.inJustDecodeBounds = false; // decode bitmap into memory
	        options.inSampleSize = inSampleSize;
			
			bmp = BitmapFactory.decodeFile(filepath, options);
		}
		return bmp;
	}
}
