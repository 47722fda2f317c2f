package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * An analytics provider that A sends to once contextStart() has enabled it.
 */
interface AAnalytics {

    /**
     * @return false if the provider can't work on this device; A then leaves it out
     */
    boolean init(Context context);

    void dispatchLocalHits();

    void enableAdvertisingIdCollection(boolean enable);

    void reportActivityStart(Activity activity);

    void reportActivityStop(Activity activity);

    void send(String category, String action, String label);

    void sendException(Throwable t, boolean fatal);

    void sendScreen(String viewName);

    void setUserProperty(String key, String value);
}
