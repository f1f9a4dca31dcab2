/*
 * Base for the Robolectric tests that run the whole app: the server starts before each test class,
 * every test gets its own temporary copy of stubs/ named by the stubs.root system property, and
 * teardown takes the activity through pause, stop and destroy. Helpers find views by their text,
 * wait by letting the app run in short steps, tap, change the stub files, and read back toasts,
 * started activities and download requests.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The app as its user runs it, against the stand-in server, which answers from a fresh copy of
 * stubs/ for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Receiver.class, Device.Widgets.class})
public abstract class AppCase {
    protected Path data;
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        stubs.StubServer.start();
    }

    @Before
    public void copyData() throws IOException {
        data = Files.createTempDirectory("stubs");
        try (Stream<Path> files = Files.walk(Paths.get("stubs"))) {
            // Files.walk lists a directory before its contents, so each directory exists before
            // its files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Each path relative to stubs/ is rebuilt under the temporary directory, e.g.
                // stubs/a/b.json becomes data/a/b.json.
                Path copy = data.resolve(Paths.get("stubs").relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Cleared again in close().
        System.setProperty("stubs.root", data.toString());
    }

    @After
    public void close() throws Exception {
        // The controller is null when a test never launched the app.
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("stubs.root");
        stubs.StubServer.start();
    }

    MainActivity launch() throws Exception {
        // setup() takes the activity through create, start and resume; the wait then holds until
        // the first status answer has replaced the checking text.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !shows(RuntimeEnvironment.getApplication().getString(R.string.status_checking)));
        return controller.get();
    }

    MainActivity activity() {
        return controller.get();
    }

    View screen() {
        return controller.get().getWindow().getDecorView();
    }

    boolean shows(String text) {
        return Device.find(text, screen()) != null;
    }

    boolean shows(int text, Object... arguments) {
        return shows(activity().getString(text, arguments));
    }

    PlayerView playerView() {
        for (View view : Device.shown(screen())) {
            if (view instanceof PlayerView) return (PlayerView) view;
        }
        return null;
    }

    /** Two quick taps, then the zoom's animation. */
    void doubleTap(View view) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            // The second tap comes 100 ms after the first, each lifted 20 ms after it lands, at
            // the same point.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + tap * 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + tap * 100 + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        Device.settle(400);
    }

    /** Whether a shown view's text starts so. */
    boolean showsStart(String start) {
        return Device.shown(screen()).stream().anyMatch(view ->
                Device.label(view) != null && Device.label(view).startsWith(start));
    }

    /** Lets the app work until the condition holds; fails after ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms; a condition already true returns before any waiting.
        for (int waited = 0; waited < 10_000; waited += 50) {
            if (condition.getAsBoolean()) return;
            Device.settle(50);
        }
        fail("still waiting after ten seconds");
    }

    void awaitText(String text) throws InterruptedException {
        await(() -> shows(text));
    }

    void awaitText(int text, Object... arguments) throws InterruptedException {
        awaitText(activity().getString(text, arguments));
    }

    /** Taps a tab of the bottom navigation with that label first, else the first shown view. */
    void tap(String text) {
        // Tabs are searched first, so a tab wins over page text with the same label.
        View view = Device.find(text, Device.tabs(screen()), screen());
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    void tap(int text) {
        tap(activity().getString(text));
    }

    void file(String path, String content) throws IOException {
        // The path is relative to this test's copy of stubs/.
        Files.write(data.resolve(path), content.getBytes());
    }

    void delete(String path) throws IOException {
        try (Stream<Path> files = Files.walk(data.resolve(path))) {
            files.sorted((a, b) -> b.getNameCount() - a.getNameCount()).map(Path::toFile).forEach(File::delete);
        }
    }

    String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The newest request the download manager got. */
    DownloadManager.Request lastDownload() {
        List<DownloadManager.Request> requests = Device.downloads(activity());
        // Null when no request was made.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }
}
