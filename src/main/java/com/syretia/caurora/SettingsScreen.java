/*
 * Builds the Settings page once, in the constructor, as a column of cards: appearance and language
 * choices, a switch for the header status line, and an about card with links, badges and the
 * server address. Choosing a radio button passes its value on at once, appearance to
 * Appearance.set and language to LanguageSettings.apply; the switch writes the shared preference
 * key and then asks the host to show or hide the status line. view() returns the same tree every
 * time.
 */
package com.syretia.caurora;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.function.Consumer;

/** The Settings tab: appearance, language, the status line and what the app is. */
final class SettingsScreen extends Screen {
    /**
     * Opened by the YouTube button through host.open.
     */
    private static final String YOUTUBE = "https://www.youtube.com";

    private final LinearLayout root = ui.column();
    /**
     * The same preference file MainActivity uses, so the status switch and the header read one
     * value.
     */
    private final SharedPreferences preferences;

    SettingsScreen(MainActivity host) {
        super(host);
        preferences = host.getSharedPreferences(MainActivity.PREFERENCES, MainActivity.MODE_PRIVATE);
        // Built once here; later calls to view() return this same tree.
        build();
    }

    @Override
    View view() {
        return root;
    }

    private void build() {
        root.addView(ui.headline(host.getString(R.string.nav_settings)), ui.fullWidth(4));

        // Must stay in the order of Appearance.MODES, since labels and values are paired by index.
        int[] modeNames = {R.string.appearance_sun, R.string.appearance_system, R.string.appearance_light,
                R.string.appearance_dark};
        String[] modeLabels = new String[modeNames.length];
        for (int i = 0; i < modeNames.length; i++) modeLabels[i] = host.getString(modeNames[i]);
        root.addView(choices(R.string.appearance, Appearance.MODES, modeLabels, Appearance.mode(preferences),
                mode -> Appearance.set(preferences, mode)));

        // Cloned so putting the localized system label at index 0 leaves the shared NAMES array as
        // it was.
        String[] languageLabels = LanguageSettings.NAMES.clone();
        languageLabels[0] = host.getString(R.string.language_system);
        root.addView(choices(R.string.language, LanguageSettings.CODES, languageLabels, LanguageSettings.current(),
                LanguageSettings::apply));

        LinearLayout status = ui.column();
        MaterialSwitch showStatus = new MaterialSwitch(host);
        showStatus.setText(R.string.show_status);
        // Defaults to on, matching MainActivity's reading of the same key.
        showStatus.setChecked(preferences.getBoolean(MainActivity.SHOW_STATUS, true));
        showStatus.setOnCheckedChangeListener((button, checked) -> {
            // apply updates the in-memory value at once, so updateStatusVisibility right after
            // already sees the new choice.
            preferences.edit().putBoolean(MainActivity.SHOW_STATUS, checked).apply();
            host.updateStatusVisibility();
        });
        status.addView(showStatus);
        status.addView(ui.body(host.getString(R.string.show_status_hint)));
        root.addView(ui.card(status));

        LinearLayout about = ui.column();
        about.addView(ui.title(host.getString(R.string.settings_about)));
        about.addView(ui.body(host.getString(R.string.settings_version, BuildConfig.VERSION_NAME)));
        // The website button opens the API's base URL.
        about.addView(ui.buttonRow(
                ui.tonal(host.getString(R.string.settings_website), v -> host.open(host.api().baseUrl())),
                ui.tonal(host.getString(R.string.settings_youtube), v -> host.open(YOUTUBE))));
        // Each pair holds a drawable and its caption, read as badge[0] and badge[1].
        int[][] badges = {{R.drawable.ic_badge_swiss, R.string.badge_swiss},
                {R.drawable.ic_badge_solar, R.string.badge_solar},
                {R.drawable.ic_badge_swissmade, R.string.badge_swissmade}};
        for (int[] badge : badges) {
            LinearLayout row = ui.row();
            row.setPadding(0, ui.dp(10), 0, 0);
            ImageView icon = new ImageView(host);
            icon.setImageResource(badge[0]);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24));
            iconParams.rightMargin = ui.dp(12);
            row.addView(icon, iconParams);
            row.addView(ui.text(host.getString(badge[1]),
                    com.google.android.material.R.style.TextAppearance_Material3_BodyLarge));
            about.addView(row);
        }
        about.addView(ui.body(host.getString(R.string.settings_server_debug, host.api().baseUrl())));
        root.addView(ui.card(about));
    }

    /** A card with one radio button a value; the current value is checked. */
    private View choices(int title, String[] values, String[] labels, String current, Consumer<String> choice) {
        LinearLayout content = ui.column();
        content.addView(ui.title(host.getString(title)));
        RadioGroup group = new RadioGroup(host);
        // labels must be at least as long as values, since both are read with the same index.
        for (int i = 0; i < values.length; i++) {
            RadioButton button = new MaterialRadioButton(host);
            // RadioGroup.check needs each button to have its own id.
            button.setId(View.generateViewId());
            button.setText(labels[i]);
            group.addView(button);
            // If current matches no value, no button starts checked.
            if (values[i].equals(current)) group.check(button.getId());
            // Copied to a local so each listener keeps its own value.
            String value = values[i];
            // A click listener, not a checked-change listener, so the initial group.check does not
            // fire the choice.
            button.setOnClickListener(v -> choice.accept(value));
        }
        content.addView(group);
        return ui.card(content);
    }
}
