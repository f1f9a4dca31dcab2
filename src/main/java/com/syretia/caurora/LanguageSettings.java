/*
 * Reads and sets the app language through AppCompat per-app locales and moves an older stored
 * preference over once. CODES and NAMES are parallel by index, with "" meaning no override.
 */
package com.syretia.caurora;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

final class LanguageSettings {
    /**
     * Index 0 ("") follows the system language and has no fixed name in NAMES.
     */
    static final String[] CODES = {"", "de", "en", "fr", "it", "es", "zh-CN"};
    static final String[] NAMES = {
            null,
            "Deutsch",
            "English",
            "Français",
            "Italiano",
            "Español",
            "简体中文"
    };

    private LanguageSettings() {}

    static void migrateLegacy(SharedPreferences preferences) {
        String oldCode = preferences.getString("language", null);
        if (oldCode == null) return;
        // The old key is removed before anything else, so the migration runs at most once, and it
        // applies only if no app locale is already set.
        preferences.edit().remove("language").apply();
        if (!AppCompatDelegate.getApplicationLocales().isEmpty()) return;
        // The old code "zh" is mapped to "zh-CN" so it matches an entry in CODES.
        apply("zh".equals(oldCode) ? "zh-CN" : oldCode);
    }

    static String current() {
        LocaleListCompat requested = AppCompatDelegate.getApplicationLocales();
        // Returns "" when there is no override, matching CODES[0].
        if (requested.isEmpty()) return "";
        return requested.toLanguageTags();
    }

    static void apply(String languageTag) {
        AppCompatDelegate.setApplicationLocales(
                languageTag.isEmpty() ? LocaleListCompat.getEmptyLocaleList()
                        : LocaleListCompat.forLanguageTags(languageTag));
    }
}
