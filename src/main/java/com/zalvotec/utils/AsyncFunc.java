package com.zalvotec.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A step of work on an array of values. runThread runs one step on a background thread and hands
 * its result to a second step on the main thread.
 */
public abstract class AsyncFunc {

	public abstract Object[] run(Object[] input);

	/**
	 * Runs pre(input) on a new background thread, then post(pre's result) on the main thread.
	 */
	public static void runThread(final Object[] input, final AsyncFunc pre, final AsyncFunc post) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Object[] result = pre.run(input);
				main.post(new Runnable() {
					public void run() {
						post.run(result);
					}
				});
			}
		}, "AsyncFunc").start();
	}
}
