/*
 * Builds the app's single window in code: a header whose status line reflects the last server
 * answer, a scrolling page holding the current tab's view, and a bottom navigation whose item ids
 * are indexes into screens. Status checks and sponsor loads run on a four-thread pool and come
 * back through runOnUi on the main looper, which hands each result to every screen. A status loop
 * reposts itself every minute between onStart and onStop. Full-screen layers are added to the root
 * FrameLayout above everything else, and the latest one is kept in overlay and onClose, so back
 * closes it before asking the shown screen. Screens reach the shared services through the
 * package-private accessors.
 */
package com.syretia.caurora;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one activity: header with the server status, the shown tab's page, the bottom
 * navigation, and the full-screen player and image viewer over them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Preference file name and key that SettingsScreen reads and writes too; the status key
     * defaults to true wherever it is read.
     */
    static final String PREFERENCES = "caurora";
    static final String SHOW_STATUS = "show_status";
    private static final String TAB = "tab";
    /**
     * Milliseconds between status checks: one minute.
     */
    private static final long STATUS_INTERVAL = 60_000;

    /**
     * Shared by every screen and by image loads; shutdownNow in onDestroy interrupts running tasks
     * and drops queued ones.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Both the status loop and every runOnUi action go through this handler, so
     * removeCallbacksAndMessages(null) clears them all at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checks, then reposts itself; onStart posts it once and onStop removes it, so only one loop
     * runs while the activity is started.
     */
    private final Runnable statusLoop = new Runnable() {
        @Override
        public void run() {
            checkStatus();
            handler.postDelayed(this, STATUS_INTERVAL);
        }
    };

    private SharedPreferences preferences;
    private Ui ui;
    private Api api;
    private ExoPlayer player;
    /**
     * Replaced, never changed in place, when a load lands; it starts empty, so sponsor cards stay
     * hidden until then.
     */
    private List<Api.Sponsor> sponsors = new ArrayList<>();

    private FrameLayout root;
    private TextView status;
    private ScrollView page;
    private LinearLayout content;
    /**
     * A screen's index here is its navigation item id and the tab number kept across recreation.
     */
    private Screen[] screens;
    /**
     * Null only until the show call at the end of onCreate.
     */
    private Screen shown;
    /** The open full-screen player or image viewer, and what closing it does. */
    private View overlay;
    /**
     * Runs after the layer is removed; null when closing needs nothing more, as for images.
     */
    private Runnable onClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else, since the language migration and the status visibility both
        // use it.
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        LanguageSettings.migrateLegacy(preferences);
        ui = new Ui(this);
        api = new Api(BuildConfig.DEFAULT_BASE_URL);
        // One player for the whole activity, handed out through player() and released in
        // onDestroy.
        player = new ExoPlayer.Builder(this).build();

        LinearLayout frame = ui.column();
        LinearLayout header = ui.column();
        header.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(8));
        header.addView(ui.title(getString(R.string.header_title)));
        status = ui.body(getString(R.string.status_checking));
        header.addView(status);
        frame.addView(header);

        content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));
        // Live's video reaches into the side padding.
        content.setClipToPadding(false);
        content.setClipChildren(false);
        page = new ScrollView(this);
        page.addView(content);
        // Height 0 with weight 1 gives the page all the height the header and navigation leave.
        frame.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The order must match labels and icons, since all three are read by the same index.
        screens = new Screen[] {
                new LiveScreen(this), new EventsScreen(this), new MediaScreen(this), new SettingsScreen(this)};
        int[] labels = {R.string.nav_live, R.string.nav_events, R.string.nav_media, R.string.nav_settings};
        int[] icons = {R.drawable.ic_nav_live, R.drawable.ic_nav_events, R.drawable.ic_nav_media,
                R.drawable.ic_nav_settings};
        BottomNavigationView navigation = new BottomNavigationView(this);
        for (int i = 0; i < screens.length; i++) {
            // Id and order are both i, so the listener can index screens with getItemId directly.
            navigation.getMenu().add(Menu.NONE, i, i, labels[i]).setIcon(icons[i]);
        }
        // A recreated activity (new theme or language) shows the tab it showed before. Checked
        // before the listeners are set, so this only marks the item and the tab is shown once.
        int tab = savedInstanceState == null ? 0 : savedInstanceState.getInt(TAB);
        navigation.setSelectedItemId(tab);
        // Hides the old screen and shows the chosen one.
        navigation.setOnItemSelectedListener(item -> {
            show(screens[item.getItemId()]);
            return true;
        });
        // Tapping the tab already shown reloads its data, the status line and the sponsors.
        navigation.setOnItemReselectedListener(item -> refresh());
        frame.addView(navigation);

        root = new FrameLayout(this);
        root.addView(frame);
        setContentView(root);
        updateStatusVisibility();

        // Back closes an open layer first, then lets the shown screen handle it, and only then
        // falls through to the default.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (overlay != null) {
                    closeOverlay();
                } else if (!shown.onBack()) {
                    // Disabling this callback lets the dispatcher reach the activity's default
                    // behaviour; it is enabled again at once so later presses are caught.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        // Shown here, after the listeners and the back callback exist, so the restored tab is
        // shown exactly once.
        show(screens[tab]);
        // The first status check comes from the loop posted in onStart, not from here.
        loadSponsors();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown screen's index, e.g. 2 for Media, which onCreate reads back as the tab
        // to select.
        outState.putInt(TAB, Arrays.asList(screens).indexOf(shown));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first check runs as soon as the main looper gets to it, then once a minute.
        handler.post(statusLoop);
    }

    @Override
    protected void onStop() {
        // A check already running on the executor can still deliver its answer after this.
        handler.removeCallbacks(statusLoop);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending loop run and runOnUi action before the player and the pool go.
        handler.removeCallbacksAndMessages(null);
        player.release();
        executor.shutdownNow();
        super.onDestroy();
    }

    Ui ui() {
        return ui;
    }

    Api api() {
        return api;
    }

    ExecutorService executor() {
        return executor;
    }

    ExoPlayer player() {
        return player;
    }

    List<Api.Sponsor> sponsors() {
        return sponsors;
    }

    /** Runs on the main thread, unless the activity is gone by then. */
    void runOnUi(Runnable action) {
        handler.post(() -> {
            if (!isDestroyed()) action.run();
        });
    }

    void toast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows the view as the page, from its top. */
    void replaceContent(View view) {
        content.removeAllViews();
        content.addView(view, ui.fullWidth(0));
        // Without this a new tab would open at the previous tab's scroll offset.
        page.scrollTo(0, 0);
    }

    void updateStatusVisibility() {
        // Defaults to shown, like the switch in SettingsScreen.
        status.setVisibility(preferences.getBoolean(SHOW_STATUS, true) ? View.VISIBLE : View.GONE);
    }

    private void show(Screen next) {
        // On the first call nothing is shown yet, so no screen is hidden.
        if (shown != null) shown.onHide();
        shown = next;
        replaceContent(next.view());
        next.onShow();
    }

    private void refresh() {
        shown.refresh();
        checkStatus();
        loadSponsors();
    }

    private void checkStatus() {
        executor.execute(() -> {
            Api.Status answer = api.status();
            runOnUi(() -> {
                // Checked in this order: unreachable, then maintenance, then a stale stream; a
                // reachable server in maintenance with an unhealthy stream shows the maintenance
                // text.
                status.setText(!answer.reachable ? R.string.server_unreachable_short
                        : answer.maintenance ? R.string.maintenance_active
                        : !answer.streamHealthy ? R.string.api_stream_stale
                        : R.string.online_stream);
                // Every screen gets the answer, whether shown or not.
                for (Screen screen : screens) screen.onStatus(answer);
            });
        });
    }

    private void loadSponsors() {
        executor.execute(() -> {
            List<Api.Sponsor> loaded = api.sponsors();
            runOnUi(() -> {
                // Assigned on the main thread, where screens read it, then each screen is told the
                // list changed.
                sponsors = loaded;
                for (Screen screen : screens) screen.onSponsors();
            });
        });
    }

    /**
     * Without a URL the shared player moves from {@code view} to full screen and back on close;
     * with one, it plays that URL full screen.
     */
    void playFullscreen(String url, PlayerView view) {
        PlayerView full = new PlayerView(this);
        full.setBackgroundColor(Color.BLACK);
        if (url == null) {
            // Moves the playing video to the new view without restarting it; the close action
            // moves it back to the inline view.
            PlayerView.switchTargetView(player, view, full);
            showOverlay(full, () -> PlayerView.switchTargetView(player, full, view));
            return;
        }
        // Kept in a local so the close action removes exactly this listener.
        Player.Listener errors = new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                toast(R.string.video_failed);
            }
        };
        player.addListener(errors);
        full.setPlayer(player);
        // Replaces whatever media the shared player held.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
        showOverlay(full, () -> {
            player.removeListener(errors);
            // Stops this URL's playback and detaches the view, so the player is free for other
            // screens.
            player.stop();
            full.setPlayer(null);
        });
    }

    void showImage(String url, String name) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);
        // The frame stays put and takes the touches; only the image inside it zooms.
        FrameLayout frame = new FrameLayout(this);
        frame.addView(image);
        frame.setOnTouchListener(new ZoomTouchListener(this, image));
        ui.loadInto(executor, url, image);
        // No close action: the image goes away with its layer.
        showOverlay(frame, null,
                ui.smallIcon(R.drawable.ic_action_download, getString(R.string.save), false,
                        v -> download(url, name)),
                ui.smallIcon(R.drawable.ic_action_share, getString(R.string.share), false, v -> share(url)));
    }

    private void showOverlay(View shownView, Runnable closing, View... actions) {
        FrameLayout layer = new FrameLayout(this);
        layer.setBackgroundColor(Color.BLACK);
        // A clickable layer takes the touches, so nothing reaches the page beneath it.
        layer.setClickable(true);
        layer.addView(shownView);
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.END);
        bar.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        for (View action : actions) bar.addView(action);
        // Close is always the last button, after any given actions.
        bar.addView(ui.smallIcon(R.drawable.ic_close, getString(R.string.close), true, v -> closeOverlay()));
        layer.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // From here back presses close this layer.
        overlay = layer;
        onClose = closing;
        // Added last, so it draws over the frame and any earlier child.
        root.addView(layer);
    }

    private void closeOverlay() {
        // Removed before onClose runs, so the player moves back only once the layer is gone.
        root.removeView(overlay);
        overlay = null;
        if (onClose != null) onClose.run();
        onClose = null;
    }

    /** The system's download manager fetches the file into Downloads. */
    void download(String url, String filename) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        // Shown once the request is queued, not when the file arrives.
        toast(R.string.download_started);
    }

    void share(String url) {
        // Sends the URL as plain text; the chooser lets the user pick the receiving app.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    void open(String url) {
        // Hands the URL to whichever app handles viewing it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
