package com.solvelin.appsupport.helper;

/**
 * Listener interfaces shared by dialogs and helpers.
 */
public class LIS {

	/**
	 * Called once when a dialog or a flow ends: positive is true for the confirming choice, false
	 * for the negative choice or a cancel.
	 */
	public interface OnFinishedListener {
		void onFinished(boolean positive);
	}

}
