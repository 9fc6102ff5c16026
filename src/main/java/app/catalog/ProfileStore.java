/*
 * Keeps up to three account profiles, plus per-profile viewing data, in one preference file.
 * Profile fields live under keys made of a letter followed by the slot index 0 to 2, and saving a
 * profile also marks its slot as active. Favorites, progress and last-viewed values use keys built
 * from profileId, a hex hash of base URL and name, so each account's data stays apart. Profile
 * methods are synchronized on the store, but the favorite and progress accessors are not.
 */
package app.catalog;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.CacheList;
import app.cache.Channel;

import com.fennevan.pxtvplayer.PXTVApp;

import java.util.HashSet;
import java.util.Set;

public final class ProfileStore {

    public final SharedPreferences prefs;

    public ProfileStore(Context context) {
        // This constructor and the PXTVApp one open the same preference file, so data written
        // through one is read through the other.
        prefs = context.getSharedPreferences("pxtv_profiles", Context.MODE_PRIVATE);
    }

    public ProfileStore(PXTVApp app) {
        prefs = app.getSharedPreferences("pxtv_profiles", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for an index outside 0 to 2, or when name, password or base URL is missing or
     * empty. The c value and the due date may be empty.
     */
    public synchronized CacheList loadProfile(int index) {
        if (index < 0 || index > 2) {
            return null;
        }
        String name = prefs.getString("u" + index, "");
        String password = prefs.getString("p" + index, "");
        String baseUrl = prefs.getString("d" + index, "");
        if (name == null || name.isEmpty() || password == null || password.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }
        CacheList profile = new CacheList(index, prefs.getString("c" + index, ""), baseUrl, name, password);
        String dueDate = prefs.getString("e" + index, "");
        profile.dueDate = dueDate == null ? "" : dueDate;
        return profile;
    }

    /**
     * An index outside 0 to 2 is resolved by reusing the slot with the same url and name, else the
     * first empty slot. Example: with slots 0 and 1 filled, a new profile with index -1 gets slot
     * 2. With all three full, both lookups give -1 and the save throws. The chosen index is
     * written back into the profile.
     */
    public synchronized void saveProfile(CacheList profile) {
        int index = profile.index;
        if (index < 0 || index > 2) {
            index = indexOfProfile(profile.url, profile.name);
            if (index < 0) {
                index = firstFreeSlot();
            }
        }
        if (index < 0 || index > 2) {
            throw new IllegalStateException("Limite de 3 perfis atingido");
        }
        profile.index = index;
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
                .putString("c" + index, profile.url)
                .putString("d" + index, CacheList.trimTrailingSlashes(profile.baseUrl))
                .putString("u" + index, profile.name)
                .putString("p" + index, profile.key)
                .putString("e" + index, profile.dueDate == null ? "" : profile.dueDate)
                .putInt("active", index)
                .apply();
    }

    /**
     * Returns false for a null item or when its id is not in the favorite set for its type.
     */
    public boolean isFavorite(CacheList profile, Channel item) {
        if (item != null) {
            String key = favoriteKey(profile, item.type);
            HashSet<String> defaultValue = new HashSet<>();
            Set<String> favorites = prefs.getStringSet(key, defaultValue);
            if (favorites != null && favorites.contains(item.id)) {
                return true;
            }
        }
        return false;
    }

    public synchronized int indexOfProfile(String url, String name) {
        // Null inputs become empty strings, and a match needs both url and name to be equal.
        String cleanUrl = url == null ? "" : url.trim();
        String cleanName = name == null ? "" : name.trim();
        for (int i = 0; i < 3; i++) {
            CacheList profile = loadProfile(i);
            if (profile != null && profile.url.equals(cleanUrl) && profile.name.equals(cleanName)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int firstFreeSlot() {
        for (int i = 0; i < 3; i++) {
            if (loadProfile(i) == null) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int activeIndex() {
        // Returns -1 until some profile has been saved.
        return prefs.getInt("active", -1);
    }

    public synchronized void saveRemoteDns(String host, String baseUrl) {
        // Nothing is stored for a null or blank host or a blank base URL. The host is trimmed into
        // the key.
        if (host == null || host.trim().isEmpty() || baseUrl.trim().isEmpty()) {
            return;
        }
        String value = CacheList.trimTrailingSlashes(baseUrl);
        prefs.edit().putString("remote_dns_" + host.trim(), value).apply();
    }

    public long getProgress(CacheList profile, Channel item) {
        // Returns 0 for a null item or when no position is stored.
        return item == null ? 0 : prefs.getLong("progress_" + profileId(profile) + "_" + item.type + "_" + item.id, 0);
    }

    public boolean isInProgress(CacheList profile, Channel item) {
        if (item != null) {
            String key = "progress_" + profileId(profile) + "_" + item.type + "_" + item.id;
            long position = prefs.getLong(key, 0);
            long duration = prefs.getLong(key + "_dur", 0);
            // Below 30000 ms nothing counts. Example: with duration 100000, position 60000 counts
            // because 60000 < 95000, while 96000 does not. A duration of 0 or less counts as soon
            // as the threshold is passed.
            if (position >= 30000) {
                return duration <= 0 || position < (long) (duration * 0.95);
            }
        }
        return false;
    }

    public void toggleFavorite(CacheList profile, Channel item) {
        if (item == null) {
            return;
        }
        String key = favoriteKey(profile, item.type);
        HashSet<String> defaultValue = new HashSet<>();
        Set<String> raw = prefs.getStringSet(key, defaultValue);
        // The set is copied because the set returned by getStringSet must not be modified. Storing
        // a new instance is what records the change.
        Set<String> favorites = raw == null ? new HashSet<>() : new HashSet<>(raw);
        if (favorites.contains(item.id)) {
            favorites.remove(item.id);
        } else {
            favorites.add(item.id);
        }
        prefs.edit().putStringSet(key, favorites).apply();
    }

    public void saveLastLive(CacheList profile, String categoryId) {
        // A null category is stored as an empty string.
        prefs.edit().putString("last_live_" + profileId(profile), categoryId == null ? "" : categoryId).apply();
    }

    public String lastSeries(CacheList profile, String categoryId) {
        // Returns an empty string when nothing is stored for this profile and category.
        String key = "series_last_" + profileId(profile) + "_" + categoryId;
        return prefs.getString(key, "");
    }

    public static String profileId(CacheList profile) {
        // A null profile maps to the literal none, so all null-profile favorites and progress
        // share one key space.
        if (profile == null) {
            return "none";
        }
        // Two profiles whose base URL and name hash alike would share keys.
        return Integer.toHexString((profile.baseUrl + "|" + profile.name).hashCode());
    }

    public static String favoriteKey(CacheList profile, String streamType) {
        // Example: fav_, then the profile id, then _live.
        return "fav_" + profileId(profile) + "_" + streamType;
    }
}
