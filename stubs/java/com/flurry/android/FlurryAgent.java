/*
 * Stand-in for the Flurry analytics service, which is not served here: events go to the log.
 */
package com.flurry.android;

import android.util.Log;

public class FlurryAgent {
    public static void logEvent(String event) {
        Log.d("fiveseconds", "Flurry event: " + event);
    }
}
