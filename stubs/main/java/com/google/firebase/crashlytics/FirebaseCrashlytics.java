// Stand-in (Firebase Crashlytics, not served): exceptions are taken and reported nowhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

	private static FirebaseCrashlytics instance;

	private FirebaseCrashlytics() {
	}

	public static synchronized FirebaseCrashlytics getInstance() {
		if(instance == null)
			instance = new FirebaseCrashlytics();
		return instance;
	}

	public void recordException(Throwable throwable) {
	}

	public void sendUnsentReports() {
	}
}
