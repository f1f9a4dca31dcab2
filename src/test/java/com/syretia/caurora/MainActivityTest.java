/*
 * Checks MainActivity as a whole: the header, the status line and the four-tab bottom navigation
 * at start; how the status reports maintenance, a stale stream and an unreachable server; the
 * status refresh after a minute and on reselect; handing the shared player to fullscreen and back;
 * and back presses that reach the current screen before the activity.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MainActivityTest extends AppCase {

    @Test
    public void startsWithHeaderStatusAndTheLiveTab() throws Exception {
        // Only create has run at this point, so the header and the checking status must already
        // show before start, resume and visible. Only after those calls is online_stream awaited.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(shows(R.string.header_title));
        assertTrue(shows(R.string.status_checking));
        controller.start().resume().visible();
        awaitText(R.string.online_stream);
        assertTrue(shows(R.string.live_heading));
        // Device.tabs returns the first shown BottomNavigationView, or the screen itself if there
        // is none. The cast therefore fails if the navigation is hidden.
        BottomNavigationView navigation = (BottomNavigationView) Device.tabs(screen());
        assertEquals(4, navigation.getMenu().size());
        assertEquals(activity().getString(R.string.nav_settings), navigation.getMenu().getItem(3).getTitle());
        assertEquals(0, navigation.getSelectedItemId());
    }

    @Test
    public void statusShowsMaintenance() throws Exception {
        // An empty maintenance file is enough for the status to report maintenance.
        file("maintenance", "");
        launch();
        assertTrue(shows(R.string.maintenance_active));
        assertTrue(shows(R.string.live_offline_hint));
    }

    @Test
    public void statusShowsAStaleStream() throws Exception {
        delete("media/live");
        launch();
        assertTrue(shows(R.string.api_stream_stale));
        assertTrue(shows(R.string.live_offline_hint));
    }

    @Test
    public void statusShowsAnUnreachableServer() throws Exception {
        stubs.StubServer.stop();
        launch();
        assertTrue(shows(R.string.server_unreachable_short));
        assertTrue(shows(R.string.live_offline_hint));
    }

    @Test
    public void statusIsCheckedAgainEveryMinute() throws Exception {
        launch();
        assertTrue(shows(R.string.online_stream));
        file("maintenance", "");
        // Settling for 500 ms is not enough for the new maintenance file to show. Only idling the
        // main looper for 60 seconds runs the next status check.
        Device.settle(500);
        assertTrue(shows(R.string.online_stream));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitText(R.string.maintenance_active);
    }

    @Test
    public void reselectingTheTabRefreshesScreenStatusAndSponsors() throws Exception {
        launch();
        // Both data changes happen after launch. Only reselecting the already chosen live tab can
        // bring in maintenance and drop the sponsor.
        file("maintenance", "");
        file("sponsors.json", "{\"enabled\":false}");
        tap(activity().getString(R.string.nav_live));
        awaitText(R.string.maintenance_active);
        await(() -> !shows("Bergbahn Beispiel"));
    }

    @Test
    public void fullscreenTakesTheSharedPlayerAndGivesItBack() throws Exception {
        launch();
        PlayerView live = playerView();
        Player player = activity().player();
        assertSame(player, live.getPlayer());
        // Fullscreen detaches the player from the live PlayerView, leaving it null. Close
        // reattaches the very same instance.
        tap(R.string.fullscreen);
        assertNull(live.getPlayer());
        assertTrue(shows(R.string.close));
        tap(R.string.close);
        assertFalse(shows(R.string.close));
        assertSame(player, live.getPlayer());
    }

    @Test
    public void playButtonsPlayTheirUrlFullscreenAndAFailureSaysSo() throws Exception {
        launch();
        tap(activity().getString(R.string.nav_events));
        awaitText(R.string.watch);
        // The events are deleted after the list has loaded. The player still gets the event URL,
        // and then the video_failed toast appears.
        delete("media/events");
        tap(R.string.watch);
        assertEquals(BuildConfig.DEFAULT_BASE_URL + "/media/events/cars/event_202612161342.mp4",
                activity().player().getCurrentMediaItem().localConfiguration.uri.toString());
        await(() -> activity().getString(R.string.video_failed).equals(lastToast()));
        tap(R.string.close);
        assertFalse(shows(R.string.close));
    }

    @Test
    public void backAsksTheScreenFirst() throws Exception {
        launch();
        tap(activity().getString(R.string.nav_media));
        awaitText(R.string.view_all_photos);
        tap(R.string.view_all_photos);
        assertTrue(shows(R.string.gallery));
        // The first back press closes the gallery and returns to the media overview without
        // finishing. Only the second one finishes the activity.
        activity().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shows(R.string.view_all_photos));
        assertFalse(activity().isFinishing());
        activity().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity().isFinishing());
    }
}
