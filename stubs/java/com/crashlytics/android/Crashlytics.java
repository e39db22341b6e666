/*
 * Stand-in for the Crashlytics crash reporting service, which is not served here: what would be
 * reported goes to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        Log.d("fiveseconds", "Crashlytics: " + message);
    }

    public static void logException(Throwable throwable) {
        Log.e("fiveseconds", "Crashlytics: exception", throwable);
    }
}
