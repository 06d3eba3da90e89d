/*
 * A single process-wide instance, made on the first getInstance, turns each analytics call into
 * one log line under the tag AMY ANALYTICS. Exceptions go out at error level with their stack
 * trace, and everything else at info level.
 */
package com.syretor.amy.utils;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics: it writes the events it is told to the log.
 */
public class AnalyticsManager {
    private static final String TAG = "AMY ANALYTICS";
    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        // Log.e with a Throwable appends its stack trace to the message.
        Log.e(TAG, "Exception", throwable);
    }

    public void setDetecting(boolean detecting) {
        Log.i(TAG, "Detecting: " + detecting);
    }

    public void triggerAlert(String signalName) {
        Log.i(TAG, "Alert: " + signalName);
    }

    public void notificationDismiss() {
        Log.i(TAG, "Notification dismissed");
    }

    public void notificationTap() {
        Log.i(TAG, "Notification tapped");
    }
}
