/*
 * Stores the appearance choice in SharedPreferences and maps it to an AppCompat night mode. set
 * writes the choice and then calls apply, which reads it back and pushes the resulting mode to
 * AppCompatDelegate.
 */
package com.syretia.caurora;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/** Appearance modes; the "sun" mode switches to dark when the sun is down. */
final class Appearance {
    static final String KEY = "appearance";

    static final String SUN = "sun";
    static final String SYSTEM = "system";
    static final String LIGHT = "light";
    static final String DARK = "dark";

    static final String[] MODES = {SUN, SYSTEM, LIGHT, DARK};

    private Appearance() {}

    static String mode(SharedPreferences preferences) {
        // Falls back to SUN when nothing is stored yet.
        return preferences.getString(KEY, SUN);
    }

    /**
     * Unknown strings fall to the default branch and behave like SUN; taking nowMillis as a
     * parameter lets the decision be computed for any instant.
     */
    static int nightMode(String mode, long nowMillis) {
        switch (mode) {
            case SYSTEM:
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            case DARK:
                return AppCompatDelegate.MODE_NIGHT_YES;
            case LIGHT:
                return AppCompatDelegate.MODE_NIGHT_NO;
            case SUN:
            default:
                return SunPosition.isNight(nowMillis)
                        ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO;
        }
    }

    static void apply(SharedPreferences preferences) {
        int target = nightMode(mode(preferences), System.currentTimeMillis());
        // Calls setDefaultNightMode only on a real change, since setting it can recreate running
        // activities.
        if (AppCompatDelegate.getDefaultNightMode() != target) {
            AppCompatDelegate.setDefaultNightMode(target);
        }
    }

    static void set(SharedPreferences preferences, String mode) {
        // SharedPreferences.apply updates the in-memory values at once, so the following apply
        // call already reads the new mode.
        preferences.edit().putString(KEY, mode).apply();
        apply(preferences);
    }
}
