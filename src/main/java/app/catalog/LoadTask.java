/*
 * Carries out one of four blocking loads chosen by kind: a channel's programme guide, a movie's
 * details, a series index or a poster image. The untyped owner, value, extra and callback fields
 * are cast to different types in each case, so the constructor arguments must match the kind.
 * Catalog results and errors are posted to the CatalogCache main handler, so their callbacks run
 * on the UI thread. The poster path posts through the poster cache's handler.
 */
package app.catalog;

import app.tasks.CallbackRunnable;
import api.CatalogParser;
import callbacks.ErrorNotifier;
import app.tasks.ResultCallback;

import app.cache.CacheList;
import app.cache.CacheIndex;
import app.cache.CacheResponse;
import app.cache.Channel;

import m2.PosterCache;

import app.data.ListCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public final class LoadTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object value;
    public final Serializable extra;
    public final Object callback;

    public LoadTask(Object owner, Object value, Serializable extra, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            CatalogCache service = (CatalogCache) owner;
            CacheList account = (CacheList) value;
            Channel channel = (Channel) extra;
            ListCallback callback = (ListCallback) this.callback;
            Handler mainHandler = service.mainHandler;
            try {
                // Any exception, not only a network failure, posts the error notifier instead of
                // the list.
                ArrayList programmes = CatalogParser.fetchEpg(account, channel.id);
                mainHandler.post(new CallbackRunnable(callback, programmes, 10));
            } catch (Exception error) {
                mainHandler.post(new ErrorNotifier(3, callback));
            }
            return;
        }
        case 1: {
            CatalogCache service = (CatalogCache) owner;
            CacheList account = (CacheList) value;
            Channel movie = (Channel) extra;
            ResultCallback callback = (ResultCallback) this.callback;
            Handler mainHandler = service.mainHandler;
            try {
                // Failures here and in the series case are wrapped in a UiTask that carries the
                // exception to the callback.
                CacheResponse details = CatalogParser.fetchDetails(account, movie);
                mainHandler.post(new CallbackRunnable(callback, details, 5));
            } catch (Exception error) {
                mainHandler.post(new UiTask(service, callback, error, 0));
            }
            return;
        }
        case 2: {
            CatalogCache service = (CatalogCache) owner;
            CacheList account = (CacheList) value;
            Channel series = (Channel) extra;
            ResultCallback callback = (ResultCallback) this.callback;
            Handler mainHandler = service.mainHandler;
            try {
                CacheIndex index = CatalogParser.fetchIndex(account, series);
                mainHandler.post(new CallbackRunnable(callback, index, 9));
            } catch (Exception error) {
                mainHandler.post(new UiTask(service, callback, error, 4));
            }
            return;
        }
        default: {
            // Every kind above 2, and any negative one, lands here, with owner a PosterCache,
            // value a Context, extra the URL and callback the ImageView.
            PosterCache cache = (PosterCache) owner;
            Context context = (Context) value;
            String url = (String) extra;
            ImageView target = (ImageView) callback;
            Bitmap poster = null;
            try {
                File file = PosterCache.getCacheFile(context, url);
                // A non-empty cached file is decoded first and its modification time set to now.
                if (file.isFile() && file.length() > 0) {
                    poster = cache.decodeBitmap(file);
                    file.setLastModified(System.currentTimeMillis());
                }
                // The network is used only when there is no cached file or it failed to decode;
                // the folder is trimmed only after a download adds a file.
                if (poster == null && PosterCache.downloadToFile(file, url)) {
                    poster = cache.decodeBitmap(file);
                    PosterCache.trimCache(file.getParentFile());
                }
                if (poster != null) {
                    cache.memoryCache.put(url, poster);
                }
            } catch (Exception error) {
                // the poster is delivered as far as it was loaded
            }
            // Posted even when poster is null, so the target always gets an answer for this url.
            cache.mainHandler.post(new UiTask(target, poster, url, 5));
            return;
        }
        }
    }
}
