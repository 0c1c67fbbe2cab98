/*
 * Stand-in for the app's web service, which can't be had: a small working replacement that serves this
 * machine only (localhost, PORT). It reads its own data file (stubs/webservice/data.json), computes every
 * answer from that data and the request, keeps users' favourites, downloads and playlists while it runs,
 * and serves generated audio (silent MP3 frames) and image (solid PNG) files that tracks and playlists link to
 * (the audio of a track it does not hold answers 404).
 * Start it alone with: mvn -q compile exec:java -Dexec.mainClass=standin.WebService -Dexec.classpathScope=compile
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class WebService {
    public static final int PORT = 18089;
    public static final String BASE = "http://localhost:" + PORT;
    private static final String DEFAULT_DATA = "stubs/webservice/data.json";
    private static WebService running;

    private final HttpServer server;
    private final String dataFile;
    private JSONObject update;
    private final Map<String, JSONObject> tracks = new LinkedHashMap<>();
    private final List<JSONObject> trends = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private int nextPlaylistId = 1;
    private volatile boolean offline;

    private static class User {
        JSONObject profile;
        final List<String> favorites = new ArrayList<>();
        final List<String> downloads = new ArrayList<>();
        final Map<String, JSONObject> playlists = new LinkedHashMap<>();
    }

    private WebService(String dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the service once per process (later calls return the running one). */
    public static synchronized WebService start() throws IOException, JSONException {
        if (running == null) {
            running = new WebService(System.getProperty("standin.data", DEFAULT_DATA));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Web service stand-in on " + BASE);
        Thread.currentThread().join();
    }

    /** Reloads the data file and forgets every user. */
    public synchronized void reset() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        update = data.getJSONObject("update");
        tracks.clear();
        JSONArray list = data.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            tracks.put(t.getString("objectId"), t);
        }
        trends.clear();
        JSONArray trendList = data.getJSONArray("trends");
        for (int i = 0; i < trendList.length(); i++) {
            trends.add(trendList.getJSONObject(i));
        }
        users.clear();
        nextPlaylistId = 1;
        offline = false;
    }

    /** While set, every call answers 503 (a server that is down). */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Forgets every track and trend playlist, so that every list comes back empty (reset() refills them). */
    public synchronized void clear() {
        tracks.clear();
        trends.clear();
    }

    private synchronized boolean hasTrack(String trackId) {
        return tracks.containsKey(trackId);
    }

    /** A track's counter as the service holds it now (playTime, downloadTime, love). */
    public synchronized int counter(String trackId, String attribute) {
        return tracks.get(trackId).optInt(attribute);
    }

    /** The ids of a list a user keeps here: favorites, downloads, or a playlist's tracks by its objectId. */
    public synchronized List<String> userList(String userId, String list) {
        User user = users.get(userId);
        if (user == null) {
            return Collections.emptyList();
        }
        if ("favorites".equals(list)) {
            return new ArrayList<>(user.favorites);
        }
        if ("downloads".equals(list)) {
            return new ArrayList<>(user.downloads);
        }
        JSONObject playlist = user.playlists.get(list);
        return playlist == null ? Collections.<String>emptyList() : ids(playlist.optJSONArray("song_ids"));
    }

    /** A user's playlists: objectId to name. */
    public synchronized Map<String, String> userPlaylists(String userId) {
        Map<String, String> names = new LinkedHashMap<>();
        User user = users.get(userId);
        if (user != null) {
            for (JSONObject p : user.playlists.values()) {
                names.put(p.optString("objectId"), p.optString("name"));
            }
        }
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String text = read(exchange.getRequestBody());
            if (offline) {
                code = 503;
                body = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/audio/") && hasTrack(path.substring("/audio/".length()).replace(".mp3", ""))) {
                type = "audio/mpeg";
                body = silentMp3(600);
            } else if (path.startsWith("/images/")) {
                type = "image/png";
                body = png(path);
            } else {
                Object result;
                synchronized (this) {
                    result = route(method, path.split("/"), query, text);
                }
                if (result == null) {
                    code = 404;
                    body = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = new JSONObject().put("success", true).put("result", result).toString()
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            body = ("{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // p: the path split on "/", so p[0] is "" and p[1] the first segment.
    private Object route(String method, String[] p, Map<String, String> q, String text) throws JSONException {
        String first = p.length > 1 ? p[1] : "";
        switch (first) {
            case "trends":
                if (p.length == 2) {
                    JSONArray out = new JSONArray();
                    for (JSONObject t : page(trends, q.get("skip"), q.get("limit"))) {
                        out.put(playlistJson(t));
                    }
                    return out;
                }
                for (JSONObject t : trends) {
                    if (t.getString("objectId").equals(p[2])) {
                        return playlistJson(t).put("song_ids", trackArray(ids(t.getJSONArray("song_ids"))));
                    }
                }
                return null;
            case "ranks":
                return p.length == 2 ? ranks() : rankDetail(Integer.parseInt(p[2]), q.get("sort"));
            case "tracks":
                if (p.length == 4 && "PUT".equals(method)) {
                    JSONObject track = tracks.get(p[2]);
                    if (track == null) {
                        return null;
                    }
                    track.put(p[3], track.optInt(p[3]) + 1);
                    return trackJson(track);
                }
                if ("search".equals(p[2])) {
                    JSONObject body = new JSONObject(text);
                    String words = body.optString("query").toLowerCase(Locale.ROOT);
                    List<JSONObject> found = new ArrayList<>();
                    for (JSONObject t : newest(-1)) {
                        String hay = (t.getString("title") + " " + t.getString("author")).toLowerCase(Locale.ROOT);
                        if (!words.isEmpty() && hay.contains(words)) {
                            found.add(t);
                        }
                    }
                    return trackList(page(found, body.optString("skip"), body.optString("limit")));
                }
                if ("recent".equals(p[2]) && p.length == 4) {
                    int cate = "all".equals(p[3]) ? -1 : Integer.parseInt(p[3]);
                    return trackList(page(newest(cate), q.get("skip"), q.get("limit")));
                }
                return null;
            case "update":
                return new JSONObject(update.toString());
            case "users":
                if (p.length == 2 && "POST".equals(method)) {
                    JSONObject body = new JSONObject(text);
                    User user = user(body.getString("user_id"));
                    user.profile = new JSONObject().put("display_name", body.optString("display_name"))
                            .put("avatar", body.optString("avatar"));
                    return user.profile;
                }
                if (p.length >= 4) {
                    User user = user(p[2]);
                    if ("favorites".equals(p[3])) {
                        return new JSONObject().put("song_ids", trackArray(user.favorites));
                    }
                    if ("downloads".equals(p[3])) {
                        return new JSONObject().put("song_ids", trackArray(user.downloads));
                    }
                    if ("playlists".equals(p[3]) && p.length == 4) {
                        JSONArray out = new JSONArray();
                        for (JSONObject pl : user.playlists.values()) {
                            out.put(new JSONObject().put("objectId", pl.getString("objectId")).put("name", pl.getString("name"))
                                    .put("trackCount", pl.getJSONArray("song_ids").length()));
                        }
                        return out;
                    }
                    if ("playlists".equals(p[3])) {
                        JSONObject pl = user.playlists.get(p[4]);
                        return pl == null ? null : new JSONObject().put("objectId", p[4])
                                .put("song_ids", trackArray(ids(pl.getJSONArray("song_ids"))));
                    }
                }
                return null;
            case "sync":
                return p.length == 3 ? sync(method, p[2], new JSONObject(text)) : null;
            default:
                return null;
        }
    }

    private Object sync(String method, String what, JSONObject body) throws JSONException {
        User user = user(body.getString("user_id"));
        String songId = body.optString("song_id");
        switch (what) {
            case "favorites":
            case "downloads":
                List<String> list = "favorites".equals(what) ? user.favorites : user.downloads;
                if (!tracks.containsKey(songId)) {
                    return null;
                }
                list.remove(songId);
                if (!"DELETE".equals(method)) {
                    list.add(songId);
                }
                return new JSONObject().put("song_id", songId);
            case "playlists":
                if ("POST".equals(method)) {
                    String id = String.format("pl%08d", nextPlaylistId++);
                    JSONObject pl = new JSONObject().put("objectId", id).put("name", body.getString("playlist_name"))
                            .put("song_ids", new JSONArray());
                    user.playlists.put(id, pl);
                    return new JSONObject().put("objectId", id).put("name", pl.getString("name"));
                }
                JSONObject pl = user.playlists.get(body.optString("playlist_objectId"));
                if (pl == null) {
                    return null;
                }
                if ("DELETE".equals(method)) {
                    user.playlists.remove(pl.getString("objectId"));
                } else {
                    pl.put("name", body.getString("playlist_name"));
                }
                return new JSONObject().put("objectId", pl.getString("objectId"));
            case "playlist-tracks":
                JSONObject target = user.playlists.get(body.optString("playlist_objectId"));
                if (target == null || !tracks.containsKey(songId)) {
                    return null;
                }
                List<String> ids = ids(target.getJSONArray("song_ids"));
                ids.remove(songId);
                if (body.optBoolean("is_new")) {
                    ids.add(songId);
                }
                target.put("song_ids", new JSONArray(ids));
                return new JSONObject().put("objectId", target.getString("objectId")).put("song_id", songId);
            default:
                return null;
        }
    }

    private JSONObject ranks() throws JSONException {
        JSONObject months = new JSONObject();
        for (int m = 1; m <= 12; m++) {
            months.put(String.format(Locale.ROOT, "%02d", m), trackList(sorted(month(m), "playTime")));
        }
        List<JSONObject> all = new ArrayList<>(tracks.values());
        List<JSONObject> byPlay = sorted(all, "playTime");
        return new JSONObject().put("song", byPlay.isEmpty() ? null : trackJson(byPlay.get(0)))
                .put("play", trackList(byPlay)).put("download", trackList(sorted(all, "downloadTime")))
                .put("months", months);
    }

    private JSONArray rankDetail(int number, String sort) throws JSONException {
        List<JSONObject> from = number == 0 ? new ArrayList<>(tracks.values()) : month(number);
        String key = sort == null ? "playTime" : sort.replace("-", "");
        List<JSONObject> out = sorted(from, key);
        if (sort != null && !sort.startsWith("-")) {
            Collections.reverse(out);
        }
        return trackList(out);
    }

    private List<JSONObject> month(int m) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : tracks.values()) {
            if (Integer.parseInt(t.optString("createdAt").substring(5, 7)) == m) {
                out.add(t);
            }
        }
        return out;
    }

    private List<JSONObject> newest(int category) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : tracks.values()) {
            if (category == -1 || t.optInt("cateId") == category) {
                out.add(t);
            }
        }
        out.sort(Comparator.comparing((JSONObject t) -> t.optString("createdAt")).reversed());
        return out;
    }

    private static List<JSONObject> sorted(List<JSONObject> list, String key) {
        List<JSONObject> out = new ArrayList<>(list);
        out.sort(Comparator.comparingInt((JSONObject t) -> t.optInt(key)).reversed());
        return out;
    }

    private static <T> List<T> page(List<T> list, String skip, String limit) {
        int from = Math.min(list.size(), skip == null || skip.isEmpty() ? 0 : Integer.parseInt(skip));
        int count = limit == null || limit.isEmpty() ? list.size() : Integer.parseInt(limit);
        return list.subList(from, Math.min(list.size(), from + count));
    }

    private User user(String id) {
        User user = users.get(id);
        if (user == null) {
            user = new User();
            users.put(id, user);
        }
        return user;
    }

    private JSONObject trackJson(JSONObject t) throws JSONException {
        String id = t.getString("objectId");
        return new JSONObject(t.toString()).put("thumb", BASE + "/images/" + id + ".png")
                .put("bigThumb", BASE + "/images/" + id + "_big.png").put("link_play", BASE + "/audio/" + id + ".mp3");
    }

    private JSONObject playlistJson(JSONObject t) throws JSONException {
        String id = t.getString("objectId");
        return new JSONObject().put("objectId", id).put("title", t.getString("title"))
                .put("thumb", BASE + "/images/" + id + ".png").put("trackCount", t.getJSONArray("song_ids").length());
    }

    private JSONArray trackList(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject t : list) {
            out.put(trackJson(t));
        }
        return out;
    }

    private JSONArray trackArray(List<String> ids) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (String id : ids) {
            if (tracks.containsKey(id)) {
                list.add(tracks.get(id));
            }
        }
        return trackList(list);
    }

    private static List<String> ids(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz, with empty side info: plays as silence. */
    private static byte[] silentMp3(int frames) {
        int size = 417;
        byte[] out = new byte[frames * size];
        for (int f = 0; f < frames; f++) {
            out[f * size] = (byte) 0xFF;
            out[f * size + 1] = (byte) 0xFB;
            out[f * size + 2] = (byte) 0x90;
            out[f * size + 3] = (byte) 0x64;
        }
        return out;
    }

    /** A 64x64 PNG of one colour, taken from the file name so that images tell apart. */
    private static byte[] png(String path) throws IOException {
        int rgb = path.hashCode() & 0x7F7F7F;
        int side = 64;
        byte[] raw = new byte[side * (side * 3 + 1)];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int at = y * (side * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            z.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) side, 0, 0, 0, (byte) side, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8),
                (byte) data.length});
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
