/*
 * Wraps Android bitmaps so that each one created through it is registered in a shared static list
 * for memory diagnostics. Factory methods allocate through MemoryTrimmer.create, which retries
 * once after a trim on OutOfMemoryError. wrap() then records a BitmapInfo with a weak reference,
 * the dimensions, the byte size and the creation trace. named() tags the matching entry, and
 * recycle() removes it and frees the pixels. getInfos and debugInfos walk the list to report live
 * bitmaps.
 */
package com.zalvotec.BitmapEditor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.debug.D;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LogBitmap {

	/**
	 * When true, recycle() stores the caller's trace, so later access to a recycled wrapper can
	 * report where it was freed.
	 */
	public static boolean recordRecycleTrace = true;

	/**
	 * Diagnostic record for one bitmap; the weak reference lets the bitmap be collected while its
	 * entry stays, so readers skip entries whose referent is gone.
	 */
	public static class BitmapInfo {
		public WeakReference<Bitmap> bitmapRef;
		public String name;
		public int width, height, size;
		public String __createTrace;

		public BitmapInfo(Bitmap bitmap) {
			bitmapRef = new WeakReference<Bitmap>(bitmap);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			// Byte size is row bytes times height, e.g. 400 row bytes and height 50 give 20000.
			size = bitmap.getRowBytes() * bitmap.getHeight();
			__createTrace = D.getTrace(2, BEFragment.packagePrefix);
		}
	}

	/**
	 * Shared registry of wrapped bitmaps; every method that reads or changes it locks on this
	 * list.
	 */
	public static List<BitmapInfo> bitmapInfos = new ArrayList<BitmapInfo>();

	public Bitmap data;
	public String __recycleTrace;
	

	protected LogBitmap(Bitmap data)
	{
		this.data = data;
	}
	
	public static LogBitmap createBitmap(final int width, final int height, final Bitmap.Config config) {
		try {
			return wrap(MemoryTrimmer.create(new Function<Bitmap>() {
				@Override
				public Bitmap run() {
					return Bitmap.createBitmap(width, height, config);
				}
			}));
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError that survives the trim and retry is rethrown as Error with the
			// requested size; the config is named only when it differs from ARGB_8888.
			throw new Error("Bitmap of size " + width + "x" + height + (config != Bitmap.Config.ARGB_8888 ? " (" + config + ")" : "") + " exceeds the VM limit", e);
		}
	}

	public static LogBitmap createBitmap(final LogBitmap source, final int x, final int y, final int width, final int height, final Matrix matrix,
			final boolean filter) {
		try {
			return wrap(MemoryTrimmer.create(new Function<Bitmap>() {
				@Override
				public Bitmap run() {
					return Bitmap.createBitmap(source.data, x, y, width, height, matrix, filter);
				}
			}));
		} catch (OutOfMemoryError e) {
			throw new Error("Bitmap from rectangle (" + x + ", " + y + ", " + width + ", " + height + ") exceeds the VM limit", e);
		}
	}

	public static Canvas createCanvas(LogBitmap bitmap) {
		return new Canvas(getBitmap(bitmap));
	}

	/**
	 * Tags the registry entry with the name before building the canvas over its pixels.
	 */
	public static Canvas createCanvas(LogBitmap bitmap, String name) {
		return createCanvas(named(bitmap, name));
	}

	public static LogBitmap createScaledBitmap(final LogBitmap src, final int dstWidth, final int dstHeight, final boolean filter) {
		try {
			return wrap(MemoryTrimmer.create(new Function<Bitmap>() {
				@Override
				public Bitmap run() {
					return Bitmap.createScaledBitmap(src.data, dstWidth, dstHeight, filter);
				}
			}));
		} catch (OutOfMemoryError e) {
			throw new Error("Bitmap of size " + dstWidth + "x" + dstHeight + " exceeds the VM limit", e);
		}
	}

	public static void debugInfos() {
		D.w("    <Bitmaps>");
		synchronized (bitmapInfos) {
			// gc counts consecutive collected entries, so a run of them prints as one '... n
			// deleted...' line; a run at the end of the list is not printed.
			int gc = 0;
			for (BitmapInfo info : bitmapInfos) {
				Bitmap bitmap = info.bitmapRef.get();
				if (bitmap == null) {
					gc++;
					continue;
				} else if (gc > 0) {
					D.w("      ... " + gc + " deleted...");
					gc = 0;
				}
				String status = bitmap == null ? "#" : bitmap.isRecycled() ? "/" : "";
				String display = status + "[" + (info.name != null ? info.name + " " : "") + info.width + "x" + info.height + "]";
				D.w(String.format(Locale.ENGLISH, "      %-16s %7s @ %s", display, info.size, info.__createTrace));
			}
		}
		D.w("    :: " + getInfos());
	}

	public static Bitmap getBitmap(LogBitmap bitmap) {
		return bitmap != null ? bitmap.data : null;
	}

	public static Bitmap getBitmap(LogBitmap bitmap, String name) {
		return bitmap != null ? bitmap._named(name).data : null;
	}

	public static String getInfos() {
		StringBuffer sb = new StringBuffer();
		synchronized (bitmapInfos) {
			int count = 0;
			for (BitmapInfo info : bitmapInfos) {
				Bitmap bitmap = info.bitmapRef.get();
				if (bitmap != null) {
					String status = bitmap == null ? "#" : bitmap.isRecycled() ? "/" : "";
					String display = status + (info.name != null ? info.name + ":" : "") + info.width + "x" + info.height;
					if (sb.length() > 0) {
						sb.append(";");
					}
					sb.append(display);
					// Only unnamed bitmaps of at least 2000 pixels get their creation trace,
					// shortened by replacing package and class prefixes with abbreviations; e.g.
					// 50x40 qualifies, 40x40 does not.
					if (info.name == null && info.width * info.height >= 2000) {
						sb.append('@');
						sb.append(info.__createTrace
								.replace("com.zalvotec.classes.java.awt.", "awt.")
								.replace("awt.image.BufferedImage.", "BI.")
								.replace("com.zalvotec.utils.", "pcvu.")
								.replace("com.zalvotec.BitmapEditor.", "BE.")
								.replace("com.zalvotec.BitmapEditor.utils.LogBitmap", "LB.")
								.replace("LogBitmapFactory.", "LBF.")
								.replace("LogBitmap.", "LB.")
								.replace("BELayersHistory.", "LH.")
								.replace("BEFragment.", "F.")
								.replace("BEFragment$", "F$")
								.replace("BEDocument.", "D.")
								.replace("BEDocument$", "D$")
								.replace("BEPainter.", "P.")
								.replace("BELayer.", "L.")
								.replace("BEWorker.", "W.")
								.replace("commands.IECommand.", "C.")
								.replace("java.util.concurrent.", "juc.")
								.replace("utils.", "u.")
								.replace("android.os.", "aos.")
								.replace("android.", "a.")
						);
					}
					count++;
				}
			}
			// Result ends with '/' and the live count, e.g. 'a:10x10;20x20/2'.
			return sb.append("/" + count).toString();
		}
	}

	public static LogBitmap named(LogBitmap bitmap, String name) {
		if (bitmap != null) {
			bitmap._named(name);
		}
		return bitmap;
	}

	/**
	 * A null bitmap returns null and adds no entry.
	 */
	public static LogBitmap wrap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		} else {
			synchronized (bitmapInfos) {
				bitmapInfos.add(new BitmapInfo(bitmap));
			}
			return new LogBitmap(bitmap);
		}
	}

	public static LogBitmap wrap(Bitmap bitmap, String name) {
		return named(wrap(bitmap), name);
	}

	/**
	 * Iterates a copy so that entries with collected bitmaps can be removed from the live list
	 * mid-loop; naming stops at the first entry whose referent is identical to this wrapper's
	 * data.
	 */
	protected LogBitmap _named(String name) {
		synchronized (bitmapInfos) {
			List<BitmapInfo> infos = new ArrayList<BitmapInfo>(bitmapInfos);
			for (BitmapInfo info : infos) {
				Bitmap bitmaptmp = info.bitmapRef.get();
				if (bitmaptmp == null) {
					bitmapInfos.remove(info);
				} else if (bitmaptmp == data) {
					info.name = name;
					break;
				}
			}
		}

		return this;
	}

	public void compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
		data.compress(format, quality, stream);
	}

	public LogBitmap copy(final Bitmap.Config config, final boolean isMutable) {
		return wrap(MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return data.copy(config, isMutable);
			}
		}));
	}

	public void eraseColor(int color) {
		data.eraseColor(color);
	}

	public int getHeight() {
		return data.getHeight();
	}

	public String getMemoryInfo() {
		return String.format(Locale.ENGLISH, "%dx%d%s", data.getWidth(), data.getHeight(), data.isRecycled() ? "!!RECYCLED!!" : "");
	}

	public int getPixel(int x, int y) {
		return data.getPixel(x, y);
	}

	public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		// Null data, as left by recycle(), gets the stored recycle trace logged before the pixel
		// read proceeds.
		if (data == null) {
			D.w("__recycleTrace=" + __recycleTrace);
		}
		data.getPixels(pixels, offset, stride, x, y, width, height);
	}

	public int getWidth() {
		return data.getWidth();
	}

	public boolean isRecycled() {
		if (data == null)
			BEA.sendDebugEvent("LogBitmap.isRecycled() called with data==null", "trace=" + ErrorDescriptor.getTrace() + ", __recycleTrace=" + __recycleTrace);
		return data == null || data.isRecycled();
	}

	public void recycle() {
		if (recordRecycleTrace)
			__recycleTrace = ErrorDescriptor.getTrace();

		// Removes this bitmap's entry and prunes collected ones, again iterating a copy so removal
		// can happen mid-loop.
		synchronized (bitmapInfos) {
			List<BitmapInfo> infos = new ArrayList<BitmapInfo>(bitmapInfos);
			for (BitmapInfo info : infos) {
				Bitmap bitmaptmp = info.bitmapRef.get();
				if (bitmaptmp == data || bitmaptmp == null) {
					bitmapInfos.remove(info);
				}
			}
		}
		// Nulling data makes a second recycle() skip the bitmap, and isRecycled() returns true
		// from then on.
		if (data != null) {
			data.recycle();
			data = null;
		}
	}

	public void setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		data.setPixels(pixels, offset, stride, x, y, width, height);
	}
}
