/*
 * Creates the shared FileManager when the app process starts and keeps the Application in a static
 * field. Both are reached statically and are set only after onCreate runs.
 */
package com.dralatra.android.fiveseconds;

import android.app.Application;

public class FiveSecondsApplication extends Application {
    public static FileManager fileManager;
    private static FiveSecondsApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        fileManager = new FileManager(getApplicationContext());
    }

    public static synchronized FiveSecondsApplication getInstance() {
        return sInstance;
    }
}
