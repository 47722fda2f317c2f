package com.zalvotec.BitmapEditor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvelin.appsupport.runnables.Function;

/**
 * BitmapFactory for LogBitmaps: decodes through MemoryTrimmer (which trims and retries once when
 * memory runs out) and registers the result. A decode of bounds only, or of an unreadable image,
 * gives null.
 */
public class LogBitmapFactory {
	public static LogBitmap decodeFile(final String pathName, final BitmapFactory.Options opts) {
		return LogBitmap.wrap(MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return BitmapFactory.decodeFile(pathName, opts);
			}
		}));
	}

	public static LogBitmap decodeResource(final Resources res, final int id) {
		return LogBitmap.wrap(MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return BitmapFactory.decodeResource(res, id);
			}
		}));
	}
}
