/*
 * Stands in for the two servers the app talks to that can't be had here: the account server of a
 * list (player_api.php, the live/movie/episode streams and the posters) and the access-code list
 * (GET /codes: code -> base URL of the account server). A small working server on the JDK's own
 * com.sun.net.httpserver, listening on 127.0.0.1 only. At start it reads its accounts, codes,
 * categories, channels, movies, series, episodes and guide from the text tables in stubs/data/
 * (plus clip.mp4, clip.ts and poster.png there) and builds every answer from them: it checks user,
 * password and expiry, looks ids up and answers 404 for what it doesn't have.
 *
 * Run, from the project directory (arguments: port, default 0 = a free one; data directory,
 * default stubs/data); it prints its address and runs until stopped:
 *     java -cp target/classes server.AccountServer 8765
 * or on its own: javac -d /tmp/srv stubs/server/AccountServer.java && java -cp /tmp/srv server.AccountServer 8765
 * Tests start it in-process: AccountServer.start(0, new File("stubs/data")), baseUrl(), stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Everything a request reads is built once: the constructor loads the tables and image names, and
 * start() then binds the socket. After that, handle() runs on the pool's threads for each request.
 * Nothing writes tables or images after the constructor, so the handler threads only read shared
 * state.
 */
public final class AccountServer {
    /**
     * Each name is read from dataDir/<name>.txt, and the constructor relies on all eight being
     * present: a missing file makes Files.readAllLines throw, so start() fails with an
     * IOException.
     */
    private static final String[] TABLES = {"accounts", "codes", "categories", "live", "movies", "series", "episodes", "guide"};

    private final File dataDir;
    /**
     * Maps a table name to its rows in file order; each row maps a column name to its trimmed
     * field.
     */
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    /**
     * Holds the base names, without "/img/" and ".png", that handle() answers with the bytes of
     * poster.png; every listed name gets the same picture.
     */
    private final Set<String> images = new HashSet<>();
    private HttpServer server;
    private ExecutorService executor;

    private AccountServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String name : TABLES) {
            tables.put(name, readTable(new File(dataDir, name + ".txt")));
        }
        // Only channel and movie icons and series covers are collected, and these are the same
        // columns img() turns into URLs in the JSON answers.
        for (Map<String, String> row : tables.get("live")) images.add(row.get("icon"));
        for (Map<String, String> row : tables.get("movies")) images.add(row.get("icon"));
        for (Map<String, String> row : tables.get("series")) images.add(row.get("cover"));
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the data in dataDir. */
    public static AccountServer start(int port, File dataDir) throws IOException {
        AccountServer s = new AccountServer(dataDir);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(); // threads end 60 s after the last request
        // The executor and the context must be set before server.start().
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    /**
     * Reads the port actually bound, so after start(0, ...) it gives the free port the system
     * picked rather than 0.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * img() and the /codes answer build their URLs from this, so the links they return point back
     * at this running server.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges, and shutdownNow then
        // interrupts any handler threads still running.
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        AccountServer s = start(port, dir);
        System.out.println("AccountServer: " + s.baseUrl() + " (codes: " + s.baseUrl() + "/codes, data: " + dir + ")");
        // Joining its own thread never returns, so main blocks here until the process is killed.
        Thread.currentThread().join();
    }

    // ---- data -------------------------------------------------------------------------------

    /** A table: lines starting with # are comments, the first other line names the columns, fields split by |. */
    private static List<Map<String, String>> readTable(File file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] columns = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // The limit of -1 keeps trailing empty fields, so "7|a|" splits into three fields
            // rather than two.
            String[] fields = line.split("\\|", -1);
            // The first line that is neither blank nor a comment becomes the header. A file
            // holding only a header gives an empty list.
            if (columns == null) {
                columns = fields;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            // Short rows are padded with "" and extra fields are dropped. With the header
            // "id|name", the line "7" becomes {id=7, name=""}.
            for (int i = 0; i < columns.length; i++) row.put(columns[i].trim(), i < fields.length ? fields[i].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    private Map<String, String> find(String table, String column, String value) {
        // This is a linear scan, so with duplicate values the first row wins. A null value matches
        // nothing. A column missing from the header gives a NullPointerException, which handle()
        // turns into a 400.
        for (Map<String, String> row : tables.get(table)) {
            if (row.get(column).equals(value)) return row;
        }
        return null;
    }

    private static long now() {
        // Gives Unix time in whole seconds, the same unit as exp_date and the guide timestamps.
        return System.currentTimeMillis() / 1000;
    }

    private static boolean active(Map<String, String> account) {
        String exp = account.get("exp_date");
        // An empty exp_date or "0" means the account never expires; otherwise it is Unix seconds
        // and must be strictly later than now. With exp 1000, the account is active at 999 and
        // expired at 1000. A non-numeric value throws and becomes a 400.
        return exp.isEmpty() || exp.equals("0") || Long.parseLong(exp) > now();
    }

    private String img(String name) {
        // For example, "ch1" becomes <baseUrl>/img/ch1.png, which handle() serves only if "ch1" is
        // in images.
        return baseUrl() + "/img/" + name + ".png";
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        // Any RuntimeException thrown while answering (a bad number, a missing column, a malformed
        // query) becomes a 400. The finally block closes the exchange on every path, including an
        // IOException.
        try {
            String path = ex.getRequestURI().getPath();
            // The method is checked first, so even a POST to /codes gets a 405.
            if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain", "method not allowed");
            } else if (path.equals("/codes")) {
                Map<String, Object> codes = new LinkedHashMap<>();
                // The "{base}" placeholder in base_url is replaced with this server's own address,
                // so entries can point here whatever port was picked. If a code repeats, the later
                // row's URL replaces the earlier one but keeps its first position.
                for (Map<String, String> row : tables.get("codes")) codes.put(row.get("code"), row.get("base_url").replace("{base}", baseUrl()));
                sendJson(ex, codes);
            } else if (path.equals("/player_api.php")) {
                // The raw query is used so that query() splits on & and = before decoding, which
                // keeps an encoded %26 inside a value.
                sendJson(ex, playerApi(query(ex.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/img/") && path.endsWith(".png") && images.contains(path.substring(5, path.length() - 4))) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir, "poster.png").toPath()));
            } else {
                // A leading slash makes the first element empty: "/live/u/p/1.ts" splits into ["",
                // "live", "u", "p", "1.ts"], which is why stream() expects exactly five parts.
                stream(ex, path.split("/"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    /** /live/U/P/ID.ts, /movie/U/P/ID.EXT, /series/U/P/ID.EXT (episode ids): user and password first (401, 403), then id and extension (404). */
    private void stream(HttpExchange ex, String[] p) throws IOException {
        // Maps the first path segment to its table. Any other segment, or any other number of
        // parts, leaves table null and gives a 404.
        String table = p.length == 5 ? Map.of("live", "live", "movie", "movies", "series", "episodes").get(p[1]) : null;
        Map<String, String> account = table == null ? null : find("accounts", "username", p[2]);
        String file = table == null ? "" : p[4];
        // The path is split at the last dot: "12.mkv" gives id "12" and extension "mkv", "a.b.mp4"
        // gives id "a.b", and a name without a dot gives an empty extension.
        String id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        String ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "";
        Map<String, String> item = table == null ? null : find(table, table.equals("episodes") ? "id" : "stream_id", id);
        // Live channels always want "ts"; movies and episodes want their row's
        // container_extension.
        String wanted = item == null ? null : table.equals("live") ? "ts" : item.get("container_extension");
        // The checks run in a fixed order: an unknown path, then the user and password (401), then
        // expiry (403), then the id and extension (404). An unknown id leaves wanted null, so it
        // also fails the extension test. A matching "ts" gets clip.ts, and every other matching
        // extension gets clip.mp4.
        if (table == null) send(ex, 404, "text/plain", "not found");
        else if (account == null || !account.get("password").equals(p[3])) send(ex, 401, "text/plain", "wrong user or password");
        else if (!active(account)) send(ex, 403, "text/plain", "account expired");
        else if (!ext.equals(wanted)) send(ex, 404, "text/plain", "not found");
        else if (ext.equals("ts")) send(ex, 200, "video/mp2t", Files.readAllBytes(new File(dataDir, "clip.ts").toPath()));
        else send(ex, 200, "video/mp4", Files.readAllBytes(new File(dataDir, "clip.mp4").toPath()));
    }

    /**
     * Each pair splits at its first '=', so "a=b=c" gives a -> "b=c". A key without '=' maps to
     * "". With duplicate keys the last one wins. URLDecoder turns '+' into a space and throws on a
     * malformed %, which becomes a 400.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void sendJson(HttpExchange ex, Object value) throws IOException {
        // A null answer from playerApi(), meaning an unknown action or id, becomes a 404 with a
        // small JSON error body.
        if (value == null) send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"not found\"}");
        else send(ex, 200, "application/json; charset=utf-8", write(new StringBuilder(), value).toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        // The header must be set before sendResponseHeaders, which fixes the headers. A length of
        // -1 there tells HttpServer there is no body at all.
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- player_api.php ---------------------------------------------------------------------

    /** The answer to one player_api.php call, or null for an unknown action or id (404). */
    private Object playerApi(Map<String, String> q) {
        // A missing username is looked up as "", so it matches only a row whose username is empty.
        Map<String, String> account = find("accounts", "username", q.getOrDefault("username", ""));
        // A missing password gives null, which equals() never matches, so the user stays unknown.
        boolean known = account != null && account.get("password").equals(q.get("password"));
        String action = q.get("action");
        // Refusals come back as 200 with {"user_info":{"auth":0}}, not as an HTTP error.
        Object denied = obj("user_info", obj("auth", 0));
        // Without an action this is the login answer. An expired account still gets auth 1 with
        // status "Expired" here; only the actions below refuse it.
        if (action == null || action.isEmpty()) {
            if (!known) return denied;
            return obj("user_info", obj("username", account.get("username"), "auth", 1,
                            "status", active(account) ? "Active" : "Expired", "exp_date", account.get("exp_date")),
                    "server_info", obj("url", "127.0.0.1", "port", String.valueOf(port()), "server_protocol", "http",
                            "timezone", "UTC", "timestamp_now", now()));
        }
        // Credentials are checked before the action is looked at, so even an unknown action from a
        // bad or expired account gets the auth 0 answer rather than a 404.
        if (!known || !active(account)) return denied;
        switch (action) {
            case "get_live_categories": return categories("live");
            case "get_vod_categories": return categories("vod");
            case "get_series_categories": return categories("series");
            case "get_live_streams": return list("live");
            case "get_vod_streams": return list("movies");
            case "get_series": return list("series");
            case "get_vod_info": return vodInfo(find("movies", "stream_id", q.get("vod_id")));
            case "get_series_info": return seriesInfo(find("series", "series_id", q.get("series_id")));
            // The limit defaults to 4. A non-numeric limit throws and becomes a 400.
            case "get_short_epg": return shortEpg(find("live", "stream_id", q.get("stream_id")), Integer.parseInt(q.getOrDefault("limit", "4")));
            default: return null;
        }
    }

    /**
     * Keeps file order and filters on the type column, whose values are "live", "vod" and
     * "series". parent_id goes out as a JSON number, while category_id stays a string.
     */
    private List<Object> categories(String type) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : tables.get("categories")) {
            if (c.get("type").equals(type)) {
                out.add(obj("category_id", c.get("category_id"), "category_name", c.get("category_name"), "parent_id", Integer.parseInt(c.get("parent_id"))));
            }
        }
        return out;
    }

    private List<Object> list(String table) {
        List<Object> out = new ArrayList<>();
        // num is the 1-based position of the row in the whole table, for example 1, 2, 3 in file
        // order. Each stream_id or series_id is parsed to a JSON number, and a non-numeric one
        // becomes a 400.
        int num = 0;
        for (Map<String, String> r : tables.get(table)) {
            num++;
            if (table.equals("live")) {
                out.add(obj("num", num, "name", r.get("name"), "stream_type", "live", "stream_id", Integer.parseInt(r.get("stream_id")),
                        "stream_icon", img(r.get("icon")), "epg_channel_id", r.get("epg_channel_id"), "category_id", r.get("category_id")));
            } else if (table.equals("movies")) {
                out.add(obj("num", num, "name", r.get("name"), "stream_type", "movie", "stream_id", Integer.parseInt(r.get("stream_id")),
                        "stream_icon", img(r.get("icon")), "rating", r.get("rating"), "category_id", r.get("category_id"),
                        "container_extension", r.get("container_extension")));
            } else {
                out.add(obj("num", num, "name", r.get("name"), "series_id", Integer.parseInt(r.get("series_id")), "cover", img(r.get("cover")),
                        "plot", r.get("plot"), "cast", r.get("cast"), "genre", r.get("genre"), "releaseDate", r.get("releaseDate"),
                        "rating", r.get("rating"), "category_id", r.get("category_id")));
            }
        }
        return out;
    }

    private Object vodInfo(Map<String, String> m) {
        // Each field is read from its own column, so the movies table supplies "releasedate" in
        // lower case while the series table supplies "releaseDate".
        if (m == null) return null;
        return obj("info", obj("name", m.get("name"), "plot", m.get("plot"), "cast", m.get("cast"), "genre", m.get("genre"),
                        "releasedate", m.get("releasedate"), "rating", m.get("rating"), "movie_image", img(m.get("icon"))),
                "movie_data", obj("stream_id", Integer.parseInt(m.get("stream_id")), "name", m.get("name"),
                        "container_extension", m.get("container_extension"), "category_id", m.get("category_id")));
    }

    private Object seriesInfo(Map<String, String> s) {
        if (s == null) return null;
        // Seasons appear in the order their first episode appears in the episodes table, not
        // sorted. A series with no episodes gets an empty "episodes" object, and every episode's
        // image is the series cover.
        Map<String, Object> seasons = new LinkedHashMap<>();
        for (Map<String, String> e : tables.get("episodes")) {
            if (!e.get("series_id").equals(s.get("series_id"))) continue;
            @SuppressWarnings("unchecked")
            List<Object> season = (List<Object>) seasons.computeIfAbsent(e.get("season"), k -> new ArrayList<>());
            season.add(obj("id", e.get("id"), "episode_num", Integer.parseInt(e.get("episode_num")), "season", Integer.parseInt(e.get("season")),
                    "title", e.get("title"), "container_extension", e.get("container_extension"),
                    "info", obj("movie_image", img(s.get("cover")), "plot", e.get("plot"))));
        }
        return obj("info", obj("name", s.get("name"), "plot", s.get("plot"), "cast", s.get("cast"), "genre", s.get("genre"),
                        "releaseDate", s.get("releaseDate"), "rating", s.get("rating"), "cover", img(s.get("cover"))),
                "episodes", seasons);
    }

    /** The channel's programmes not yet ended, by start time; guide times are minutes from the start of this hour. */
    private Object shortEpg(Map<String, String> channel, int limit) {
        if (channel == null) return null;
        long now = now();
        // This rounds down to the start of the current hour: with now at 7300, hour is 7200. A
        // guide row with start 30 and stop 90 then runs from 9000 to 12600, and it is kept while
        // its stop is later than now.
        long hour = now - now % 3600;
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> g : tables.get("guide")) {
            if (g.get("stream_id").equals(channel.get("stream_id")) && hour + Long.parseLong(g.get("stop")) * 60 > now) rows.add(g);
        }
        // The sort is stable, so rows with the same start keep their file order.
        rows.sort(Comparator.comparingLong(g -> Long.parseLong(g.get("start"))));
        List<Object> out = new ArrayList<>();
        // A negative limit is clamped to 0 and gives an empty list; a limit above the row count
        // returns every row.
        for (Map<String, String> g : rows.subList(0, Math.min(Math.max(limit, 0), rows.size()))) {
            // The title and description are sent as Base64 of their UTF-8 bytes, and the times as
            // strings of Unix seconds.
            out.add(obj("title", Base64.getEncoder().encodeToString(g.get("title").getBytes(StandardCharsets.UTF_8)),
                    "description", Base64.getEncoder().encodeToString(g.get("description").getBytes(StandardCharsets.UTF_8)),
                    "start_timestamp", String.valueOf(hour + Long.parseLong(g.get("start")) * 60),
                    "stop_timestamp", String.valueOf(hour + Long.parseLong(g.get("stop")) * 60)));
        }
        return obj("epg_listings", out);
    }

    // ---- a tiny JSON writer -----------------------------------------------------------------

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are read as key, value pairs, and the LinkedHashMap keeps them in call order
        // in the JSON output. An odd count throws when the last key has no value, and a repeated
        // key keeps only its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /**
     * The writer recurses: maps become objects with their keys quoted, lists become arrays, and
     * null, numbers and booleans are written bare. Everything else is quoted via toString. For
     * example, obj("a", 1, "b", List.of("x")) becomes {"a":1,"b":["x"]}.
     */
    private static StringBuilder write(StringBuilder sb, Object v) {
        if (v instanceof Map<?, ?> map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List<?> list) {
            sb.append('[');
            String sep = "";
            for (Object item : list) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
        return sb;
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
