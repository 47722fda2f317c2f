package com.solvelin.appsupport.activity.exceptions;

import android.os.Looper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.ref.WeakReference;

/**
 * Default handler for exceptions no code caught. An exception on a background thread is shown in
 * the activity's error dialog (the app goes on); one on the main thread, or with no live activity,
 * is reported and passed on to the handler that was the default before (which ends the process).
 */
public class BaseActivityUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final WeakReference<BaseActivity> activityRef;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public BaseActivityUncaughtExceptionHandler(BaseActivity activity) {
		activityRef = new WeakReference<>(activity);
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// each activity installs a new handler: chain to the first non-activity handler only, so
		// older activities are not kept alive
		if (previous instanceof BaseActivityUncaughtExceptionHandler)
			previous = ((BaseActivityUncaughtExceptionHandler) previous).previousHandler;
		previousHandler = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		D.e("uncaught exception in thread=" + thread.getName() + ": " + e, e);
		BaseActivity activity = activityRef.get();
		boolean mainThread = thread == Looper.getMainLooper().getThread();
		if (!mainThread && activity != null && !activity.isFinishing()) {
			try {
				A.sendException(e, false);
				activity.showExceptionDialog(e);
				return;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		A.sendException(e, true);
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, e);
	}
}
