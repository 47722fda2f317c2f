/*
 * Provides a provider implementation backed by Firebase Analytics and Crashlytics. init must run
 * before any other call, because it fetches both instances. send uses the category as the event
 * name and puts the label under the action as a single string parameter, each cleaned by cut.
 * Non-fatal exceptions go to Crashlytics, while fatal ones are reported back through A as a debug
 * event. Activity start and stop record the current activity, which sendScreen needs.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvotec.debug.D;

class AFirebaseAnalytics implements AAnalytics {

    static final String FIREBASE_ANALYTICS = "FIREBASE_ANALYTICS";

    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseCrashlytics crashlytics;
    private Activity currentActivity;


    /**
     * @param s
     * @return the string with unsupported characters replaced by "_", cut to 40 chars for names or 100 for values
     */
    private static String cut(String s, boolean nameLabel) {
        // For example, "beh_click 25p" as a name becomes "beh_click_25p". Values also keep "=",
        // ",", ";", "." and "/", and longer results are cut.
        final int MAX_LEN = nameLabel? 40 : 100;
        s = nameLabel? s.replaceAll("[^a-zA-Z0-9_]", "_")
                : s.replaceAll("[^a-zA-Z0-9_=,;./]", "_");
        return (s.length() > MAX_LEN) ? (s.substring(0, MAX_LEN)) : s;
    }

    public AFirebaseAnalytics() {
        D.w();
    }

    @Override
    public void dispatchLocalHits() {
    }

    @Override
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    @Override
    public boolean init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        crashlytics = FirebaseCrashlytics.getInstance();

        // Returning false makes A.initAnalytics leave this provider out.
        return mFirebaseAnalytics != null;
    }

    @Override
    public void reportActivityStart(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void reportActivityStop(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void send(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString(cut(action, true), cut(label, false));

        mFirebaseAnalytics.logEvent(cut(category, true), params);
    }

    @Override
    public void sendException(Throwable t, boolean fatal) {
        if (!fatal) {
            crashlytics.recordException(t);
            crashlytics.sendUnsentReports();
        } else {
            String error = "ERROR: fatal errors are automatically sent to FA (logged as fatal)";
            D.e(error);
            // This goes back through A.sendEvent and reaches this provider's send as a "deb"
            // event.
            A.sendStatisticalDebugEvent("fatal_error", "e=" + t);
        }
    }

    @Override
    public void sendScreen(String viewName) {
        // Reads the field once, so the null check and the call use the same activity even if a
        // stop arrives in between.
        Activity currentActivity = this.currentActivity;
        if (currentActivity != null) {
            mFirebaseAnalytics.setCurrentScreen(currentActivity, viewName, null /* class override */);
        }
    }

    @Override
    public void setUserProperty(String key, String value) {
        mFirebaseAnalytics.setUserProperty(key, value);
    }
}
