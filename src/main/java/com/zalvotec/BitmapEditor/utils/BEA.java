/*
 * Static forwarders that pass event names and values on to A unchanged.
 */
package com.zalvotec.BitmapEditor.utils;

import com.zalvotec.analytics.A;

/**
 * The BitmapEditor's analytics calls, sent through {@link A} (com.zalvotec.analytics package).
 */
public class BEA {
    public static void sendDebugEvent(String name, String raw) {
        A.sendStatisticalDebugEvent(name, raw);
    }

    public static void sendBehaviorEvent(String category, String action) {
        A.sendBehaviorEvent(category, action);
    }

    public static void sendBehaviorEvent(String category, String action, float samplePercent) {
        // The sampling overload adds false as the third argument before samplePercent.
        A.sendBehaviorEvent(category, action, false, samplePercent);
    }
}
