/*
 * Keeps the active account's catalog in memory, as categories and items for each of the types
 * live, movie and series, loaded from JSON files under the app's files directory. It reloads them
 * whenever the active account's key changes. The in-memory maps are touched inside methods
 * synchronized on this object, and those reads go through ensureLoaded. ensureLoaded reads the
 * profile from the store under the store's own lock and parses that account's cache files. Static
 * helpers cover file I/O, error texts and name cleanup. Refresh work goes to a single-thread
 * executor, and progress reaches listeners through a handler bound to the main looper.
 */
package app.catalog;

import api.CatalogParser;
import api.CatalogRepository;

import app.cache.CacheList;
import app.cache.CacheReference;
import app.cache.Channel;

import com.fennevan.pxtvplayer.PXTVApp;

import text.TextNormalizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CatalogCache {
    public final Context context;
    public final ProfileStore store;
    /**
     * A second ProfileStore built from the application context, used for per-account preferences
     * such as favorites, progress and flow_mode, apart from the injected store that holds the
     * profiles.
     */
    public final ProfileStore prefs;
    public final CatalogRepository repository;
    /**
     * One worker thread, so queued jobs such as refresh run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so everything posted here runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Categories and items per type, read from the cache files of the active account.
    public final HashMap<String, List<CacheReference>> categories = new HashMap<>();
    /**
     * Guarded by this object's monitor together with categories; listItems hands out copies of
     * these lists.
     */
    public final HashMap<String, List<Channel>> items = new HashMap<>();
    /**
     * Empty means nothing is loaded. It is volatile because clearCache, selectAccount and
     * LoginTask write it without holding the monitor, and clearing it makes the next ensureLoaded
     * reload.
     */
    public volatile String activeAccountKey = "";
    /**
     * Set by refresh to reject a second refresh while one is queued or running; this class does
     * not reset it.
     */
    public volatile boolean refreshing = false;

    /**
     * Keeps the application context rather than the app object, so file paths resolve against a
     * context that lives as long as the process.
     */
    public CatalogCache(PXTVApp app, ProfileStore store) {
        this.context = app.getApplicationContext();
        this.store = store;
        this.prefs = new ProfileStore(context);
        this.repository = new CatalogRepository(store);
    }

    // Writes through a temporary file that then replaces the target.
    public static void writeFile(File file, String content) throws IOException {
        File parentFile = file.getParentFile();
        // A missing parent folder is created first; mkdirs returning false means it could not be
        // made.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            throw new IllegalStateException("Não foi possível criar cache");
        }
        File tempFile = new File(file.getAbsolutePath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tempFile)) {
            stream.write(content.getBytes(StandardCharsets.UTF_8));
            // sync pushes the bytes to storage before the rename, so the renamed file already
            // holds the complete content.
            stream.getFD().sync();
        }
        // The old file is deleted first. Until the rename completes, readFile finds no file and
        // returns an empty string, which ensureLoaded treats as no cache for that type.
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Não foi possível atualizar cache");
        }
        // renameTo reports failure only through its return value, so each step is checked and
        // turned into an exception.
        if (!tempFile.renameTo(file)) {
            throw new IllegalStateException("Não foi possível finalizar cache");
        }
    }

    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            // Children are deleted first because a directory can only be removed once it is empty;
            // listFiles gives null on an I/O error, which skips the children.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteRecursively(child);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Maps an exception's message to a user-facing text by substring, with the checks in order, so
     * a message holding both Cleartext and timeout gets the HTTP text. Example: "connect timed
     * out" gives the slow-server text and "Unable to resolve host" gives the lookup text. Any
     * other non-blank message is returned as is, and a null or blank one gives the generic failure
     * text.
     */
    public static String describeError(Exception e) {
        String message = e.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            if (message.contains("Cleartext")) {
                return "O aparelho bloqueou conexão HTTP do servidor.";
            }
            if (!message.contains("Unable to resolve") && !message.contains("UnknownHost")) {
                if (!message.contains("timed out") && !message.contains("timeout")) {
                    return message;
                }
                return "O servidor demorou para responder.";
            }
            return "Não foi possível localizar o servidor. Verifique a internet.";
        }
        return "Falha de conexão.";
    }

    /**
     * Matches substrings of the normalized name, so 4k or uhd anywhere counts, even inside a
     * longer word; the 2160 check alone already covers 2160p.
     */
    public static boolean isUltraHd(String name) {
        String normalized = TextNormalizer.normalize(name);
        return normalized.contains("4k") || normalized.contains("uhd") || normalized.contains("2160p") || normalized.contains("2160");
    }

    /**
     * Any type other than live or movie, null included, gets the series text.
     */
    public static String loadingMessage(String type, String label) {
        if ("live".equals(type)) {
            return "Carregando canais: " + label + "...";
        }
        if ("movie".equals(type)) {
            return "Carregando filmes: " + label + "...";
        }
        return "Carregando séries: " + label + "...";
    }

    // Removes quality tags (4k, fhd, 720p, ...) that stand as separate words.
    public static String stripQuality(String name) {
        String result = TextNormalizer.normalize(name);
        String[] tags = {"ultra hd", "full hd", "2160p", "2160", "1080p", "1080", "720p", "720", "4k", "uhd", "fhd", "hd"};
        // Longer tags come first so "full hd" is removed before "hd" could split it.
        for (int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            // Padding with spaces makes only whole words match. Example: "globo fhd" becomes "
            // globo fhd ", " fhd " is replaced by a space, and the trim below leaves "globo". A
            // tag repeated back to back keeps one copy, because the two matches would share the
            // middle space.
            result = (" " + result + " ").replace(" " + tag + " ", " ");
        }
        // Collapses the runs of spaces left by each pass.
        return result.replaceAll("\\s+", " ").trim();
    }

    // Key of the account's cache folder, derived from server, user and password.
    public static String accountKey(CacheList account) {
        // String.hashCode is 32 bits, so the folder name has at most eight hex digits, and a
        // negative hash prints in its unsigned form.
        return Integer.toHexString((account.baseUrl + "|" + account.name + "|" + account.key).hashCode());
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8. A missing file
     * returns the same empty string as a read error, so callers test isEmpty instead of catching.
     */
    public static String readFile(File file) {
        if (file.exists()) {
            try (FileInputStream stream = new FileInputStream(file);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = stream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // an unreadable file counts as empty
            }
        }
        return "";
    }

    /**
     * Reads the active profile while holding the store's lock, the same lock selectAccount holds
     * while writing the active index; callers treat a null result as no account selected.
     */
    public CacheList currentAccount() {
        synchronized (store) {
            return store.loadProfile(store.activeIndex());
        }
    }

    /**
     * Goes through listItems, so it loads the cache when needed and works on a copy; a null
     * categoryId yields an empty list.
     */
    public synchronized ArrayList<Channel> filterByCategory(String type, String categoryId) {
        ArrayList<Channel> all = listItems(type);
        ArrayList<Channel> filtered = new ArrayList<>();
        for (Channel channel : all) {
            if (categoryId != null && categoryId.equals(channel.categoryId)) {
                filtered.add(channel);
            }
        }
        return filtered;
    }

    /**
     * Resolves to the files directory plus catalog_cache/<accountKey>/<name>.json; for example,
     * name live_all gives live_all.json in the account's folder.
     */
    public final File cacheFile(CacheList account, String name) {
        return new File(new File(context.getFilesDir(), "catalog_cache/" + accountKey(account)), name + ".json");
    }

    /**
     * Deletes the cache of every account, then clears the key and the maps, so the next read
     * reloads from disk and finds no files.
     */
    public final void clearCache() {
        deleteRecursively(new File(context.getFilesDir(), "catalog_cache"));
        activeAccountKey = "";
        synchronized (this) {
            categories.clear();
            items.clear();
        }
    }

    /**
     * Keeps, in catalog order, the movies that prefs mark as in progress for the current account.
     */
    public synchronized ArrayList<Channel> availableMovies() {
        CacheList account = currentAccount();
        ArrayList<Channel> result = new ArrayList<>();
        for (Channel movie : listItems("movie")) {
            if (prefs.isInProgress(account, movie)) result.add(movie);
        }
        return result;
    }

    public synchronized ArrayList<Channel> availableSeries() {
        CacheList account = currentAccount();
        ArrayList<Channel> result = new ArrayList<>();
        for (Channel series : listItems("series")) {
            // A series counts as available when prefs hold a non-empty lastSeries value under its
            // id.
            String last = prefs.lastSeries(account, series.id);
            if (last != null && !last.isEmpty()) result.add(series);
        }
        return result;
    }

    public synchronized ArrayList<Channel> loadFavorites(String type) {
        CacheList account = currentAccount();
        Set<String> raw = prefs.prefs.getStringSet(ProfileStore.favoriteKey(account, type), new HashSet<>());
        // The stored set is copied, and a null becomes an empty set, so only items whose id is
        // among this account's favorites of this type are kept.
        Set<String> favorites = raw == null ? new HashSet<>() : new HashSet<>(raw);
        ArrayList<Channel> result = new ArrayList<>();
        for (Channel item : listItems(type)) {
            if (favorites.contains(item.id)) result.add(item);
        }
        return result;
    }

    /**
     * Returns a copy so callers can sort or filter without changing the cached list; an unknown
     * type gives an empty list.
     */
    public synchronized ArrayList<Channel> listItems(String type) {
        ensureLoaded();
        List<Channel> stored = items.get(type);
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored);
    }

    /**
     * Same copy rule as listItems, applied to categories.
     */
    public synchronized ArrayList<CacheReference> listCategories(String type) {
        ensureLoaded();
        List<CacheReference> stored = categories.get(type);
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored);
    }

    public final boolean hasFullCache() {
        CacheList account = currentAccount();
        if (account == null) {
            return false;
        }
        // Checks only the three _all item files; the categories files are not needed for true.
        return cacheFile(account, "live_all").exists() && cacheFile(account, "movie_all").exists() && cacheFile(account, "series_all").exists();
    }

    // Reloads the cache files when the active account changed or nothing is loaded yet.
    public final synchronized void ensureLoaded() {
        CacheList account = currentAccount();
        if (account == null) {
            categories.clear();
            items.clear();
            activeAccountKey = "";
            return;
        }
        String key = accountKey(account);
        // An account with no cached items reloads on every call, because an empty items map does
        // not count as loaded.
        if (key.equals(activeAccountKey) && !items.isEmpty()) {
            return;
        }
        // Both maps are cleared before reading, so a type whose files are missing stays absent
        // instead of keeping the previous account's data.
        categories.clear();
        items.clear();
        String[] types = {"live", "movie", "series"};
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            try {
                String categoriesJson = readFile(cacheFile(account, type + "_categories"));
                // Categories and items of one type share a try block, so a parse error in the
                // categories file also skips that type's items.
                if (!categoriesJson.isEmpty()) {
                    categories.put(type, CatalogParser.parseCategories(categoriesJson, type));
                }
                String itemsJson = readFile(cacheFile(account, type + "_all"));
                if (!itemsJson.isEmpty()) {
                    items.put(type, CatalogParser.parseItems(itemsJson, type));
                }
            } catch (Exception e) {
                // a broken cache file leaves that type empty
            }
        }
        // The key is stored only after the counts are set, so a later call for the same account
        // returns early on this data.
        updateCategoryCounts();
        activeAccountKey = key;
    }

    /**
     * Delivers listener.onLoaded on the main thread through NumberedUiTask kind 0.
     */
    public final void postLoaded(CatalogListener listener, int progress, String message) {
        NumberedUiTask task = new NumberedUiTask(listener, progress, message, 0);
        mainHandler.post(task);
    }

    /**
     * Counts the items per categoryId and writes each total into the matching category's code; a
     * type missing either list keeps its old codes. Example: items in ids 7, 7 and 9 give counts
     * {7:2, 9:1}, so a category whose name is 7 gets 2 and one with no items gets 0.
     */
    public final synchronized void updateCategoryCounts() {
        String[] types = {"live", "movie", "series"};
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            List<CacheReference> typeCategories = categories.get(type);
            List<Channel> typeItems = items.get(type);
            if (typeCategories != null && typeItems != null) {
                HashMap<String, Integer> counts = new HashMap<>();
                for (Channel item : typeItems) {
                    Integer count = counts.get(item.categoryId);
                    String categoryId = item.categoryId;
                    int total = 1;
                    if (count != null) {
                        total = 1 + count.intValue();
                    }
                    counts.put(categoryId, total);
                }
                for (CacheReference category : typeCategories) {
                    // The lookup key is the category's name field.
                    Integer count = counts.get(category.name);
                    category.code = count == null ? 0 : count.intValue();
                }
            }
        }
    }

    /**
     * apply updates the in-memory preferences at once. Clearing the key then forces ensureLoaded
     * to reload even when items are already loaded.
     */
    public final void selectAccount(int index) {
        ProfileStore profiles = store;
        synchronized (profiles) {
            profiles.prefs.edit().putInt("active", index).apply();
        }
        activeAccountKey = "";
        ensureLoaded();
    }

    /**
     * Builds base/<section>/<user>/<password>/<id>.<extension>, URL-encoding user, password and id
     * and dropping trailing slashes from the base. Live uses ts unless flow_mode is m3u8, while
     * movie and episode use the item's extension, or mp4 when it is null or empty. Example: live
     * item 42 in default mode gives base/live/user/pass/42.ts. Other types, a null item or no
     * account give an empty string.
     */
    public final String streamUrl(Channel item) {
        CacheList account = currentAccount();
        if (account != null && item != null) {
            String flowMode = prefs.prefs.getString("flow_mode", "default");
            String base = CacheList.trimTrailingSlashes(account.baseUrl);
            String user = CatalogParser.urlEncode(account.name);
            String pass = CatalogParser.urlEncode(account.key);
            if ("live".equals(item.type)) {
                String extension = !"m3u8".equals(flowMode) ? "ts" : "m3u8";
                return base + "/live/" + user + "/" + pass + "/" + CatalogParser.urlEncode(item.id) + "." + extension;
            }
            boolean isMovie = "movie".equals(item.type);
            String defaultExtension = "mp4";
            if (isMovie) {
                String extension = item.extension;
                String chosen = extension != null && !extension.isEmpty() ? item.extension : defaultExtension;
                return base + "/movie/" + user + "/" + pass + "/" + CatalogParser.urlEncode(item.id) + "." + chosen;
            }
            if ("episode".equals(item.type)) {
                String extension = item.extension;
                String chosen = extension != null && !extension.isEmpty() ? item.extension : defaultExtension;
                return base + "/series/" + user + "/" + pass + "/" + CatalogParser.urlEncode(item.id) + "." + chosen;
            }
        }
        return "";
    }

    /**
     * Errors go to the listener directly on the calling thread; otherwise the flag is raised and a
     * BackgroundTask for the current account is queued on the single executor.
     */
    public final void refresh(boolean force, CatalogListener listener) {
        CacheList account = currentAccount();
        if (account == null) {
            listener.onError("Nenhum usuário selecionado.");
            return;
        }
        if (refreshing) {
            listener.onError("Uma atualização já está em andamento.");
            return;
        }
        refreshing = true;
        executor.execute(new BackgroundTask(this, listener, force, account));
    }
}
