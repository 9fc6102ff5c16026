/*
 * Every server call goes through get, which blocks until the whole body is read, and apiUrl, which
 * puts the list's base URL, encoded credentials and an action into one query string. The fetch
 * methods return raw JSON text, which callers can check with validateCategories or validateCatalog
 * and then turn into objects with parseCategories or parseItems. Account checks, EPG, movie
 * details and series episodes fetch and parse in a single call. A type of "live" or "movie" picks
 * those endpoints and labels, and any other type is treated as series. fetchDetails and fetchIndex
 * fill a copy of the given item and leave the caller's object as it was.
 */
package api;

import android.util.Base64;

import app.cache.CacheIndex;
import app.cache.CacheList;
import app.cache.CacheReference;
import app.cache.CacheResponse;
import app.cache.CacheStamp;
import app.cache.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Talks to the account server of a list (GET {baseUrl}/player_api.php with user, password and an
 * action) and turns its JSON answers into catalog objects.
 */
public final class CatalogParser {

    // Reads the whole answer of a GET as UTF-8 text; any status other than 200 is an error.
    static String get(String address) throws IOException {
        // openConnection does not contact the server yet; the request goes out on getResponseCode,
        // with 15 s allowed to connect and 15 s for each read.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // A network failure throws IOException here, and the finally block still disconnects.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The code is put in the message, so a 404 answer gives "O servidor respondeu com
                // erro 404.".
                throw new IOException("O servidor respondeu com erro " + code + ".");
            }
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The body is copied in 8 KB chunks until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // The bytes are decoded once at the end, so a multi-byte UTF-8 character split
                // across two chunks is still decoded correctly.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // This runs on both the success and the error path, including the non-200 throw.
            connection.disconnect();
        }
    }

    // An empty action gives the account info call.
    private static String apiUrl(CacheList account, String action) {
        // The name and key are form-encoded so characters such as & or spaces cannot break the
        // query; baseUrl is used as it stands.
        String url = account.baseUrl + "/player_api.php?username=" + urlEncode(account.name) + "&password=" + urlEncode(account.key);
        // The action is appended unencoded, which lets callers add parameters after it, for
        // example "get_vod_info&vod_id=12".
        return action.isEmpty() ? url : url + "&action=" + action;
    }

    public static String urlEncode(String value) {
        try {
            // Form encoding turns a space into "+" and "&" into "%26".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    // A JSON null reads as "" instead of the text "null".
    private static String text(JSONObject object, String name) {
        // isNull covers both a missing key and a JSON null; optString turns numbers into text, so
        // 5 becomes "5".
        return object.isNull(name) ? "" : object.optString(name, "");
    }

    // Release dates such as "2020-05-01" keep only the year.
    private static String yearOf(String date) {
        // Shorter values are returned whole, so "" stays "".
        return date.length() >= 4 ? date.substring(0, 4) : date;
    }

    /**
     * Valid only with auth 1, status Active and an expiry in the future or none (empty, "0" or
     * null); the expiry is kept as the list's due date.
     */
    public static boolean isAccountValid(CacheList account) throws IOException, JSONException {
        // The empty action makes the account info call; an answer without a user_info object makes
        // the account invalid.
        JSONObject userInfo = new JSONObject(get(apiUrl(account, ""))).optJSONObject("user_info");
        // The status is compared ignoring case, so "active" also passes.
        if (userInfo == null || userInfo.optInt("auth", 0) != 1 || !"Active".equalsIgnoreCase(text(userInfo, "status"))) {
            return false;
        }
        String expDate = text(userInfo, "exp_date").trim();
        // The due date is stored only when auth and status passed, and it is stored before the
        // expiry check, so an expired account also keeps its date.
        account.dueDate = expDate;
        if (expDate.isEmpty() || "0".equals(expDate) || "null".equalsIgnoreCase(expDate)) {
            return true;
        }
        // exp_date is in epoch seconds and is compared with the current time in seconds; for
        // example, 1700000000 is valid only before that second. Text that is not a whole number
        // throws NumberFormatException.
        return Long.parseLong(expDate) > System.currentTimeMillis() / 1000L;
    }

    public static String fetchCategories(CacheList account, String type) throws IOException {
        // "live" and "movie" get their own actions, and any other type asks for series categories.
        String action = "live".equals(type) ? "get_live_categories" : "movie".equals(type) ? "get_vod_categories" : "get_series_categories";
        return get(apiUrl(account, action));
    }

    public static String fetchCatalog(CacheList account, String type) throws IOException {
        String action = "live".equals(type) ? "get_live_streams" : "movie".equals(type) ? "get_vod_streams" : "get_series";
        return get(apiUrl(account, action));
    }

    /**
     * Gives the Portuguese noun used in the format error messages.
     */
    private static String typeLabel(String type) {
        return "live".equals(type) ? "canais" : "movie".equals(type) ? "filmes" : "séries";
    }

    // Both lists must be JSON arrays; anything else (an error object, HTML) is refused.
    private static void requireArray(String json, String what) {
        try {
            // The array is parsed only as a check and then dropped; the parse methods read the
            // text again later.
            new JSONArray(json);
        } catch (JSONException e) {
            // A parse failure becomes an unchecked exception; for type "movie" the message reads
            // "O servidor enviou o catálogo de filmes em formato inválido.".
            throw new IllegalStateException("O servidor enviou " + what + " em formato inválido.");
        }
    }

    public static void validateCategories(String json, String type) {
        requireArray(json, "categorias de " + typeLabel(type));
    }

    public static void validateCatalog(String json, String type) {
        requireArray(json, "o catálogo de " + typeLabel(type));
    }

    // name holds the category id, value the shown name.
    public static ArrayList<CacheReference> parseCategories(String json, String type) throws JSONException {
        // Text that is not an array throws JSONException here, and so does an element that is not
        // an object, at getJSONObject.
        JSONArray array = new JSONArray(json);
        ArrayList<CacheReference> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            result.add(new CacheReference(text(object, "category_id"), text(object, "category_name"), type));
        }
        return result;
    }

    /**
     * Builds one Channel per array element in server order; the id, poster and extra fields come
     * from different keys depending on the type.
     */
    public static ArrayList<Channel> parseItems(String json, String type) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<Channel> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Channel item = new Channel();
            item.type = type;
            item.title = text(object, "name");
            item.categoryId = text(object, "category_id");
            // Series use series_id and cover and carry plot, cast, genre and year; other types use
            // stream_id and stream_icon.
            if ("series".equals(type)) {
                item.id = text(object, "series_id");
                item.posterUrl = text(object, "cover");
                item.synopsis = text(object, "plot");
                item.cast = text(object, "cast");
                item.genre = text(object, "genre");
                item.year = yearOf(text(object, "releaseDate"));
                item.rating = text(object, "rating");
            } else {
                item.id = text(object, "stream_id");
                item.posterUrl = text(object, "stream_icon");
                // Live items keep rating and extension empty; only movies get a container
                // extension to play with.
                if ("movie".equals(type)) {
                    item.rating = text(object, "rating");
                    item.extension = text(object, "container_extension");
                }
            }
            result.add(item);
        }
        return result;
    }

    /**
     * The channel's coming programmes; titles arrive base64 encoded (UTF-8) and times in epoch
     * seconds.
     */
    public static ArrayList<CacheStamp> fetchEpg(CacheList account, String channelId) throws IOException, JSONException {
        // The channel id is encoded inside the action text, and limit=4 asks for at most four
        // listings.
        JSONObject root = new JSONObject(get(apiUrl(account, "get_short_epg&stream_id=" + urlEncode(channelId) + "&limit=4")));
        // A missing epg_listings array throws JSONException rather than giving an empty list.
        JSONArray listings = root.getJSONArray("epg_listings");
        ArrayList<CacheStamp> result = new ArrayList<>();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            CacheStamp entry = new CacheStamp();
            // An empty title decodes to ""; text that is not valid base64 makes Base64.decode
            // throw IllegalArgumentException.
            entry.content = new String(Base64.decode(text(listing, "title"), Base64.DEFAULT), StandardCharsets.UTF_8);
            // Missing times read as 0.
            entry.createdAt = listing.optLong("start_timestamp", 0);
            entry.expiresAt = listing.optLong("stop_timestamp", 0);
            result.add(entry);
        }
        return result;
    }

    /**
     * Every Channel field is copied so that enrichment works on a separate object; a field added
     * to Channel must be added here too, or detail screens lose it.
     */
    private static Channel copy(Channel item) {
        Channel copy = new Channel();
        copy.id = item.id;
        copy.title = item.title;
        copy.type = item.type;
        copy.categoryId = item.categoryId;
        copy.posterUrl = item.posterUrl;
        copy.extension = item.extension;
        copy.year = item.year;
        copy.genre = item.genre;
        copy.rating = item.rating;
        copy.synopsis = item.synopsis;
        copy.cast = item.cast;
        copy.seriesId = item.seriesId;
        copy.season = item.season;
        copy.episode = item.episode;
        return copy;
    }

    // The server's value wins; an empty one keeps what the item already had.
    private static String pick(String value, String fallback) {
        // For example, pick("", "2019") gives "2019" and pick("2021", "2019") gives "2021".
        return value.isEmpty() ? fallback : value;
    }

    // Fills the fields shared by movie and series info.
    private static void fillInfo(Channel item, JSONObject info, String dateKey, String posterKey) {
        // A date "2021-03-04" becomes "2021"; an empty date keeps the year the item already had.
        item.year = pick(yearOf(text(info, dateKey)), item.year);
        item.genre = pick(text(info, "genre"), item.genre);
        item.rating = pick(text(info, "rating"), item.rating);
        item.synopsis = pick(text(info, "plot"), item.synopsis);
        item.cast = pick(text(info, "cast"), item.cast);
        item.posterUrl = pick(text(info, posterKey), item.posterUrl);
    }

    public static CacheResponse fetchDetails(CacheList account, Channel movie) throws IOException, JSONException {
        // The info object is required and getJSONObject throws without it; movie_data is optional.
        JSONObject root = new JSONObject(get(apiUrl(account, "get_vod_info&vod_id=" + urlEncode(movie.id))));
        Channel item = copy(movie);
        // Movie answers use the lowercase key releasedate and the image key movie_image.
        fillInfo(item, root.getJSONObject("info"), "releasedate", "movie_image");
        JSONObject movieData = root.optJSONObject("movie_data");
        if (movieData != null) {
            item.extension = pick(text(movieData, "container_extension"), item.extension);
        }
        // Only page is filled in the response.
        CacheResponse response = new CacheResponse();
        response.page = item;
        return response;
    }

    /**
     * The series with its info filled, and its episodes by season number in numeric order.
     */
    public static CacheIndex fetchIndex(CacheList account, Channel series) throws IOException, JSONException {
        // The series id is encoded inside the action in the same way as the vod id.
        JSONObject root = new JSONObject(get(apiUrl(account, "get_series_info&series_id=" + urlEncode(series.id))));
        CacheIndex index = new CacheIndex();
        index.header = copy(series);
        // Series answers use releaseDate and cover, the same keys parseItems reads for series.
        fillInfo(index.header, root.getJSONObject("info"), "releaseDate", "cover");
        JSONObject seasons = root.optJSONObject("episodes");
        // Without an episodes object, the result has only the filled header.
        if (seasons == null) {
            return index;
        }
        // Keyed by number, so season 10 comes after season 2.
        TreeMap<Integer, String> keys = new TreeMap<>();
        Iterator<String> iterator = seasons.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A key that is not a number throws NumberFormatException; keys such as "1" and " 1"
            // map to the same number, and the one read later replaces the other.
            keys.put(Integer.parseInt(key.trim()), key);
        }
        for (Map.Entry<Integer, String> season : keys.entrySet()) {
            int number = season.getKey();
            // The original key text is used for the lookup, because it may differ from the parsed
            // number.
            JSONArray array = seasons.getJSONArray(season.getValue());
            List<Channel> episodes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // An episode without an info object gets an empty poster and synopsis.
                JSONObject info = object.optJSONObject("info");
                Channel episode = new Channel();
                episode.type = "episode";
                episode.id = text(object, "id");
                episode.title = text(object, "title");
                episode.extension = text(object, "container_extension");
                // The season comes from the key's number, not from any field of the episode.
                episode.season = String.valueOf(number);
                episode.episode = text(object, "episode_num");
                // The episode points back to its series through the series' id.
                episode.seriesId = series.id;
                episode.posterUrl = info == null ? "" : text(info, "movie_image");
                episode.synopsis = info == null ? "" : text(info, "plot");
                episodes.add(episode);
            }
            // One list per season, holding episodes in the server's order.
            index.pagesByNumber.put(number, episodes);
        }
        return index;
    }
}
