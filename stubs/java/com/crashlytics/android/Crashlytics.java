/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash-report service's client, which no
 * registry serves. Nothing is sent anywhere: the exception is written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
