/*
 * Runs one of two background jobs, chosen by the constructor used. The first is a catalog refresh:
 * it reports progress to a listener, optionally validates and saves the account, downloads
 * categories and catalog for three stream types, writes them to per-account files and reloads the
 * cache. The second creates a media metrics playback session, optionally adds it as an analytics
 * listener of the player, and stores its session id in the identity's holder. The four Object
 * fields are shared by both jobs and are cast back in run() by kind, so each field's meaning
 * depends on which constructor filled it.
 */
package app.catalog;

import analytics.AnalyticsHub;
import analytics.MetricsListener;
import analytics.PlatformCompat;
import analytics.PlayerIdentity;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;

import app.cache.CacheList;

import api.CatalogParser;
import callbacks.ErrorNotifier;
import common.SessionIdHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import player.PlaybackEngine;

import support.Logger;

import androidx.media3.common.util.Assertions;

// Kind 0 refreshes the catalog cache; kind 1 registers the media metrics listener.
public final class BackgroundTask implements Runnable {
    /**
     * Set only by the constructors; run() treats 0 as the refresh and any other value as the
     * metrics setup.
     */
    public final int kind;
    public final Object target;
    public final Object state;
    public final Object profile;
    public final boolean validate;

    /**
     * In the metrics setup, the context goes in target, the player in state and the identity in
     * profile. validate carries whether the session is added to the player's analytics listeners.
     */
    public BackgroundTask(Context context, boolean shouldSetSessionId, PlaybackEngine player, PlayerIdentity trackSelection) {
        this.kind = 1;
        this.target = context;
        this.validate = shouldSetSessionId;
        this.state = player;
        this.profile = trackSelection;
    }

    /**
     * Here validate decides whether the account is checked and saved before anything is
     * downloaded.
     */
    public BackgroundTask(CatalogCache target, CatalogListener listener, boolean validate, CacheList profile) {
        this.kind = 0;
        this.target = target;
        this.state = listener;
        this.validate = validate;
        this.profile = profile;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CatalogCache cache = (CatalogCache) this.target;
                CatalogListener listener = (CatalogListener) this.state;
                CacheList profile = (CacheList) this.profile;
                try {
                    // Progress runs from 3 to 100. Type i reports base+8 and base+20 with base =
                    // i*30, so live reports 8 and 20, movie 38 and 50, and series 68 and 80.
                    cache.postLoaded(listener, 3, "Validando acesso...");
                    if (validate) {
                        if (!CatalogParser.isAccountValid(profile)) {
                            throw new IllegalStateException("Conta inválida ou vencida.");
                        }
                        cache.store.saveProfile(profile);
                    }
                    // All six results are collected first and written only after every download
                    // has passed validation, so an exception for any type reaches the catch before
                    // any cache file is written.
                    HashMap<String, String> updates = new HashMap<>();
                    String[] types = new String[]{"live", "movie", "series"};
                    for (int i = 0; i < 3; i++) {
                        String type = types[i];
                        int base = i * 30;
                        cache.postLoaded(listener, base + 8, CatalogCache.loadingMessage(type, "categorias"));
                        String categories = CatalogParser.fetchCategories(profile, type);
                        CatalogParser.validateCategories(categories, type);
                        // Keys such as live_categories and series_all are what cacheFile receives
                        // as file names.
                        updates.put(type + "_categories", categories);
                        cache.postLoaded(listener, base + 20, CatalogCache.loadingMessage(type, "catálogo"));
                        String items = CatalogParser.fetchCatalog(profile, type);
                        CatalogParser.validateCatalog(items, type);
                        updates.put(type + "_all", items);
                    }
                    cache.postLoaded(listener, 94, "Salvando cache...");
                    for (Map.Entry<String, String> entry : updates.entrySet()) {
                        CatalogCache.writeFile(cache.cacheFile(profile, entry.getKey()), entry.getValue());
                    }
                    File cacheDir = new File(cache.context.getFilesDir(), "catalog_cache/" + CatalogCache.accountKey(profile));
                    // meta.txt records the refresh time in epoch milliseconds in the account's
                    // cache directory.
                    CatalogCache.writeFile(new File(cacheDir, "meta.txt"), String.valueOf(System.currentTimeMillis()));
                    // The active key is reset before ensureLoaded runs, so that call does not
                    // start from the key it had before the refresh.
                    cache.activeAccountKey = "";
                    cache.ensureLoaded();
                    cache.postLoaded(listener, 100, "Lista pronta.");
                    cache.mainHandler.post(new ErrorNotifier(4, listener));
                } catch (Exception error) {
                    // Any failure, including the validation exceptions above, is posted to the
                    // main handler as UiTask kind 1, which hands the described error to onError.
                    cache.mainHandler.post(new UiTask(cache, listener, error, 1));
                } finally {
                    // The flag is cleared on success and on failure alike, so it never stays set
                    // after this task ends.
                    cache.refreshing = false;
                }
                return;
            default:
                Context context = (Context) this.target;
                boolean shouldSetSessionId = this.validate;
                PlaybackEngine player = (PlaybackEngine) this.state;
                PlayerIdentity trackSelection = (PlayerIdentity) this.profile;
                // A null manager means no session is created, and the task only logs a warning.
                MediaMetricsManager metricsManager = (MediaMetricsManager) context.getSystemService("media_metrics");
                MetricsListener service = metricsManager == null ? null : new MetricsListener(context, metricsManager.createPlaybackSession());
                if (service == null) {
                    Logger.warn("MediaMetricsService unavailable.");
                    return;
                }
                if (shouldSetSessionId) {
                    AnalyticsHub hub = player.analytics;
                    hub.getClass();
                    hub.listeners.add(service);
                }
                LogSessionId sessionId = service.playbackSession.getSessionId();
                // The identity is locked while the holder is written. checkState throws if a
                // session id is already set, so the id can be assigned to a given holder only
                // once.
                synchronized (trackSelection) {
                    SessionIdHolder holder = trackSelection.sessionHolder;
                    holder.getClass();
                    Assertions.checkState(PlatformCompat.isUnset((LogSessionId) holder.value));
                    holder.value = sessionId;
                }
                return;
        }
    }
}
