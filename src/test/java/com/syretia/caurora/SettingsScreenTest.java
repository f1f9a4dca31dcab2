/*
 * Opens the settings tab and checks the appearance modes, the app language, the status switch, and
 * the about section with its version, badges, server and outgoing links. Appearance and language
 * changes recreate the activity. The tests therefore settle the looper, or apply the locales
 * themselves, before reading the screen again.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class SettingsScreenTest extends AppCase {

    private void openSettings() throws Exception {
        launch();
        tap(activity().getString(R.string.nav_settings));
    }

    @Test
    public void darkAndSunAppearance() throws Exception {
        openSettings();
        // One of the two changes the theme whatever the time: the recreated activity shows Settings.
        tap(R.string.appearance_light);
        // Settling for 500 ms after each tap lets the recreated activity come up before the next
        // tap.
        Device.settle(500);
        tap(R.string.appearance_dark);
        Device.settle(500);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        tap(R.string.appearance_sun);
        // Sun mode picks night or day from SunPosition.isNight at the current time. It stores
        // "sun" under appearance in the caurora preferences.
        assertEquals(SunPosition.isNight(System.currentTimeMillis())
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.getDefaultNightMode());
        assertEquals("sun", activity().getSharedPreferences("caurora", 0).getString("appearance", null));
    }

    @Test
    public void languageGermanThenSystem() throws Exception {
        openSettings();
        tap("Deutsch");
        // applyAppLocales switches the resource qualifiers to the chosen locale and recreates the
        // activity, so the German label can appear.
        Device.applyAppLocales(controller);
        assertEquals("de", LanguageSettings.current());
        awaitText("Status anzeigen");
        // The language's "System" is the second: appearance has one too.
        List<View> system = Device.shown(screen()).stream()
                .filter(view -> "System".equals(Device.label(view))).collect(Collectors.toList());
        system.get(1).performClick();
        Device.applyAppLocales(controller);
        // An empty current language means no app locale. applyAppLocales then falls back to US
        // English, so the English label returns.
        assertEquals("", LanguageSettings.current());
        awaitText("Show status");
    }

    @Test
    public void statusSwitchHidesAndShowsTheStatusLine() throws Exception {
        openSettings();
        // The switch toggles: the first tap hides online_stream and the second brings it back.
        tap(R.string.show_status);
        assertFalse(shows(R.string.online_stream));
        tap(R.string.show_status);
        assertTrue(shows(R.string.online_stream));
    }

    @Test
    public void aboutShowsVersionBadgesAndServer() throws Exception {
        openSettings();
        assertTrue(shows(R.string.settings_version, BuildConfig.VERSION_NAME));
        assertTrue(shows(R.string.badge_swiss));
        assertTrue(shows(R.string.badge_solar));
        assertTrue(shows(R.string.badge_swissmade));
        assertTrue(shows(R.string.settings_server_debug, BuildConfig.DEFAULT_BASE_URL));
        tap(R.string.settings_website);
        // The website link opens the default base URL, and the YouTube link fires a VIEW intent
        // for youtube.com.
        assertEquals(BuildConfig.DEFAULT_BASE_URL, nextStarted().getDataString());
        tap(R.string.settings_youtube);
        Intent youtube = nextStarted();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com", youtube.getDataString());
    }
}
