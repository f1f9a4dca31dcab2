/*
 * Drives the events tab of a launched MainActivity and checks the listed count, the category
 * filters, playback and download of one event, and the empty and failed states. Rows are counted
 * by label over Device.shown, so only views that are visible and have no hidden parent count.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class EventsScreenTest extends AppCase {

    /**
     * Counts the shown views whose text, or content description if there is no text, equals label
     * exactly. A view under a hidden parent is never counted.
     */
    private long rows(String label) {
        return Device.shown(screen()).stream().filter(view -> label.equals(Device.label(view))).count();
    }

    @Test
    public void listsEventsWithFiltersThatSurviveAReload() throws Exception {
        launch();
        tap(activity().getString(R.string.nav_events));
        awaitText(R.string.event_count, 4);
        assertEquals(3, rows(activity().getString(R.string.category_cars)));
        // Choosing birds changes the counts from 3 cars to 1 car and 3 birds.
        tap(activity().getString(R.string.category_birds));
        assertEquals(1, rows(activity().getString(R.string.category_cars)));
        assertEquals(3, rows(activity().getString(R.string.category_birds)));
        // Tapping the events tab twice reloads it. The unchanged counts afterwards show that the
        // chosen filter survives the reload.
        tap(activity().getString(R.string.nav_events));
        tap(activity().getString(R.string.nav_events));
        awaitText(R.string.event_count, 4);
        assertEquals(3, rows(activity().getString(R.string.category_birds)));
        assertEquals(1, rows(activity().getString(R.string.category_cars)));
    }

    @Test
    public void playsAndDownloadsAnEvent() throws Exception {
        launch();
        tap(activity().getString(R.string.nav_events));
        awaitText(R.string.watch);
        tap(R.string.download);
        // The download's URI and its destination file name both come from the same event video,
        // event_202612161342.mp4.
        assertEquals(BuildConfig.DEFAULT_BASE_URL + "/media/events/cars/event_202612161342.mp4",
                shadowOf(lastDownload()).getUri().toString());
        assertEquals("event_202612161342.mp4", shadowOf(lastDownload()).getDestination().getLastPathSegment());
        tap(R.string.watch);
        assertTrue(shows(R.string.close));
        // Watch opens the player with close shown, and it plays the same URL that was downloaded.
        assertEquals(BuildConfig.DEFAULT_BASE_URL + "/media/events/cars/event_202612161342.mp4",
                activity().player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void saysWhenThereAreNoEvents() throws Exception {
        // The events are deleted before launch, so the very first load is empty: both the
        // no-events text and a count of 0 must appear.
        delete("media/events");
        launch();
        tap(activity().getString(R.string.nav_events));
        awaitText(R.string.no_ai_events);
        assertTrue(shows(R.string.event_count, 0));
    }

    @Test
    public void showsTheErrorWhenEventsFail() throws Exception {
        launch();
        // The server is stopped only after launch, so the first screen loads and only the events
        // request fails. The error text is matched by its start, formatted with an empty argument.
        stubs.StubServer.stop();
        tap(activity().getString(R.string.nav_events));
        await(() -> showsStart(activity().getString(R.string.ai_error, "")));
        assertFalse(shows(R.string.no_ai_events));
        // No Chip is shown anywhere, so no category filters appear when loading fails.
        for (View view : Device.shown(screen())) assertFalse(view instanceof com.google.android.material.chip.Chip);
    }
}
