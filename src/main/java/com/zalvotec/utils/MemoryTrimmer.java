/*
 * Keeps a weakly held registry of objects that can release memory on request. trim passes a level
 * to each live entry, prunes cleared entries and asks for garbage collection if any entry freed
 * something. create retries an allocation after OutOfMemoryError, trimming at a harsher level
 * before each retry. The registry and the active level are guarded by activeTrimLock.
 */
package com.zalvotec.utils;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import androidx.annotation.IntDef;

import com.solvelin.appsupport.runnables.Function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class MemoryTrimmer {
	public static final boolean DEBUG = false;

	public static final int TRIM_NONE = -1;
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ TRIM_NONE, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_MODERATE, ComponentCallbacks2.TRIM_MEMORY_COMPLETE })
	public @interface Level {}

	/**
	 * Weak references keep registration from holding objects alive; cleared entries are removed
	 * only during trim.
	 */
	private static List<WeakReference<MemoryTrimmable>> trimmables = new ArrayList<>();

	private static final Object activeTrimLock = new Object();
	/**
	 * Volatile so the unlocked check at the start of trim sees the level of a pass running on
	 * another thread; it holds the level only while that pass runs.
	 */
	private static volatile int activeTrimLevel = TRIM_NONE;

	public static boolean isLevelHigh(int level) { return (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) || (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE); }
	public static boolean isLevelLow(int level) { return (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) || (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); }
	public static boolean isLevelMedium(int level) { return (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) || (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND); }
	public static boolean isLevelCritical(int level) { return (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE); }
	public static boolean isLevelHighPlus(int level) { return isLevelHigh(level) || isLevelCritical(level); }
	/**
	 * For example, TRIM_MEMORY_BACKGROUND is medium-plus but not high-plus; TRIM_MEMORY_COMPLETE
	 * is both.
	 */
	public static boolean isLevelMediumPlus(int level) { return isLevelMedium(level) || isLevelHigh(level) || isLevelCritical(level); }

	public interface MemoryTrimmable {
		/** @return false if nothing was trimmed */
		boolean trimMemory(@Level int level);
	}

	public static void addTrimmable(MemoryTrimmable trimmable) {
		if (trimmable != null) {
			synchronized (activeTrimLock) {
				trimmables.add(new WeakReference<>(trimmable));
			}
		}
	}

	/**
	 * Up to four attempts: failures one to three trim at BACKGROUND, MODERATE and COMPLETE in
	 * turn, and a fourth failure rethrows the original error.
	 */
	public static <T> T create(Function<T> creatable) {
		int i = 1;
		while (i <= 4) {
			try {
				return creatable.run();
			} catch (OutOfMemoryError e) {
				if (i == 1) {
					trim(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
				} else if (i == 2) {
					trim(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
				} else if (i == 3) {
					trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
				} else {
					throw e;
				}
			}
			++i;
		}
		// Never reached, since the fourth attempt either returns or throws.
		throw new RuntimeException("Impossible loop escape");
	}

	public static Bitmap createBitmap(final int width, final int height, final Bitmap.Config config) {
		return create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return Bitmap.createBitmap(width, height, config);
			}
		});
	}

	/** repeated calls with the same level are ignored */
	public static void trim(@Level int level) {
		// Because the level is reset to TRIM_NONE after each pass, this skips only calls made
		// while a pass at the same level is running.
		if (level == activeTrimLevel)
			return;
		boolean isAnyGCWorthy = false;
		synchronized (activeTrimLock) {
			activeTrimLevel = level;
			// trim
			for (int i = trimmables.size() - 1; i >= 0; --i) {
				MemoryTrimmable trimmable = trimmables.get(i).get();
				if (trimmable != null) {
					boolean isFreeingMemory = trimmable.trimMemory(level);
					if (isFreeingMemory) {
						isAnyGCWorthy = true;
					}
				} else {
					trimmables.remove(i); // cleanup
				}
			}
			activeTrimLevel = TRIM_NONE;
		}
		// Garbage collection is requested only if some trimmable reported that it freed memory.
		if (isAnyGCWorthy) {
			if (isLevelCritical(level)) {
				Runtime.getRuntime().gc();
			} else {
				System.gc();
			}
		}
	}
}
