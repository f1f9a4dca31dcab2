/*
 * Fetches JSON from the server's PHP endpoints and turns it into immutable value holders (Status,
 * Video, Image, Event, Sponsor). Every request goes through get, which resolves the path with
 * absolute, reads the body with readAll and throws on any status outside 200–299. status and
 * sponsors catch every failure and return a fallback, while videos, images and events pass
 * exceptions on to the caller. URLs found in responses also go through absolute, so relative paths
 * become full URLs on baseUrl.
 */
package com.syretia.caurora;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    /**
     * Joined by plain concatenation in absolute and liveStreamUrl, which supply the separating "/"
     * themselves.
     */
    private final String baseUrl;

    Api(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String baseUrl() {
        return baseUrl;
    }

    String absolute(String value) {
        if (value == null || value.isEmpty()) return "";
        if (value.startsWith("https://") || value.startsWith("http://")) return value;
        return baseUrl + (value.startsWith("/") ? value : "/" + value);
    }

    String liveStreamUrl() {
        return baseUrl + "/test_video.m3u8";
    }

    /**
     * Any exception (network, non-2xx status, malformed JSON) yields reachable=false, which tells
     * callers that the server is down rather than up with an unhealthy stream.
     */
    Status status() {
        try {
            JSONObject json = new JSONObject(get("/api/status.php"));
            JSONObject stream = json.optJSONObject("stream");
            JSONObject latest = json.optJSONObject("latest_screenshot");
            // A missing stream object counts as unhealthy; a missing latest_screenshot gives an
            // empty URL but keeps the default name caurora.jpg.
            return new Status(
                    true,
                    json.optBoolean("maintenance", false),
                    stream != null && stream.optBoolean("healthy", false),
                    latest != null ? absolute(latest.optString("url", "")) : "",
                    latest != null ? latest.optString("name", "caurora.jpg") : "caurora.jpg"
            );
        } catch (Exception ignored) {
            // Unlike the success path, the fallback leaves snapshotName empty.
            return new Status(false, false, false, "", "");
        }
    }

    /**
     * Throws on any fetch or parse failure; a response without a "videos" array gives an empty
     * list. Missing fields default to "video.mp4", an empty URL, and 0 for size and mtime.
     */
    List<Video> videos() throws Exception {
        JSONArray values = new JSONObject(get("/api/videos.php?limit=200")).optJSONArray("videos");
        List<Video> result = new ArrayList<>();
        // The null check in the loop condition covers an absent array; getJSONObject throws on a
        // non-object element, which aborts the whole list.
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            result.add(new Video(
                    value.optString("filename", "video.mp4"),
                    absolute(value.optString("play_url", "")),
                    value.optString("source", ""),
                    value.optLong("size", 0),
                    value.optLong("mtime", 0)
            ));
        }
        return result;
    }

    /**
     * Follows the same pattern as videos, reading the "images" array with defaults "image.jpg", an
     * empty URL and 0.
     */
    List<Image> images() throws Exception {
        JSONArray values = new JSONObject(get("/api/gallery.php?limit=200")).optJSONArray("images");
        List<Image> result = new ArrayList<>();
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            result.add(new Image(
                    value.optString("name", "image.jpg"),
                    absolute(value.optString("url", "")),
                    value.optLong("size", 0),
                    value.optLong("mtime", 0)
            ));
        }
        return result;
    }

    /**
     * Requests limit=120 and resolves both the play and the download URL of each event.
     */
    List<Event> events() throws Exception {
        JSONArray values = new JSONObject(get("/api/events.php?limit=120")).optJSONArray("events");
        List<Event> result = new ArrayList<>();
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            result.add(new Event(
                    value.optString("category", ""),
                    value.optString("filename", "event.mp4"),
                    absolute(value.optString("play_url", "")),
                    absolute(value.optString("download_url", "")),
                    value.optLong("size", 0),
                    value.optLong("mtime", 0)
            ));
        }
        return result;
    }

    /**
     * Returns an empty list when the response has enabled false or lacks the flag, and on any
     * failure.
     */
    List<Sponsor> sponsors() {
        List<Sponsor> result = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(get("/api/sponsors.php"));
            if (!json.optBoolean("enabled", false)) return result;
            JSONArray values = json.optJSONArray("slots");
            for (int index = 0; values != null && index < values.length(); index++) {
                JSONObject value = values.getJSONObject(index);
                String link = absolute(value.optString("link", ""));
                String title = value.optString("title", "").trim();
                // A slot is dropped unless its resolved link is https and its trimmed title is
                // non-blank, so a relative link passes only when baseUrl itself is https.
                if (!link.startsWith("https://") || title.isEmpty()) continue;
                // An explicit JSON null image and any non-https result both leave imageUrl as "".
                String image = value.isNull("image") ? "" : absolute(value.optString("image", ""));
                result.add(new Sponsor(value.optString("slot", ""), value.optString("label", ""),
                        title, value.optString("text", ""),
                        image.startsWith("https://") ? image : "", link));
            }
        } catch (Exception ignored) {
            // Clearing here means a failure partway through never hands back a partial list.
            result.clear();
        }
        return result;
    }

    /**
     * Uses a 6 s connect timeout and a 10 s read timeout, and any status outside 200–299, 3xx
     * included, throws "HTTP <code>". The finally block disconnects on every path.
     */
    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(absolute(path)).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            // For codes of 400 and above, the error stream is read instead of getInputStream. That
            // stream may be null, which readAll turns into "".
            String body = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Decodes UTF-8 line by line, so every line ending becomes "\n", with one added after the last
     * line. Null input gives "", and closing the reader closes the stream.
     */
    static String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line).append('\n');
            return builder.toString();
        }
    }

    /**
     * Built only by status(); when reachable is false, every other field holds its empty or false
     * fallback.
     */
    static final class Status {
        final boolean reachable;
        final boolean maintenance;
        final boolean streamHealthy;
        final String snapshotUrl;
        final String snapshotName;

        Status(boolean reachable, boolean maintenance, boolean streamHealthy, String snapshotUrl, String snapshotName) {
            this.reachable = reachable;
            this.maintenance = maintenance;
            this.streamHealthy = streamHealthy;
            this.snapshotUrl = snapshotUrl;
            this.snapshotName = snapshotName;
        }
    }

    /**
     * Fields mirror the videos.php keys; url is already resolved by absolute.
     */
    static final class Video {
        final String filename;
        final String url;
        final String source;
        final long size;
        final long mtime;

        Video(String filename, String url, String source, long size, long mtime) {
            this.filename = filename;
            this.url = url;
            this.source = source;
            this.size = size;
            this.mtime = mtime;
        }
    }

    static final class Image {
        final String name;
        final String url;
        final long size;
        final long mtime;

        Image(String name, String url, long size, long mtime) {
            this.name = name;
            this.url = url;
            this.size = size;
            this.mtime = mtime;
        }
    }

    /**
     * playUrl and downloadUrl are both resolved by absolute and are "" when the server omits them.
     */
    static final class Event {
        final String category;
        final String filename;
        final String playUrl;
        final String downloadUrl;
        final long size;
        final long mtime;

        Event(String category, String filename, String playUrl, String downloadUrl, long size, long mtime) {
            this.category = category;
            this.filename = filename;
            this.playUrl = playUrl;
            this.downloadUrl = downloadUrl;
            this.size = size;
            this.mtime = mtime;
        }
    }

    /**
     * Instances exist only with an https link and a non-blank title; imageUrl is either "" or an
     * https URL.
     */
    static final class Sponsor {
        final String slot;
        final String label;
        final String title;
        final String text;
        final String imageUrl;
        final String link;

        Sponsor(String slot, String label, String title, String text, String imageUrl, String link) {
            this.slot = slot;
            this.label = label;
            this.title = title;
            this.text = text;
            this.imageUrl = imageUrl;
            this.link = link;
        }
    }
}
