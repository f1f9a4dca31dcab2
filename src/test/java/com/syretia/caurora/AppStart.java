/*
 * Runs as a single JUnit test that reads commands until standard input ends, then stops the
 * server. Each accepted command is followed by step(), which renders the screen, lets the app
 * work, prints each shown view's label, saves a numbered PNG, and reports new toasts, started
 * activities and downloads. The toast and download counters remember how much was already
 * reported, so each step prints only what is new. Once placed, the widget is laid out, printed and
 * saved at every step as well.
 */
package com.syretia.caurora;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The app's start on this machine: Robolectric is the device. It starts the stand-in server,
 * launches the app as the system would, and takes commands from standard input, one a line:
 * {@code tap TEXT}, {@code hold TEXT}, {@code back}, {@code widget}. After each step it prints
 * what the screen shows and writes its picture to target/screens/NN.png.
 *
 * <p>Run by JUnit's JUnitCore (see the README); surefire does not take it for a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = {Device.Receiver.class, Device.Widgets.class})
public class AppStart {
    private ActivityController<MainActivity> controller;
    private View widget;
    // Number of the next picture, used for its file name.
    private int picture;
    // Toasts already reported, so only a newer one is printed.
    private int toasts;
    // Download requests already fetched.
    private int downloads;

    @Test
    public void run() throws Exception {
        stubs.StubServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        step("start");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Stops at end of input; blank lines are skipped.
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("back")) {
                controller.get().getOnBackPressedDispatcher().onBackPressed();
            } else if (line.equals("widget")) {
                placeWidget();
            } else if (line.startsWith("tap ") || line.startsWith("hold ")) {
                // Everything after the first space, so "tap Live now" looks for "Live now".
                String text = line.substring(line.indexOf(' ') + 1);
                View screen = controller.get().getWindow().getDecorView();
                View tabs = Device.tabs(screen);
                // Once placed, the widget is searched too, after the tabs and the screen.
                View view = widget == null ? Device.find(text, tabs, screen) : Device.find(text, tabs, screen, widget);
                // An unknown view or command skips the step, so no picture is taken for it.
                if (view == null) {
                    System.out.println("== no view shows \"" + text + "\"");
                    continue;
                }
                if (line.startsWith("tap ")) view.performClick();
                else view.performLongClick();
            } else {
                System.out.println("== unknown command: " + line);
                continue;
            }
            step(line);
            // A back press that falls through to the default finishes the activity, which ends the
            // run.
            if (controller.get().isFinishing()) {
                System.out.println("== the app closed");
                break;
            }
        }
        stubs.StubServer.stop();
    }

    /** Draws once and lets the app work as a display would, then shows and prints what it shows. */
    private void step(String name) throws Exception {
        draw(controller.get().getWindow().getDecorView());
        Device.settle(1000);
        Device.applyAppLocales(controller);
        Device.settle(1500);
        System.out.println("== " + name);
        View screen = controller.get().getWindow().getDecorView();
        print(screen);
        // Two-digit names keep the files in order: picture 3 is 03.png.
        save(screen, String.format("%02d", picture));
        if (widget != null) {
            // The widget is in no window, so it is given a fixed 640 by 360 pixels before it can
            // be drawn.
            widget.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, 640, 360);
            System.out.println("-- widget");
            print(widget);
            save(widget, String.format("%02d-widget", picture));
        }
        picture++;
        // Only the latest toast is printed, even when several appeared during the step.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Drains every activity started since the last step; a chooser's inner intent is printed
        // with its action and shared text.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() + " " : "")
                    + intent.getAction() + " " + intent.getData()
                    + (inner != null ? " (" + inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT) + ")"
                    : intent.getStringExtra(Intent.EXTRA_TEXT) != null ? " " + intent.getStringExtra(Intent.EXTRA_TEXT) : ""));
        }
        fetchDownloads();
    }

    private void print(View root) {
        for (View view : Device.shown(root)) {
            if (Device.label(view) != null) System.out.println(Device.label(view));
        }
    }

    private void save(View view, String name) throws Exception {
        // A view not yet laid out has width 0, and createBitmap rejects a zero size.
        if (view.getWidth() == 0) return;
        Bitmap bitmap = draw(view);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** As the launcher does: a new widget, which gets the system's first update. */
    private void placeWidget() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Kept so every later step renders it.
        widget = manager.getViewFor(manager.createWidget(LiveWidget.class, R.layout.widget_live));
    }

    /** As the download manager does: each new request's file into target/downloads/. */
    private void fetchDownloads() throws Exception {
        List<DownloadManager.Request> requests = Device.downloads(controller.get());
        // The counter carries over between steps, so each request is fetched only once.
        for (; downloads < requests.size(); downloads++) {
            String url = shadowOf(requests.get(downloads)).getUri().toString();
            // The file name is the last segment of the request's destination, the name download()
            // gave it.
            File file = new File("target/downloads/" + shadowOf(requests.get(downloads)).getDestination().getLastPathSegment());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("download: " + url + " -> " + file + " (" + file.length() + " bytes)");
        }
    }
}
