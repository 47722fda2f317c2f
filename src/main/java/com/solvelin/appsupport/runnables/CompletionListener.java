/*
 * Carries a success-or-failure result to overridable hooks. onComplete(success, error) calls
 * onSuccess or onFailure, the one-argument form passes a null error, and run() reports success, so
 * an instance can also be posted as a plain Runnable.
 */
package com.solvelin.appsupport.runnables;

public class CompletionListener implements Runnable {

	///////////////////////////////////////////////////////////////
	// methods
	///////////////////////////////////////////////////////////////

	public static void propagateError(Throwable e, CompletionListener listener) {
		// if listener is null, even here it will throw error
		if(listener == null)
			throw new RuntimeException(e);
		else
			listener.onComplete(false, e);
	}

	public final void onComplete(boolean success) {
		onComplete(success, null);
	}

	// override onSuccess or onFailure instead
	public void onComplete(boolean success, Throwable error) {
		if(success)
			onSuccess();
		else
			onFailure(error);
	}

	@Override
	public void run() {
		onComplete(true, null);
	}

	///////////////////////////////////////////////////////////////
	// listener
	///////////////////////////////////////////////////////////////

	protected void onSuccess() {}

	protected void onFailure(Throwable error) {}

}
