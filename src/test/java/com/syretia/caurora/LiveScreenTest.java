/*
 * Checks the live tab: which URL the activity's shared player plays as the user switches between
 * the live stream and the latest timelapse, double-tap zoom on the video surface, saving a status
 * snapshot through the download manager, and the weather readings. Several tests stop the stub
 * server or delete stub data first, to reach the empty and error texts.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.media3.ui.PlayerView;

import org.junit.Test;

import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

public class LiveScreenTest extends AppCase {

    /**
     * The URI of the player's current media item. Tests compare it with the live stream URL or
     * with a video URL.
     */
    private String playing() {
        return activity().player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void playsTheLiveStreamEachTimeTheTabIsShown() throws Exception {
        launch();
        assertEquals(activity().api().liveStreamUrl(), playing());
        tap(activity().getString(R.string.latest_timelapse));
        awaitText(R.string.viewer_timelapse, "Wednesday, 16. December 2026");
        // Leaving for events and coming back must switch the player back to the live stream. The
        // live PlayerView must also hold the very same player instance again.
        tap(activity().getString(R.string.nav_events));
        tap(activity().getString(R.string.nav_live));
        assertEquals(activity().api().liveStreamUrl(), playing());
        assertSame(activity().player(), playerView().getPlayer());
    }

    @Test
    public void playsTheLatestTimelapseAndTheLiveImageAgain() throws Exception {
        launch();
        tap(activity().getString(R.string.latest_timelapse));
        awaitText(R.string.viewer_timelapse, "Wednesday, 16. December 2026");
        // The video that plays is the daily video of 16 December 2026, the date shown above.
        assertEquals(BuildConfig.DEFAULT_BASE_URL + "/media/videos/daily_video_20261216.mp4", playing());
        // The live image button switches the player back from the timelapse to the live stream.
        tap(activity().getString(R.string.live_image));
        assertTrue(shows(R.string.viewer_live));
        assertEquals(activity().api().liveStreamUrl(), playing());
    }

    @Test
    public void saysWhenThereIsNoTimelapse() throws Exception {
        delete("media/videos");
        launch();
        tap(activity().getString(R.string.latest_timelapse));
        awaitText(R.string.no_daily_timelapse);
    }

    @Test
    public void saysWhenTheTimelapseFails() throws Exception {
        launch();
        stubs.StubServer.stop();
        tap(activity().getString(R.string.latest_timelapse));
        await(() -> showsStart(activity().getString(R.string.error_timelapse, "")));
    }

    @Test
    public void doubleTapZoomsTheLiveVideo() throws Exception {
        launch();
        PlayerView view = playerView();
        doubleTap(view);
        // A double tap scales the video surface to 2x, within 0.01.
        assertEquals(2f, view.getVideoSurfaceView().getScaleX(), 0.01f);
    }

    @Test
    public void savesTheStatusSnapshot() throws Exception {
        launch();
        tap(activity().getString(R.string.save_snapshot));
        assertEquals(BuildConfig.DEFAULT_BASE_URL + "/media/gallery/snapshot_202612161600.jpg",
                shadowOf(lastDownload()).getUri().toString());
        // The snapshot is saved under the Download folder with its own file name, and a
        // download_started toast confirms it.
        assertTrue(shadowOf(lastDownload()).getDestination().getPath().endsWith("/Download/snapshot_202612161600.jpg"));
        assertEquals(activity().getString(R.string.download_started), lastToast());
    }

    @Test
    public void hasNoSnapshotToSaveWithoutTheServer() throws Exception {
        // The server is stopped before launch, so there is no snapshot to save and tapping only
        // shows the no_snapshot toast.
        stubs.StubServer.stop();
        launch();
        tap(activity().getString(R.string.save_snapshot));
        assertEquals(activity().getString(R.string.no_snapshot), lastToast());
    }

    @Test
    public void showsTheWeatherAtTheCamera() throws Exception {
        List<String> lines = Files.readAllLines(data.resolve("weather.csv"));
        String[] reading = lines.get(1 + ZonedDateTime.now(ZoneOffset.UTC).getHour()).split(",");
        launch();
        // String.format uses the default locale for the decimals. Pressure is rounded to a whole
        // number, so 1013.6 would read 1014 hPa.
        awaitText(String.format("%.1f °C", Double.parseDouble(reading[1])));
        assertTrue(shows(reading[2] + " %"));
        assertTrue(shows(String.format("%.1f km/h", Double.parseDouble(reading[3]))));
        assertTrue(shows(Math.round(Double.parseDouble(reading[4])) + " hPa"));
    }

    @Test
    public void saysWhenTheWeatherFails() throws Exception {
        delete("weather.csv");
        launch();
        awaitText(R.string.weather_error);
        // Without weather data the error text shows, and an en dash is shown in place of a
        // reading.
        assertTrue(shows("–"));
    }
}
