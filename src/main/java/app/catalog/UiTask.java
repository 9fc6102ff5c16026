/*
 * Runs one small job posted to a handler. The job is one of: delivering a described error to a
 * ResultCallback or CatalogListener; validating and saving a profile; setting a bitmap on an
 * ImageView still tagged with the same key; refreshing the analytics tracker's media period queue;
 * releasing an AudioTrack and shutting down the shared release executor after the last release; or
 * adding a SurfaceView's root surface to a sync group. target, listener and payload are untyped
 * and reinterpreted per kind, so callers must pass them in the order each case casts them.
 */
package app.catalog;

import analytics.AnalyticsHub;
import analytics.PlatformCompat;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.window.SurfaceSyncGroup;

import app.cache.CacheList;

import app.tasks.CallbackRunnable;
import api.CatalogParser;
import common.ErrorNotifier;
import app.tasks.ResultCallback;

import compat.SyncReadyCallback;
import compat.TransactionFactory;

import java.util.concurrent.ExecutorService;

import player.PlaybackCallbacks;
import player.PlaybackEngine;
import player.SurfaceSyncCompat;

import render.AudioOutput;
import render.SurfaceSyncHelper;

import support.ReleaseListener;

import tracking.MediaPeriodTracker;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline.Period;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

// The kind selects which posted task runs; the other fields hold its arguments.
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object listener;
    public final Object payload;

    /**
     * BackgroundTask builds kind 1 with the cache as target, the listener as listener and the
     * exception as payload.
     */
    public UiTask(Object target, Object listener, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.listener = listener;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kinds 0, 2 and 4 behave the same: a null result plus the error's description.
                ResultCallback callback = (ResultCallback) this.listener;
                callback.onResult(null, CatalogCache.describeError((Exception) this.payload));
                break;
            }
            case 1: {
                CatalogListener catalogListener = (CatalogListener) this.listener;
                catalogListener.onError(CatalogCache.describeError((Exception) this.payload));
                break;
            }
            case 2: {
                ResultCallback callback = (ResultCallback) this.listener;
                callback.onResult(null, CatalogCache.describeError((Exception) this.payload));
                break;
            }
            case 3: {
                // Here target is the cache, listener the profile and payload the callback.
                CatalogCache cache = (CatalogCache) this.target;
                CacheList profile = (CacheList) this.listener;
                ResultCallback callback = (ResultCallback) this.payload;
                Handler handler = cache.mainHandler;
                try {
                    if (!CatalogParser.isAccountValid(profile)) {
                        throw new IllegalStateException("Conta inválida ou vencida.");
                    }
                    cache.store.saveProfile(profile);
                    // Both success and failure are reported through the cache's main handler.
                    // Success passes the saved profile, which now holds its slot index.
                    handler.post(new CallbackRunnable(callback, profile, 6));
                } catch (Exception error) {
                    handler.post(new CallbackRunnable(cache, callback, error));
                }
                break;
            }
            case 4: {
                ResultCallback callback = (ResultCallback) this.listener;
                callback.onResult(null, CatalogCache.describeError((Exception) this.payload));
                break;
            }
            case 5: {
                ImageView imageView = (ImageView) this.target;
                Bitmap bitmap = (Bitmap) this.listener;
                String key = (String) this.payload;
                Object currentKey = imageView.getTag();
                // The tag check drops a bitmap that finished loading after the view was reused for
                // another key. A null bitmap leaves the view unchanged.
                if (bitmap != null && key.equals(currentKey)) {
                    imageView.setImageBitmap(bitmap);
                }
                break;
            }
            case 6: {
                PlaybackCallbacks callbacks = (PlaybackCallbacks) this.target;
                Builder periods = (Builder) this.listener;
                MediaPeriodId readingId = (MediaPeriodId) this.payload;
                AnalyticsHub hub = callbacks.analytics;
                ImmutableList queue = periods.build();
                MediaPeriodTracker tracker = hub.periodTracker;
                Player control = hub.player;
                // The getClass calls act as null checks that throw early.
                control.getClass();
                tracker.getClass();
                tracker.queue = ImmutableList.copyOf(queue);
                // An empty queue leaves the playing and reading periods as they were.
                if (!queue.isEmpty()) {
                    tracker.playingPeriod = (MediaPeriodId) queue.get(0);
                    readingId.getClass();
                    tracker.readingPeriod = readingId;
                }
                // The current period is computed only while none is set.
                if ((MediaPeriodId) tracker.currentPeriod == null) {
                    tracker.currentPeriod = MediaPeriodTracker.findCurrent(control, (ImmutableList) tracker.queue,
                            (MediaPeriodId) tracker.playingPeriod, (Period) tracker.period);
                }
                // The cast assumes the hub's player is a PlaybackEngine.
                tracker.updateTimelines(((PlaybackEngine) control).currentTimeline());
                break;
            }
            case 7: {
                Handler handler = (Handler) this.listener;
                ReleaseListener callback2 = (ReleaseListener) this.payload;
                AudioTrack track = (AudioTrack) this.target;
                try {
                    // The finally block runs even if flush or release throws, so the pending count
                    // is always decremented.
                    track.flush();
                    track.release();
                } finally {
                    // The callback is skipped when the handler's thread has already ended.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new ErrorNotifier(19, callback2));
                    }
                    synchronized (AudioOutput.releaseLock) {
                        // Under the lock, the release that brings the count to zero shuts down the
                        // executor and leaves the field null.
                        AudioOutput.pendingReleaseCount--;
                        if (AudioOutput.pendingReleaseCount == 0) {
                            ExecutorService executor = AudioOutput.releaseExecutor;
                            executor.getClass();
                            executor.shutdown();
                            AudioOutput.releaseExecutor = null;
                        }
                    }
                }
                break;
            }
            default: {
                SurfaceSyncHelper surfaceSyncHelper = (SurfaceSyncHelper) this.target;
                SurfaceView surfaceView = (SurfaceView) this.listener;
                ErrorNotifier notifier = (ErrorNotifier) this.payload;
                AttachedSurfaceControl rootSurfaceControl = surfaceView.getRootSurfaceControl();
                // If the view has no root surface control, nothing is done.
                if (rootSurfaceControl != null) {
                    SurfaceSyncGroup surfaceSyncGroup = SurfaceSyncCompat.newGroup();
                    surfaceSyncHelper.syncGroup = surfaceSyncGroup;
                    // checkState throws if the surface cannot be added to the group. The notifier
                    // runs after the add and before a transaction is applied on the next draw.
                    Assertions.checkState(surfaceSyncGroup.add(rootSurfaceControl, new SyncReadyCallback()));
                    notifier.run();
                    PlatformCompat.applyTransactionOnDraw(rootSurfaceControl, TransactionFactory.create());
                }
                break;
            }
        }
    }
}
