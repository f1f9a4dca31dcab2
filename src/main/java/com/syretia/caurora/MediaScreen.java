/*
 * Builds the media tab by fetching the video and image lists on the host's executor, then drawing,
 * on the UI thread, an overview with the first video featured, a calendar of up to 14 days and a
 * photo preview. A day row or the all-photos button swaps the root's content for a day list or the
 * full gallery and sets subpage, which onBack uses to redraw the overview from the cached lists.
 * The videos and images fields are shared by every render method and are replaced only inside
 * host.runOnUi after a successful load. Eight-digit yyyyMMdd day keys tie videos to their calendar
 * day and to that day's snapshot files.
 */
package com.syretia.caurora;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The media tab: the latest daily timelapse, a calendar of days with their
 * timelapses, and the photos. A day opens its own play/download/share list.
 */
final class MediaScreen extends Screen {

    /** Most days listed in the video calendar. */
    private static final int DAYS_PREVIEW = 14;

    /**
     * The single view handed out by view(); every render clears and refills it instead of creating
     * a new root.
     */
    private final LinearLayout root = ui.column();

    /**
     * Empty until the first load succeeds, so an overview drawn before then shows zero counts and
     * no feature card.
     */
    private List<Api.Video> videos = new ArrayList<>();
    private List<Api.Image> images = new ArrayList<>();
    /**
     * Recreated on each overview render, so onSponsors only updates the card currently on screen.
     */
    private SponsorCard sponsor;
    /** On the day list or the gallery, as opposed to the top of the tab. */
    private boolean subpage;

    MediaScreen(MainActivity host) {
        super(host);
    }

    @Override View view() {
        return root;
    }

    @Override void onShow() {
        load();
    }

    @Override void refresh() {
        load();
    }

    @Override void onSponsors() {
        if (sponsor != null) {
            sponsor.update();
        }
    }

    /**
     * Back from a day list or the gallery redraws the overview from the cached lists without
     * fetching again.
     */
    @Override boolean onBack() {
        if (subpage) {
            renderOverview();
            return true;
        }
        return false;
    }

    /**
     * Resets to the top of the tab and shows a spinner, then fetches videos and then images in the
     * background. Both calls must succeed before either field changes; an exception from either
     * one replaces the spinner with an error card. The locals shadow the fields so the background
     * thread never writes shared state.
     */
    private void load() {
        subpage = false;
        root.removeAllViews();

        CircularProgressIndicator spinner = new CircularProgressIndicator(host);
        spinner.setIndeterminate(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = ui.dp(48);
        root.addView(spinner, lp);

        host.executor().execute(() -> {
            try {
                List<Api.Video> videos = host.api().videos();
                List<Api.Image> images = host.api().images();
                host.runOnUi(() -> {
                    this.videos = videos;
                    this.images = images;
                    renderOverview();
                });
            } catch (Exception e) {
                host.runOnUi(() -> renderError(host.getString(R.string.error_media, e.getMessage())));
            }
        });
    }

    /**
     * Treats element 0 as the latest video, so the feature card depends on the order the list
     * arrives in.
     */
    private void renderOverview() {
        subpage = false;
        root.removeAllViews();
        root.addView(ui.overline(host.getString(R.string.timelapse_label)));
        TextView h = ui.headline(host.getString(R.string.timelapse_heading));
        h.setPadding(0, ui.dp(4), 0, ui.dp(4));
        root.addView(h);

        TextView counts = ui.body(host.getString(R.string.media_counts,
                videos.size(), images.size()));
        counts.setPadding(0, 0, 0, ui.dp(12));
        root.addView(counts);

        // Newest video on top, with the day's snapshot closest to noon as a preview.
        if (!videos.isEmpty()) {
            Api.Video latest = videos.get(0);
            LinearLayout feature = ui.column();

            // If no snapshot of that day parses, cover falls back to the first image, which may be
            // from another day; the still is left out only when there are no images at all.
            Api.Image cover = cover(dayKey(latest));
            if (cover != null) {
                ImageView still = ui.image(180);
                still.setContentDescription(dayTitle(host, latest));
                still.setOnClickListener(v ->
                        host.playFullscreen(latest.url, null));
                ((LinearLayout.LayoutParams) still.getLayoutParams()).bottomMargin = ui.dp(14);
                ui.round(still, 16);
                feature.addView(still);
                ui.loadInto(host.executor(), cover.url, still);
            }
            feature.addView(ui.overline(host.getString(R.string.daily_timelapse)));
            feature.addView(ui.title(dayTitle(host, latest)));
            feature.addView(ui.body(host.getString(R.string.latest_day_view)
                    + " · " + ui.bytes(latest.size)));

            LinearLayout actions = ui.row();
            actions.setGravity(Gravity.TOP);
            actions.setPadding(0, ui.dp(14), 0, 0);
            actions.addView(ui.iconAction(R.drawable.ic_action_play,
                    host.getString(R.string.play_timelapse), true,
                    v -> host.playFullscreen(latest.url, null)),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            actions.addView(ui.iconAction(R.drawable.ic_action_download,
                    host.getString(R.string.download), false,
                    v -> host.download(latest.url, latest.filename)),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            actions.addView(ui.iconAction(R.drawable.ic_action_share,
                    host.getString(R.string.share), false,
                    v -> host.share(latest.url)),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            feature.addView(actions);
            root.addView(ui.card(feature));
        }

        // A fresh card each time, because removeAllViews above dropped the previous one.
        sponsor = new SponsorCard(host, "media");
        root.addView(sponsor.view());
        root.addView(sectionTitle(host.getString(R.string.video_calendar)));
        if (videos.isEmpty()) {
            root.addView(ui.body(host.getString(R.string.no_timelapses)));
        }
        // The post-increment check lets the first 14 days through and breaks on the 15th; with 20
        // distinct days, 14 rows are shown, newest-first only if the list is.
        int days = 0;
        for (Map.Entry<String, List<Api.Video>> day : byDay(videos).entrySet()) {
            if (days++ >= DAYS_PREVIEW) {
                break;
            }
            root.addView(dayRow(day.getKey(), day.getValue()));
        }

        root.addView(sectionTitle(host.getString(R.string.photos)));
        if (images.isEmpty()) {
            root.addView(ui.body(host.getString(R.string.no_photos)));
        } else {
            // A short preview; the rest lives one tap away.
            root.addView(grid(images.subList(0, Math.min(4, images.size()))));
            root.addView(ui.tonal(host.getString(R.string.view_all_photos),
                    v -> renderGallery()), ui.fullWidth(8));
        }
    }

    /**
     * The click captures this day's key and video list, so renderDay draws from that snapshot even
     * if a later load replaces the fields.
     */
    private View dayRow(String key, List<Api.Video> day) {
        MaterialCardView row = ui.listRow(dayBadge(key),
                dayTitleFromKey(host, key),
                host.getResources().getQuantityString(R.plurals.timelapse_count, day.size(), day.size()),
                ui.chevron());
        row.setOnClickListener(v -> renderDay(key, day));
        row.setClickable(true);
        row.setFocusable(true);
        return row;
    }

    /**
     * Parses the key and formats the day number and short month in the user's first locale,
     * dropping periods that some locales put after month abbreviations. An empty or malformed key
     * makes parse throw, giving a dash badge without a month.
     */
    private View dayBadge(String key) {
        try {
            // Locale.ROOT keeps parsing of the digit key independent of the user's locale.
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
            Date d = in.parse(key);
            Locale loc = host.getResources().getConfiguration().getLocales().get(0);
            String day = new SimpleDateFormat("d", loc).format(d);
            String month = new SimpleDateFormat("MMM", loc).format(d).replace(".", "");
            return ui.badge(day, month);
        } catch (Exception e) {
            return ui.badge("–", null);
        }
    }

    /**
     * The card picture: whichever of the day's snapshots is closest to noon,
     * falling back to the first image if none matches.
     */
    private Api.Image cover(String day) {
        // Only names of the form snapshot_ plus the day key plus four HHmm digits count. With
        // candidates ending 1130 and 1245, the distances from noon are 30 and 45 minutes, so 1130
        // wins; on a tie the earlier image stays because the comparison is strict.
        Api.Image best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Api.Image img : images) {
            String prefix = "snapshot_" + day;
            // The length check keeps the four-character substring below from throwing.
            if (!img.name.startsWith(prefix) || img.name.length() < prefix.length() + 4) {
                continue;
            }
            try {
                int hhmm = Integer.parseInt(img.name.substring(prefix.length(), prefix.length() + 4));
                // Converts HHmm to minutes since midnight, e.g. 1130 gives 11·60+30 = 690; 720 is
                // noon.
                int minutes = hhmm / 100 * 60 + hhmm % 100;
                int distance = Math.abs(minutes - 720);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = img;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return best != null ? best : (images.isEmpty() ? null : images.get(0));
    }

    /**
     * Sets subpage before swapping content so Back returns to the overview; each video of the day
     * gets its time, size and play, download and share buttons in list order.
     */
    private void renderDay(String key, List<Api.Video> day) {
        subpage = true;
        LinearLayout c = ui.column();
        c.addView(ui.overline(host.getString(R.string.daily_timelapse)));
        c.addView(ui.headline(dayTitleFromKey(host, key)));
        c.addView(ui.body(host.getString(R.string.day_video_count, day.size())));

        for (Api.Video v : day) {
            View row = ui.listRow(null, ui.time(v.mtime), ui.bytes(v.size),
                    ui.smallIcon(R.drawable.ic_action_play, host.getString(R.string.play), true,
                            btn -> host.playFullscreen(v.url, null)),
                    ui.smallIcon(R.drawable.ic_action_download, host.getString(R.string.download), false,
                            btn -> host.download(v.url, v.filename)),
                    ui.smallIcon(R.drawable.ic_action_share, host.getString(R.string.share), false,
                            btn -> host.share(v.url)));
            ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin = ui.dp(12);
            c.addView(row);
        }
        c.addView(ui.tonal(host.getString(R.string.back_to_calendar),
                v -> renderOverview()), ui.fullWidth(8));
        replace(c);
    }

    /**
     * Shows every image, not only the four from the preview, each loading into its own tile.
     */
    private void renderGallery() {
        subpage = true;
        LinearLayout c = ui.column();
        c.addView(ui.overline(host.getString(R.string.photos)));
        c.addView(ui.headline(host.getString(R.string.gallery)));
        c.addView(ui.body(host.getString(R.string.gallery_count, images.size())));
        View g = grid(images);
        ((LinearLayout.LayoutParams) g.getLayoutParams()).topMargin = ui.dp(12);
        c.addView(g);
        replace(c);
    }

    /** Shows a sub page in place of the tab's content. */
    private void replace(View v) {
        root.removeAllViews();
        root.addView(v);
        host.replaceContent(root);
    }

    /**
     * Tiles are half of the screen width less 16 dp padding on each side and an 8 dp gap; on a
     * 1080 px screen at density 3 that is (1080−96−24)/2 = 480 px wide and 360 px high (4:3).
     */
    private View grid(List<Api.Image> shots) {
        GridLayout grid = new GridLayout(host);
        grid.setColumnCount(2);
        int w = (host.getResources().getDisplayMetrics().widthPixels - ui.dp(16 * 2) - ui.dp(8)) / 2;
        for (int i = 0; i < shots.size(); i++) {
            Api.Image img = shots.get(i);
            ImageView t = ui.image(0);
            t.setContentDescription(img.name + ", " + ui.time(img.mtime));
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = w;
            p.height = w * 3 / 4;
            // Only the right-hand column (odd index) gets the 8 dp left gap; every tile gets 8 dp
            // on top.
            p.setMargins(i % 2 == 0 ? 0 : ui.dp(8), ui.dp(8), 0, 0);
            t.setLayoutParams(p);
            ui.round(t, 16);
            t.setOnClickListener(v -> host.showImage(img.url, img.name));
            // Returning true consumes the long press, so the click that opens the image does not
            // follow.
            t.setOnLongClickListener(v -> {
                host.share(img.url);
                return true;
            });
            grid.addView(t);
            ui.loadInto(host.executor(), img.url, t);
        }
        grid.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return grid;
    }

    private TextView sectionTitle(String s) {
        TextView h = ui.overline(s);
        h.setPadding(0, ui.dp(16), 0, ui.dp(8));
        return h;
    }

    /**
     * The retry button runs load again, which puts the spinner back and repeats both fetches.
     */
    private void renderError(String msg) {
        root.removeAllViews();
        LinearLayout c = ui.column();
        c.addView(ui.title(host.getString(R.string.error)));
        c.addView(ui.body(msg));
        c.addView(ui.tonal(host.getString(R.string.status_refresh), v -> load()),
                ui.fullWidth(12));
        root.addView(ui.card(c));
    }

    // Groups the videos by their day key, keeping the list's order.
    static Map<String, List<Api.Video>> byDay(List<Api.Video> videos) {
        Map<String, List<Api.Video>> map = new LinkedHashMap<>();
        for (Api.Video v : videos) {
            map.computeIfAbsent(dayKey(v), k -> new ArrayList<>()).add(v);
        }
        return map;
    }

    // The yyyyMMdd date from the filename, else from the modification time.
    static String dayKey(Api.Video v) {
        int i = v.filename.indexOf("daily_video_");
        // The length check keeps the eight-character substring in range; the digit match then
        // rejects keys such as a date with separators.
        if (i >= 0 && v.filename.length() >= i + "daily_video_".length() + 8) {
            String key = v.filename.substring(i + "daily_video_".length(), i + "daily_video_".length() + 8);
            if (key.matches("\\d{8}")) {
                return key;
            }
        }
        if (v.mtime > 0) {
            return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(v.mtime * 1000L));
        }
        return "";
    }

    static String dayTitle(Context ctx, Api.Video v) {
        return dayTitleFromKey(ctx, dayKey(v));
    }

    /**
     * A null or empty key gives the no-date text, a key that fails to parse is shown as it is, and
     * a valid key becomes weekday, day, month name and year in the user's locale.
     */
    static String dayTitleFromKey(Context ctx, String key) {
        if (key == null || key.isEmpty()) {
            return ctx.getString(R.string.no_date);
        }
        try {
            Locale loc = ctx.getResources().getConfiguration().getLocales().get(0);
            Date d = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).parse(key);
            return new SimpleDateFormat("EEEE, d. MMMM yyyy", loc).format(d);
        } catch (Exception e) {
            return key;
        }
    }
}
