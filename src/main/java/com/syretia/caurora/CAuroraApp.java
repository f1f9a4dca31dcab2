/*
 * Applies the stored appearance mode when the process starts, before any activity is created.
 */
package com.syretia.caurora;

import android.app.Application;

public class CAuroraApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Appearance.apply(getSharedPreferences(MainActivity.PREFERENCES, MODE_PRIVATE));
    }
}
