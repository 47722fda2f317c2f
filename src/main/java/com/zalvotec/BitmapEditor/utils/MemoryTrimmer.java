/*
 * Runs allocations with one retry. If the function throws OutOfMemoryError and an onTrimMemory
 * hook is set, the hook runs to free memory and the function runs again, and its error propagates
 * unchanged. Without a hook the first error is rethrown.
 */
package com.zalvotec.BitmapEditor.utils;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function;

public final class MemoryTrimmer {

	public static Runnable onTrimMemory;

	protected static void _logMemory(String pre, String bmpPre, OutOfMemoryError e) {
		BEA.sendDebugEvent("MemoryTrimmer.create() OutOfMemoryError",
			"mem-pre-trim=" + pre + ", mem-post-trim=" + AH.getFreeMemoryInfo() + ", bmps-pre-trim=" + bmpPre + ", bmps-post-trim=" + LogBitmap.getInfos() + ", oome=" + ErrorDescriptor.getExceptionInfo(e));
	}

	public static <T> T create(Function<T> f) {
		try {
			return f.run();
		} catch (OutOfMemoryError e) {
			if (onTrimMemory == null) {
				throw e;
			}
			// free memory, then try once more
			onTrimMemory.run();
			try {
				return f.run();
			} catch (OutOfMemoryError e2) {
				throw e2;
			}
		}
	}

	/**
	 * Routes int array allocation through the same trim-and-retry path.
	 */
	public static int[] createIntArray(final int count) {
		return create(new Function<int[]>() {
			@Override
			public int[] run() {
				return new int[count];
			}
		});
	}

}
