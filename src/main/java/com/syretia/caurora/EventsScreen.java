/*
 * Lists detected event clips from Api.events, with chips to filter by category. Each onShow or
 * refresh rebuilds root with a header and a spinner, fetches on the host executor, then adds the
 * chips and list on the UI thread. The filter field survives reloads, so the chosen category stays
 * selected.
 */
package com.syretia.caurora;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class EventsScreen extends Screen {
    private final LinearLayout root = ui.column();
    /**
     * Reused across loads: renderFilters re-attaches it under the chips, and renderList refills it
     * when a chip is tapped, without rebuilding the chips.
     */
    private final LinearLayout list = ui.column();
    private List<Api.Event> events = new ArrayList<>();
    /**
     * "" stands for all categories; any other value must equal an event's category exactly.
     */
    private String filter = "";

    EventsScreen(MainActivity host) {
        super(host);
    }

    @Override
    View view() {
        return root;
    }

    @Override
    void onShow() {
        load();
    }

    @Override
    void refresh() {
        load();
    }

    private void load() {
        // Clearing root also detaches list, which renderFilters must re-add, since adding a view
        // that still has a parent throws.
        root.removeAllViews();
        root.addView(ui.overline(host.getString(R.string.ai_label)));
        TextView heading = ui.headline(host.getString(R.string.ai_heading));
        heading.setPadding(0, ui.dp(4), 0, ui.dp(4));
        root.addView(heading);
        root.addView(ui.body(host.getString(R.string.ai_description)));

        CircularProgressIndicator loading = new CircularProgressIndicator(host);
        loading.setIndeterminate(true);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingParams.topMargin = ui.dp(40);
        root.addView(loading, loadingParams);

        // The spinner is captured per call, so each completion removes only the spinner it added;
        // once a later load has cleared it, the completion is stale and changes nothing.
        host.executor().execute(() -> {
            try {
                List<Api.Event> loaded = host.api().events();
                host.runOnUi(() -> {
                    if (loading.getParent() != root) return;
                    root.removeView(loading);
                    events = loaded;
                    renderFilters();
                    renderList();
                });
            } catch (Exception error) {
                host.runOnUi(() -> {
                    if (loading.getParent() != root) return;
                    root.removeView(loading);
                    // The message is whatever the exception carries, for example "HTTP 500" from
                    // Api.get.
                    root.addView(ui.body(host.getString(R.string.ai_error, error.getMessage())));
                });
            }
        });
    }

    private void renderFilters() {
        // LinkedHashSet keeps first-appearance order and drops duplicates; events birds, cars,
        // birds give chips in the order all, birds, cars.
        Set<String> categories = new LinkedHashSet<>();
        for (Api.Event event : events) categories.add(event.category);

        ChipGroup chips = new ChipGroup(host);
        chips.setSingleSelection(true);
        // Together with single selection, this stops the checked chip from being unchecked, so
        // exactly one filter stays active.
        chips.setSelectionRequired(true);
        // The "all" chip carries value "" and shows the total event count, not the filtered count.
        Chip all = chip("", host.getString(R.string.event_count, events.size()));
        chips.addView(all);
        for (String category : categories) {
            chips.addView(chip(category, label(category)));
        }

        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        // A single line inside a horizontal scroll view makes many categories scroll sideways
        // instead of wrapping.
        chips.setSingleLine(true);
        scroll.addView(chips);
        root.addView(scroll, ui.fullWidth(12));
        root.addView(list);
    }

    private Chip chip(String value, String text) {
        Chip chip = new Chip(host, null, com.google.android.material.R.attr.chipStyle);
        chip.setText(text);
        chip.setCheckable(true);
        chip.setChecked(value.equals(filter));
        // A click only updates filter and redraws the list; the ChipGroup handles the checked
        // state.
        chip.setOnClickListener(ignored -> {
            filter = value;
            renderList();
        });
        return chip;
    }

    private void renderList() {
        list.removeAllViews();
        // Counts the rows shown, so the empty message appears both when there are no events and
        // when the filter matches none.
        int visible = 0;
        for (Api.Event event : events) {
            if (!filter.isEmpty() && !filter.equals(event.category)) continue;
            visible++;
            View badge = ui.badge(symbol(event.category), null);
            View play = ui.smallIcon(R.drawable.ic_action_play, host.getString(R.string.watch), true,
                    ignored -> host.playFullscreen(event.playUrl, null));
            View download = ui.smallIcon(R.drawable.ic_action_download, host.getString(R.string.download), false,
                    ignored -> host.download(event.downloadUrl, event.filename));
            View row = ui.listRow(badge, label(event.category),
                    ui.time(event.mtime) + " · " + ui.bytes(event.size), play, download);
            ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin = ui.dp(12);
            list.addView(row);
        }
        if (visible == 0) list.addView(ui.body(host.getString(R.string.no_ai_events)));
    }

    private static String symbol(String category) {
        switch (category) {
            case "birds": return "🐦";
            case "planes": return "✈️";
            case "people": return "🚶";
            case "cows": return "🐄";
            case "cats": return "🐈";
            case "cars": return "🚗";
            case "buses": return "🚌";
            // Unknown categories get a bullet, just as label shows their raw string.
            default: return "•";
        }
    }

    private String label(String category) {
        switch (category) {
            case "birds": return host.getString(R.string.category_birds);
            case "planes": return host.getString(R.string.category_planes);
            case "people": return host.getString(R.string.category_people);
            case "cows": return host.getString(R.string.category_cows);
            case "cats": return host.getString(R.string.category_cats);
            case "cars": return host.getString(R.string.category_cars);
            case "buses": return host.getString(R.string.category_buses);
            default: return category;
        }
    }
}
