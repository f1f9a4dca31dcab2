/*
 * Builds the Live tab: a full-width 16:9 player view bound to the host's shared ExoPlayer, with a
 * row of action buttons, a sponsor card and a card of current local weather. onShow binds the
 * shared player again, registers the error listener and starts the live stream. onHide removes the
 * listener, pauses the player and unbinds it, so other screens can use the same player. Status
 * updates set the offline hint, the badge dot colour and the snapshot used by the download button.
 * The timelapse list and the weather are fetched on the host executor, and their results are
 * posted back with runOnUi.
 */
package com.syretia.caurora;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Der Tab «Live»: Livebild bzw. neueste Tages-Timelapse im gemeinsamen Player,
 * darunter Aktionen, Sponsor und die aktuellen Wetterwerte vor Ort.
 */
final class LiveScreen extends Screen {

    /**
     * Column built once in the constructor; view() hands out this same instance every time.
     */
    private final LinearLayout root;
    /** Das Sichtfenster mit 16:9. */
    private PlayerView playerView;
    /**
     * Caption above the buttons: names the source that is playing, or shows the errors reported by
     * the player listener and by timelapse loading.
     */
    private TextView viewerLabel;
    /** Live-Pille über dem Sichtfenster. */
    private TextView liveBadge;
    /** Hinweis unter dem Bild; bleibt verborgen, solange alles läuft. */
    private TextView statusHint;
    /**
     * Sponsor card for the "live" slot; onSponsors refreshes it in place.
     */
    private SponsorCard sponsor;

    /** Aktueller Snapshot für den Download-Button — von Statusaktualisierungen gefüllt. */
    private String snapshotUrl = "";
    /**
     * Used by saveSnapshot until the first onStatus call replaces it together with snapshotUrl.
     */
    private String snapshotName = "caurora.jpg";

    /** Wetterkarte am Seitenende: die Werte vor Ort (Open-Meteo). */
    private TextView weatherHint;
    /**
     * Filled in build in the order temperature, humidity, wind, pressure (idx = row * 2 + col);
     * loadWeather writes its values array in the same order.
     */
    private final TextView[] weatherValues = new TextView[4];

    /**
     * Held in a field so the same instance can be removed in onHide and onShow and added again.
     */
    private final Player.Listener errors = new Player.Listener() {
        @Override
        public void onPlayerError(PlaybackException error) {
            // Only the caption changes; the player is not restarted, so a later playLive or
            // refresh retries.
            if (viewerLabel != null) viewerLabel.setText(R.string.video_failed);
        }
    };

    /**
     * The whole layout is built here, and build also starts the weather request, so each instance
     * fetches weather exactly once.
     */
    LiveScreen(MainActivity host) {
        super(host);
        root = ui.column();
        build();
    }

    @Override
    View view() {
        return root;
    }

    private void build() {
        root.setClipChildren(false);
        TextView headline = ui.headline(host.getString(R.string.live_heading));
        headline.setPadding(0, ui.dp(4), 0, ui.dp(14));
        root.addView(headline);

        playerView = new PlayerView(host);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setKeepScreenOn(true);
        // Created with no target; the target is set further down, once the player view is bound to
        // the player.
        ZoomTouchListener zoom = new ZoomTouchListener(host, null);
        playerView.setOnTouchListener(zoom);
        // Dunkler Grund, damit das eingepasste Bild als Letterbox wirkt.
        FrameLayout stage = new FrameLayout(host);
        stage.setBackgroundColor(Color.BLACK);
        stage.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Das gezoomte Bild bleibt innerhalb des Fensters.
        stage.setClipChildren(true);

        // Über dem Bild, oben links.
        liveBadge = ui.text(host.getString(R.string.live_badge),
                com.google.android.material.R.style.TextAppearance_Material3_LabelLarge);
        liveBadge.setTextColor(Color.WHITE);
        liveBadge.setLetterSpacing(0.12f);
        liveBadge.setPadding(ui.dp(10), ui.dp(4), ui.dp(12), ui.dp(4));
        GradientDrawable liveShape = new GradientDrawable();
        liveShape.setCornerRadius(ui.dp(14));
        liveShape.setColor(0x99000000);
        liveBadge.setBackground(liveShape);
        liveBadge.setCompoundDrawablePadding(ui.dp(6));
        // Starts green before any status has arrived; onStatus recolours it.
        setBadgeDot(true);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP);
        badgeLp.setMargins(ui.dp(16), ui.dp(12), 0, 0);
        stage.addView(liveBadge, badgeLp);

        // Volle Bildschirmbreite im Verhältnis 16:9.
        int screenW = host.getResources().getDisplayMetrics().widthPixels;
        // Integer division truncates; for example a 1080 px wide screen gives 1080 * 9 / 16 = 607
        // px of height.
        int videoH = screenW * 9 / 16;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenW, videoH);
        // Randlos: negative Ränder heben den Seitenabstand auf.
        lp.leftMargin = -ui.dp(16);
        lp.rightMargin = -ui.dp(16);
        root.addView(stage, lp);
        // The 3 dp line uses the same width and negative margins as the stage, so it lines up
        // exactly under the video.
        LinearLayout.LayoutParams auroraLp = new LinearLayout.LayoutParams(screenW, ui.dp(3));
        auroraLp.leftMargin = -ui.dp(16);
        auroraLp.rightMargin = -ui.dp(16);
        root.addView(ui.auroraLine(), auroraLp);

        LinearLayout above = ui.column();
        above.setPadding(0, ui.dp(16), 0, ui.dp(8));
        above.addView(viewerLabel = ui.overline(host.getString(R.string.viewer_live)));
        // Statuszeile: normal verborgen, nur bei einem Ausfall sichtbar.
        statusHint = ui.body("");
        statusHint.setVisibility(View.GONE);
        above.addView(statusHint);
        LinearLayout modes = ui.row();
        modes.setGravity(Gravity.TOP);
        modes.setPadding(0, ui.dp(14), 0, 0);
        // Only the live button gets true as the third argument. Fullscreen passes this playerView
        // to the host, and download goes through saveSnapshot.
        View[] buttons = {
                ui.iconAction(R.drawable.ic_nav_live, host.getString(R.string.live_image),
                        true, v -> playLive()),
                ui.iconAction(R.drawable.ic_action_timelapse, host.getString(R.string.latest_timelapse),
                        false, v -> playLatestTimelapse()),
                ui.iconAction(R.drawable.ic_action_fullscreen, host.getString(R.string.fullscreen),
                        false, v -> host.playFullscreen(null, playerView)),
                ui.iconAction(R.drawable.ic_action_download, host.getString(R.string.save_snapshot),
                        false, v -> saveSnapshot()),
        };
        // Zero width with weight 1 splits the row into four equal columns, whatever the label
        // lengths.
        for (View b : buttons) modes.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        above.addView(modes);
        LinearLayout.LayoutParams aboveLp = ui.fullWidth(0);
        aboveLp.bottomMargin = ui.dp(14);
        root.addView(above, aboveLp);

        // First binding of the shared player; onShow repeats this each time the tab is shown
        // again.
        ExoPlayer player = host.player();
        playerView.setPlayer(player);
        // Zoom wirkt auf die darunterliegende Video-Surface.
        zoom.setTarget(playerView.getVideoSurfaceView());
        player.addListener(errors);

        sponsor = new SponsorCard(host, "live");
        root.addView(sponsor.view());

        LinearLayout weather = ui.column();
        weather.addView(ui.overline(host.getString(R.string.weather_label)));
        weather.addView(ui.title(host.getString(R.string.weather_heading)));
        weatherHint = ui.body(host.getString(R.string.weather_loading));
        weather.addView(weatherHint);
        String[] weatherLabels = {
                host.getString(R.string.weather_temp), host.getString(R.string.weather_humidity),
                host.getString(R.string.weather_wind), host.getString(R.string.weather_pressure)};
        // Zwei Reihen zu je zwei Kacheln.
        for (int row = 0; row < 2; row++) {
            LinearLayout pair = ui.row();
            pair.setPadding(0, ui.dp(10), 0, 0);
            for (int col = 0; col < 2; col++) {
                // For example, row 1 and col 0 give idx 2, the wind tile with its label
                // weatherLabels[2].
                int idx = row * 2 + col;
                weatherValues[idx] = new TextView(host);
                weatherValues[idx].setText("–");
                LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // Only the right tile of each pair gets a left margin, leaving a 10 dp gap between
                // the two.
                if (col == 1) cell.leftMargin = ui.dp(10);
                pair.addView(ui.tile(weatherValues[idx], weatherLabels[idx]), cell);
            }
            weather.addView(pair);
        }
        root.addView(ui.card(weather));
        // Called only from build; refresh and onShow do not reload the weather.
        loadWeather();
    }

    /** Punkt in der Live-Pille: grün bei Live, sonst rot. */
    private void setBadgeDot(boolean live) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(live ? 0xFF5EF0B4 : 0xFFFF5A5F);
        dot.setSize(ui.dp(8), ui.dp(8));
        // Relative start position puts the dot before the text in both left-to-right and
        // right-to-left layouts.
        liveBadge.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
    }

    @Override
    void onShow() {
        // onHide let go of the shared player, so the tab takes it back each time it is shown.
        ExoPlayer player = host.player();
        playerView.setPlayer(player);
        // Removing first keeps the listener from being registered twice when it is still attached
        // from build or an earlier show.
        player.removeListener(errors);
        player.addListener(errors);
        // Showing the tab always switches back to the live stream, even if a timelapse was playing
        // before it was hidden.
        playLive();
    }

    @Override
    void onHide() {
        ExoPlayer player = host.player();
        // The listener goes first so errors raised while another screen uses the player do not
        // write into this tab's caption.
        player.removeListener(errors);
        player.pause();
        playerView.setPlayer(null);
    }

    @Override
    void refresh() {
        // Reloads only the stream by setting a fresh media item; the weather card stays as it is.
        playLive();
    }

    @Override
    void onSponsors() {
        sponsor.update();
    }

    @Override
    void onStatus(Api.Status status) {
        snapshotUrl = status.snapshotUrl;
        snapshotName = status.snapshotName;
        // Any one of the three flags counts as offline; for example reachable with no maintenance
        // but an unhealthy stream shows the hint and a red dot.
        boolean offline = !status.reachable || status.maintenance || !status.streamHealthy;
        statusHint.setVisibility(offline ? View.VISIBLE : View.GONE);
        statusHint.setText(offline ? host.getString(R.string.live_offline_hint) : "");
        setBadgeDot(!offline);
    }

    private void playLive() {
        viewerLabel.setText(R.string.viewer_live);
        liveBadge.setVisibility(View.VISIBLE);
        play(host.api().liveStreamUrl());
    }

    private void play(String url) {
        ExoPlayer player = host.player();
        // Replaces whatever item was set before, live or timelapse, then prepares and starts it;
        // callers run this on the UI thread.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    private void playLatestTimelapse() {
        viewerLabel.setText(R.string.viewer_timelapse_loading);
        // Live-Pille aus, solange kein Livebild zu sehen ist.
        liveBadge.setVisibility(View.GONE);
        // The list is fetched off the UI thread, and every change to views or the player is posted
        // back through runOnUi.
        host.executor().execute(() -> {
            try {
                List<Api.Video> videos = host.api().videos();
                host.runOnUi(() -> {
                    if (videos.isEmpty()) {
                        viewerLabel.setText(R.string.no_daily_timelapse);
                        return;
                    }
                    // The first entry of the list is the one played as the latest timelapse.
                    Api.Video latest = videos.get(0);
                    viewerLabel.setText(host.getString(R.string.viewer_timelapse,
                            MediaScreen.dayTitle(host, latest)));
                    play(latest.url);
                });
            } catch (Exception e) {
                // A failure only changes the caption: the badge stays hidden and the player keeps
                // its current item.
                host.runOnUi(() -> viewerLabel.setText(
                        host.getString(R.string.error_timelapse, e.getMessage())));
            }
        });
    }

    /** Lädt den aus dem Status bekannten Snapshot herunter. */
    private void saveSnapshot() {
        // Empty until a status update supplies a URL, or when the status itself carries an empty
        // one.
        if (snapshotUrl.isEmpty()) {
            host.toast(R.string.no_snapshot);
            return;
        }
        host.download(snapshotUrl, snapshotName);
    }

    /** Aktuelles Wetter vor Ort von Open-Meteo. */
    private void loadWeather() {
        host.executor().execute(() -> {
            try {
                // Fixed coordinates; only the four current fields are requested and no unit
                // parameters are passed, so the suffixes below follow Open-Meteo's default units.
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://api.open-meteo.com/v1/forecast?latitude=47.278682&longitude=8.860951"
                                + "&current=temperature_2m,relative_humidity_2m,wind_speed_10m,surface_pressure")
                        .openConnection();
                String[] values;
                try {
                    // Timeouts of 6 s to connect and 8 s to read; when they expire the exception
                    // ends up in the outer catch.
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(8000);
                    JSONObject current = new JSONObject(Api.readAll(connection.getInputStream())).getJSONObject("current");
                    // Humidity and pressure are rounded to whole numbers; for example 71.6 becomes
                    // "72 %" and 1013.4 becomes "1013 hPa".
                    values = new String[] {
                            ui.decimal(current.optDouble("temperature_2m")) + " °C",
                            Math.round(current.optDouble("relative_humidity_2m")) + " %",
                            ui.decimal(current.optDouble("wind_speed_10m")) + " km/h",
                            Math.round(current.optDouble("surface_pressure")) + " hPa"};
                } finally {
                    // Runs even when reading or parsing throws, so the connection is released on
                    // every path.
                    connection.disconnect();
                }
                // All four strings are built before posting, so the tiles receive either every
                // value or none.
                host.runOnUi(() -> {
                    weatherHint.setVisibility(View.GONE);
                    for (int i = 0; i < values.length; i++) weatherValues[i].setText(values[i]);
                });
            } catch (Exception e) {
                // The tiles keep their "–" placeholders; only the hint text switches to the error
                // message.
                Log.w("cAurora", "Wetter nicht geladen", e);
                host.runOnUi(() -> weatherHint.setText(R.string.weather_error));
            }
        });
    }
}
