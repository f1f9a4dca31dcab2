/*
 * Stand-in for the three servers the app talks to and that can't be had here: the viewer
 * site's JSON API (BuildConfig.DEFAULT_BASE_URL), the weather service of
 * LiveScreen.loadWeather and the camera image host of LiveWidget. One HTTPS server on
 * 127.0.0.1:443 answers all three by path, from the files in its folder (stubs/, or the
 * folder that the system property stubs.root names, read at each request). A JVM reaches it
 * under the real host names with -Djdk.net.hosts.file=stubs/hosts and the trust store
 * stubs/keystore.p12 (password caurora), which also holds its self-signed key.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The running server, kept where every class loader of the JVM sees it. */
    private static final String RUNNING = "stubs.server";
    private static final char[] PASSWORD = "caurora".toCharArray();

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(RUNNING) != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keystore.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, PASSWORD);
        // The JDK's own TLS: the Conscrypt provider that Robolectric installs serves no HttpsServer.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    /** Stops the server started by start(), in whatever class loader that was. */
    public static synchronized void stop() {
        Object server = System.getProperties().remove(RUNNING);
        if (server != null) ((HttpServer) server).stop(0);
    }

    private static File root() {
        return new File(System.getProperty("stubs.root", "stubs"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("stub: " + exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestURI());
        int limit = limit(exchange.getRequestURI().getRawQuery());
        try {
            switch (path) {
                case "/api/videos.php":
                    json(exchange, "{\"videos\":" + videos(limit) + "}");
                    break;
                case "/api/gallery.php":
                    json(exchange, "{\"images\":" + images(limit) + "}");
                    break;
                case "/api/events.php":
                    json(exchange, "{\"events\":" + events(limit) + "}");
                    break;
                case "/api/status.php":
                    json(exchange, status());
                    break;
                case "/api/sponsors.php":
                    file(exchange, new File(root(), "sponsors.json"), "application/json");
                    break;
                case "/test_video.m3u8":
                    send(exchange, 200, "application/vnd.apple.mpegurl",
                            playlist().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/v1/forecast":
                    json(exchange, weather(exchange.getRequestURI().getRawQuery()));
                    break;
                case "/image/current.jpg":
                    List<File> shots = newest(new File(root(), "media/gallery"));
                    if (shots.isEmpty()) send(exchange, 404, "text/plain", new byte[0]);
                    else file(exchange, shots.get(0), "image/jpeg");
                    break;
                default:
                    File file = new File(root(), path.substring(1));
                    if (path.startsWith("/media/") && !path.contains("..") && file.isFile()) {
                        file(exchange, file, type(file.getName()));
                    } else {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int limit(String query) {
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("limit=")) return Integer.parseInt(part.substring(6));
        }
        return Integer.MAX_VALUE;
    }

    /** The folder's files, newest first by the time in their names. */
    private static List<File> newest(File folder) {
        File[] files = folder.listFiles(File::isFile);
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(Comparator.comparingLong(StubServer::taken).reversed());
        return list;
    }

    /** Seconds since 1970 from the digits in a name: yyyyMMdd, or yyyyMMddHHmm (UTC). */
    private static long taken(File file) {
        Matcher digits = Pattern.compile("\\d{8}(\\d{4})?").matcher(file.getName());
        if (!digits.find()) return file.lastModified() / 1000;
        SimpleDateFormat format = new SimpleDateFormat(digits.group(1) != null ? "yyyyMMddHHmm" : "yyyyMMdd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(digits.group()).getTime() / 1000;
        } catch (ParseException e) {
            return file.lastModified() / 1000;
        }
    }

    private static String videos(int limit) {
        StringBuilder out = new StringBuilder("[");
        for (File file : first(newest(new File(root(), "media/videos")), limit)) {
            comma(out).append(String.format(Locale.ROOT,
                    "{\"filename\":%s,\"play_url\":%s,\"source\":\"daily\",\"size\":%d,\"mtime\":%d}",
                    quote(file.getName()), quote("/media/videos/" + file.getName()), file.length(), taken(file)));
        }
        return out.append(']').toString();
    }

    private static String images(int limit) {
        StringBuilder out = new StringBuilder("[");
        for (File file : first(newest(new File(root(), "media/gallery")), limit)) {
            comma(out).append(String.format(Locale.ROOT, "{\"name\":%s,\"url\":%s,\"size\":%d,\"mtime\":%d}",
                    quote(file.getName()), quote("/media/gallery/" + file.getName()), file.length(), taken(file)));
        }
        return out.append(']').toString();
    }

    private static String events(int limit) {
        List<File> clips = new ArrayList<>();
        File[] categories = new File(root(), "media/events").listFiles(File::isDirectory);
        for (File category : categories == null ? new File[0] : categories) clips.addAll(newest(category));
        clips.sort(Comparator.comparingLong(StubServer::taken).reversed());
        StringBuilder out = new StringBuilder("[");
        for (File file : first(clips, limit)) {
            String url = "/media/events/" + file.getParentFile().getName() + "/" + file.getName();
            comma(out).append(String.format(Locale.ROOT,
                    "{\"category\":%s,\"filename\":%s,\"play_url\":%s,\"download_url\":%s,\"size\":%d,\"mtime\":%d}",
                    quote(file.getParentFile().getName()), quote(file.getName()), quote(url), quote(url),
                    file.length(), taken(file)));
        }
        return out.append(']').toString();
    }

    private static String status() {
        List<File> shots = newest(new File(root(), "media/gallery"));
        String latest = shots.isEmpty() ? "null" : String.format(Locale.ROOT, "{\"url\":%s,\"name\":%s}",
                quote("/media/gallery/" + shots.get(0).getName()), quote(shots.get(0).getName()));
        return String.format(Locale.ROOT, "{\"maintenance\":%b,\"stream\":{\"healthy\":%b},\"latest_screenshot\":%s}",
                new File(root(), "maintenance").exists(), !segments().isEmpty(), latest);
    }

    private static List<File> segments() {
        File[] files = new File(root(), "media/live").listFiles((folder, name) -> name.endsWith(".ts"));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    /** A live HLS playlist of the segments, two seconds each. */
    private static String playlist() {
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (File segment : segments()) {
            out.append("#EXTINF:2.0,\n/media/live/").append(segment.getName()).append('\n');
        }
        return out.toString();
    }

    /** The reading for the current hour (UTC), with the fields that current= names. */
    private static String weather(String query) throws IOException {
        String fields = "";
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("current=")) fields = URLDecoder.decode(part.substring(8), StandardCharsets.UTF_8);
        }
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        List<String> lines = Files.readAllLines(new File(root(), "weather.csv").toPath());
        List<String> header = Arrays.asList(lines.get(0).split(","));
        // The reading is picked by the UTC hour alone, so every day repeats the same 24 rows of
        // weather.csv, unlike the real weather service, which reports the weather measured at the
        // time of the request.
        String[] reading = lines.get(1 + hour.getHour()).split(",");
        StringBuilder current = new StringBuilder("{\"time\":\"" + hour.toLocalDateTime() + "\",\"interval\":3600");
        for (String field : fields.split(",")) {
            int column = header.indexOf(field);
            if (column > 0) current.append(",\"").append(field).append("\":").append(reading[column]);
        }
        // The coordinates in the answer are fixed here, whatever latitude and longitude the query
        // gives, while the real weather service answers for the place the query asks about.
        return "{\"latitude\":47.28,\"longitude\":8.86,\"current\":" + current.append('}') + "}";
    }

    private static List<File> first(List<File> files, int limit) {
        return files.subList(0, Math.min(limit, files.size()));
    }

    private static StringBuilder comma(StringBuilder out) {
        return out.length() > 1 ? out.append(',') : out;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String type(String name) {
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange, File file, String type) throws IOException {
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
