/*
 * Covers the media tab: the overview with its counts, the latest timelapse cover, the day calendar
 * and the photo strip; the video list of a single day; the photo gallery and its viewer; and an
 * error card that retries. Download requests, share chooser intents and the player's current item
 * are read back to confirm which media URL each button used. Native graphics mode decodes bitmaps
 * for real, so the cover can be compared pixel by pixel with a snapshot file.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Pictures are decoded for real here, so a test can tell them apart. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaScreenTest extends AppCase {
    /**
     * Base of every expected media URL, as in MEDIA + "videos/daily_video_20261216.mp4".
     */
    private static final String MEDIA = BuildConfig.DEFAULT_BASE_URL + "/media/";

    private void openMedia() throws Exception {
        launch();
        tap(activity().getString(R.string.nav_media));
        awaitText(R.string.view_all_photos);
    }

    /**
     * ImageViews have no text, so Device.label gives their content description. Photos are the
     * shown images whose description starts with snapshot_, in drawing order.
     */
    private List<ImageView> photos() {
        return Device.shown(screen()).stream().filter(view -> view instanceof ImageView
                && Device.label(view) != null && Device.label(view).startsWith("snapshot_"))
                .map(view -> (ImageView) view).collect(Collectors.toList());
    }

    /**
     * Expects the next started intent to be a chooser, and returns the EXTRA_TEXT of the intent
     * wrapped in its EXTRA_INTENT.
     */
    private String sharedText() {
        Intent chooser = nextStarted();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void overviewShowsCountsLatestTimelapseCalendarAndPhotos() throws Exception {
        openMedia();
        assertTrue(shows(R.string.media_counts, 3, 8));
        // Device.find climbs to the nearest clickable parent when the labelled view is not
        // clickable itself. The ImageView cast therefore needs the cover image itself to carry the
        // date as its label.
        ImageView cover = (ImageView) Device.find("Wednesday, 16. December 2026", screen());
        await(() -> cover.getDrawable() != null);
        byte[] noon = Files.readAllBytes(data.resolve("media/gallery/snapshot_202612161230.jpg"));
        // The cover must be the decoded 12:30 snapshot of that day, compared bitmap to bitmap with
        // sameAs.
        assertTrue(BitmapFactory.decodeByteArray(noon, 0, noon.length).sameAs(((BitmapDrawable) cover.getDrawable()).getBitmap()));
        assertTrue(shows("Tuesday, 15. December 2026"));
        assertTrue(shows("Monday, 14. December 2026"));
        // The overview shows 4 photos, against the 8 shown in the gallery.
        assertEquals(4, photos().size());
        // Download, share and play on the overview all use the timelapse of 16 December.
        tap(R.string.download);
        assertEquals(MEDIA + "videos/daily_video_20261216.mp4", shadowOf(lastDownload()).getUri().toString());
        tap(R.string.share);
        assertEquals(MEDIA + "videos/daily_video_20261216.mp4", sharedText());
        tap(R.string.play_timelapse);
        assertEquals(MEDIA + "videos/daily_video_20261216.mp4",
                activity().player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void calendarShowsAtMostFourteenDays() throws Exception {
        // Copies the 14 December video as 1 to 13 November 2026; day 3, for example, gives
        // daily_video_20261103.mp4. The newest fourteen days are then 16 to 14 December and 13
        // down to 3 November. That makes 2 November the fifteenth, which must not show.
        for (int day = 1; day <= 13; day++) {
            Files.copy(data.resolve("media/videos/daily_video_20261214.mp4"),
                    data.resolve(String.format("media/videos/daily_video_202611%02d.mp4", day)));
        }
        openMedia();
        assertTrue(shows("Tuesday, 3. November 2026"));
        assertFalse(shows("Monday, 2. November 2026"));
    }

    @Test
    public void anErrorCardRetries() throws Exception {
        launch();
        // The server stops after launch, so only the media request fails. Restarting it and
        // tapping status_refresh on the error card must load the overview.
        stubs.StubServer.stop();
        tap(activity().getString(R.string.nav_media));
        awaitText(R.string.error);
        assertTrue(showsStart(activity().getString(R.string.error_media, "")));
        stubs.StubServer.start();
        tap(R.string.status_refresh);
        awaitText(R.string.view_all_photos);
    }

    @Test
    public void aDayListsItsVideosAndGoesBack() throws Exception {
        openMedia();
        // Tapping a date opens that day, which hides the overview and lists one video for 15
        // December.
        tap("Tuesday, 15. December 2026");
        assertTrue(shows(R.string.day_video_count, 1));
        assertFalse(shows(R.string.view_all_photos));
        tap(R.string.download);
        assertEquals(MEDIA + "videos/daily_video_20261215.mp4", shadowOf(lastDownload()).getUri().toString());
        tap(R.string.share);
        assertEquals(MEDIA + "videos/daily_video_20261215.mp4", sharedText());
        tap(R.string.play);
        assertEquals(MEDIA + "videos/daily_video_20261215.mp4",
                activity().player().getCurrentMediaItem().localConfiguration.uri.toString());
        // Close shuts the player opened by play before the back_to_calendar button is tapped.
        tap(R.string.close);
        tap(R.string.back_to_calendar);
        assertTrue(shows(R.string.view_all_photos));
    }

    @Test
    public void galleryOpensSharesAndZoomsPhotos() throws Exception {
        openMedia();
        tap(R.string.view_all_photos);
        assertTrue(shows(R.string.gallery_count, 8));
        assertEquals(8, photos().size());
        // In drawing order, photo 1 is the 12:30 snapshot and photo 0 the 16:00 one. A long click
        // shares the photo, and a click opens it in the viewer.
        photos().get(1).performLongClick();
        assertEquals(MEDIA + "gallery/snapshot_202612161230.jpg", sharedText());
        photos().get(0).performClick();
        assertTrue(shows(R.string.close));
        tap(R.string.save);
        assertEquals(MEDIA + "gallery/snapshot_202612161600.jpg", shadowOf(lastDownload()).getUri().toString());
        assertEquals("snapshot_202612161600.jpg", shadowOf(lastDownload()).getDestination().getLastPathSegment());
        tap(R.string.share);
        assertEquals(MEDIA + "gallery/snapshot_202612161600.jpg", sharedText());

        // The viewer is reached from its close button: the first child of the button's grandparent
        // is the frame, and the frame's first child is the image. Any change to that view tree
        // breaks these casts.
        View close = Device.find(activity().getString(R.string.close), screen());
        ViewGroup frame = (ViewGroup) ((ViewGroup) close.getParent().getParent()).getChildAt(0);
        ImageView viewer = (ImageView) frame.getChildAt(0);
        await(() -> viewer.getDrawable() != null);
        // A double tap on the frame scales the image to 2x. Closing returns to the gallery of 8.
        doubleTap(frame);
        assertEquals(2f, viewer.getScaleX(), 0.01f);
        tap(R.string.close);
        assertFalse(shows(R.string.close));
        assertTrue(shows(R.string.gallery_count, 8));
    }
}
