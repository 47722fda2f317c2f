package com.zalvotec.BitmapEditor;

/**
 * Told about the steps of long operations (BEWorker). onProgress answers true when the step was
 * cancelled.
 */
public interface ProgressEvents {
	BEFragment.ProgressStep onStartProgress(String prog, int steps);

	boolean onProgress(int step);

	boolean onProgress(BEFragment.ProgressStep ps, int step);

	void onEndProgress(String prog);

	void onEndProgress(BEFragment.ProgressStep ps);

	boolean allowMultiThreading();

	void setAllowMultiThreading(boolean value);

	boolean isInProgress();
}
