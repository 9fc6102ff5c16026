/*
 * Runs one deferred callback, chosen by a kind number fixed at construction, on a target and an
 * argument whose types depend on that kind. run() casts both and performs a single action:
 * steering-pathway and playlist updates, cache result delivery through ResultCallback.onResult, UI
 * hand-offs, video and audio sink events, surface swaps, network-type detection, wake-lock
 * release, applying queued playback updates to PlayerCore, or forwarding metrics events. Kinds 23
 * and 24 chain: 23 starts a thread that runs a new instance of kind 24, which calls
 * releaseWakeLock. The three fields are final and run only reads them.
 */
package app.tasks;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.widget.EditText;

import app.analytics.AnalyticsDispatcher;
import app.analytics.MetricsReporter;
import app.catalog.CatalogCache;
import app.collect.Builder;
import app.collect.ImmutableArray;
import app.data.ListCallback;
import app.extractor.SeekIndex;
import app.hls.PathwayClone;
import app.hls.SteeringLoader;
import app.hls.SteeringManifest;
import app.hls.UriReplacement;
import app.media.ExtractingPeriod;
import app.cache.CacheResponse;
import app.cache.CacheList;
import app.cache.CacheIndex;
import app.period.PendingEntry;
import app.period.Period;
import app.period.PeriodEntry;
import app.period.Variant;
import app.playback.AudioSettings;
import app.playback.PlaybackState;
import app.playback.PlayerCallbacks;
import app.playback.PlayerCore;
import app.playback.PlaylistTimeline;
import app.playback.SourceHolder;
import app.playback.StateFunction;
import app.playback.VideoSizeEvent;
import app.audio.AudioManagerHolder;
import app.updates.PlaybackUpdate;
import app.util.ConnectivityReceiver;
import app.util.DisplayInfoCallback;
import app.util.HandlerWrapper;
import app.util.NetworkMonitor;
import app.util.StateHolder;
import app.util.StateUpdate;
import app.util.WakeLockController;
import app.video.SinkListener;
import app.video.VideoRendererBase;
import app.view.SurfaceHolder;
import app.wake.WakeLockHolder;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableListIterator;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A kind paired with a target or argument of the wrong class fails with ClassCastException when
 * run() casts them.
 */
public final class CallbackRunnable implements Runnable {

  /**
   * Selects the branch run() takes, and so fixes which classes target and argument must have.
   */
  public final int kind;
  /**
   * The object acted on; its expected class differs per kind, for example SteeringController for 0
   * or MetricsReporter for 26 and above.
   */
  public final Object target;
  /**
   * Data handed to the action, such as an id, a URI, a VideoSize or a metrics event; some kinds
   * use it as a flag or a signal instead.
   */
  public final Object argument;

  /**
   * Builds a kind 7 task that reports the exception to the callback as a described error with a
   * null result; the client argument is not stored.
   */
  public CallbackRunnable(CatalogCache client, ResultCallback callback, Exception error) {
    kind = 7;
    this.target = callback;
    this.argument = error;
  }

  /**
   * Runs on the thread started by kind 23. The flag is read while holding the holder's lock, so
   * the release happens only if the flag is still set at that moment; a null wake lock is skipped.
   */
  private final void releaseWakeLock() {
    WakeLockHolder holder = (WakeLockHolder) this.target;
    AtomicBoolean enabled = (AtomicBoolean) this.argument;
    synchronized (holder) {
      if (enabled.get()) {
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) holder.value;
        if (wakeLock != null) {
          wakeLock.release();
        }
      }
    }
  }

  @Override
  public final void run() {
    // Each kind handles its own null and empty input. Any kind above 28, or any unknown kind,
    // falls into the metrics default.
    // Kind 22 keeps 4 for the mobile subtypes it lists without a value of their own.
    int networkType = 4;
    // Used only by kind 25, which clears it when no discontinuity should be reported.
    boolean reportDiscontinuity = true;
    switch (kind) {
      case 0: {
        SteeringController controller = (SteeringController) target;
        String id = (String) argument;
        // Requires an active controller; checkState throws otherwise.
        Assertions.checkState(controller.active);
        // Clears the finished id from the pending ids; a reload is then scheduled only when a
        // reload URI is known.
        controller.pendingIds.remove(id);
        if (controller.reloadUri != null) {
          controller.scheduleReload(C.TIME_UNSET);
        }
        return;
      }
      case 1: {
        Holder holder = (Holder) target;
        Request request = (Request) argument;
        CatalogRepository repository = holder.repository;
        Uri url = request.url;
        // Looks up the tracked entry by the request URL through the repository's PlaylistSource
        // delegate; URLs that are not tracked are ignored.
        PeriodEntry entry = (PeriodEntry) ((PlaylistSource) repository.delegate).tracker.entries.get(url);
        if (entry != null) {
          PeriodEntry.refresh(entry, url, true);
        }
        return;
      }
      case 2: {
        PendingEntry entry = (PendingEntry) target;
        Uri uri = (Uri) argument;
        // The loading flag is cleared on every call, even when the load below is skipped.
        entry.loading = false;
        // Loads only when this entry's URI is the tracker's primary URI or the entry was forced.
        if (entry.uri.equals(entry.tracker.primaryUri) || entry.forced) {
          entry.load(uri);
        }
        return;
      }
      // Passes the argument to the Consumer unchanged.
      case 3:
        ((Consumer) target).accept(argument);
        return;
      case 4:
        ((ExtractingPeriod) target).setSeekIndex((SeekIndex) argument);
        return;
      // Kinds 5, 6, 8, 9 and 10 deliver a successful result with a null error;
      // ResultCallback.onResult then picks its screen by its own kind.
      case 5:
        ((ResultCallback) target).onResult((CacheResponse) argument, null);
        return;
      case 6:
        ((ResultCallback) target).onResult((CacheList) argument, null);
        return;
      // Turns the exception into a message via CatalogCache.describeError and passes it with a
      // null result.
      case 7:
        ((ResultCallback) target).onResult(null, CatalogCache.describeError((Exception) argument));
        return;
      case 8:
        ((ResultCallback) target).onResult((CacheList) argument, null);
        return;
      case 9:
        ((ResultCallback) target).onResult((CacheIndex) argument, null);
        return;
      case 10:
        ((ListCallback) target).onResult((ArrayList) argument, null);
        return;
      case 11: {
        CatalogRepository repository = (CatalogRepository) target;
        SteeringManifest manifest = (SteeringManifest) argument;
        // The steering loader's controller repository holds the SteeringController as its
        // delegate; a missing controller throws.
        CatalogRepository owner = ((SteeringLoader) repository.delegate).controller;
        Objects.requireNonNull(owner);
        SteeringController controller = (SteeringController) owner.delegate;
        Assertions.checkState(controller.active);
        ImmutableList clones = manifest.clones;
        HashSet pathwayIds = controller.pathwayIds;
        UnmodifiableListIterator iterator = clones.listIterator(0);
        while (iterator.hasNext()) {
          PathwayClone clone = (PathwayClone) iterator.next();
          String baseId = clone.baseId;
          UriReplacement replacement = clone.replacement;
          String cloneId = clone.id;
          // Only clone pathways whose base is known and which are not added yet.
          if (pathwayIds.contains(baseId) && !pathwayIds.contains(cloneId)) {
            // Two parallel lists, with each clone URI at the same index as the base URI it came
            // from, later used to map each clone back to its base entry.
            Builder cloneUris = new Builder(4);
            Builder baseUris = new Builder(4);
            ImmutableList variants = controller.variants;
            ImmutableMap perVariantUris = replacement.perVariantUris;
            int size = variants.size();
            int index = 0;
            while (index < size) {
              Object item = variants.get(index);
              index++;
              Variant variant = (Variant) item;
              Uri baseUri = (Uri) variant.pathwayUris.get(baseId);
              String variantId = variant.format.id;
              // Every variant must carry a URI for the base pathway; a variant without one throws
              // here.
              Objects.requireNonNull(baseUri);
              Uri cloneUri;
              // An explicit URI for the variant's format id wins; otherwise one is derived from
              // the base URI and the replacement rules.
              if (perVariantUris.containsKey(variantId)) {
                cloneUri = (Uri) perVariantUris.get(variantId);
                Objects.requireNonNull(cloneUri);
              } else {
                cloneUri = SteeringController.buildCloneUri(baseUri, replacement).build();
              }
              if (cloneUri != null) {
                cloneUris.add(cloneUri);
                baseUris.add(baseUri);
              }
            }
            // The same clone pathway is registered on the audio, subtitle and caption renditions
            // using the parallel lists.
            SteeringController.addClones(clone, controller.audios, cloneUris, baseUris);
            SteeringController.addClones(clone, controller.subtitles, cloneUris, baseUris);
            SteeringController.addClones(clone, controller.captions, cloneUris, baseUris);
            // Recording the clone id stops a later manifest listing the same clone from adding it
            // again.
            pathwayIds.add(cloneId);
            CatalogRepository listener = controller.listener;
            if (listener != null) {
              ImmutableArray builtClones = cloneUris.build();
              ImmutableArray builtBases = baseUris.build();
              HashMap entries = ((Period) listener.delegate).entries;
              Assertions.checkState(builtClones.length == builtBases.length);
              for (int i3 = 0; i3 < builtClones.length; i3++) {
                // For each pair, the entry stored under the base URI gains the clone pathway: its
                // variant maps cloneId to the clone URI, a pending entry for that URI is created
                // or extended with the pathway, and the clone URI is mapped to the same entry so
                // lookups by either URI find it. A missing base entry throws.
                PeriodEntry entry = (PeriodEntry) entries.get(builtBases.get(i3));
                Objects.requireNonNull(entry);
                Uri uri = (Uri) builtClones.get(i3);
                entry.variant.pathwayUris.put(cloneId, uri);
                HashMap pending = entry.entries;
                PendingEntry pendingEntry = (PendingEntry) pending.get(uri);
                if (pendingEntry == null) {
                  pending.put(uri, new PendingEntry(entry.tracker, uri, cloneId));
                } else {
                  pendingEntry.pathways.add(cloneId);
                }
                entries.put(uri, entry);
              }
            }
          }
        }
        // Runs after every manifest, even one with no new clones: stores its reload URI and
        // schedules the next reload.
        controller.reloadUri = manifest.reloadUri;
        controller.scheduleReload(C.TIME_UNSET);
        return;
      }
      case 12: {
        AddProfileActivity activity = (AddProfileActivity) target;
        EditText field = (EditText) argument;
        activity.showKeyboard(field);
        return;
      }
      case 13: {
        HomeActivity activity = (HomeActivity) target;
        String value = (String) argument;
        activity.openSection(value);
        return;
      }
      case 14: {
        WakeLockHolder holder = (WakeLockHolder) target;
        VideoSize size = (VideoSize) argument;
        ((VideoRendererBase) holder.value).events.onSizeChanged(size);
        return;
      }
      case 15: {
        SinkListener listener = (SinkListener) target;
        VideoSize size = (VideoSize) argument;
        PlayerCallbacks callbacks = listener.callbacks;
        PlayerCore player = callbacks.player;
        // The size is stored on the player before listeners are told, so a listener that reads the
        // player sees the new value.
        player.videoSize = size;
        player.listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, new VideoSizeEvent(size));
        return;
      }
      case 16: {
        SinkListener listener = (SinkListener) target;
        DecoderCounters stats = (DecoderCounters) argument;
        // Synchronizes on the counters so their latest values are visible.
        synchronized (stats) {}
        PlayerCallbacks callbacks = listener.callbacks;
        // The event time is taken for the playing period in the analytics queue; the kind 23
        // ResultCallback then adds the dropped and rendered buffer counts to each MetricsReporter
        // listener.
        AnalyticsDispatcher analytics = callbacks.player.analytics;
        EventTime stamp = analytics.timeFor((MediaPeriodId) analytics.queue.playingPeriod);
        analytics.send(stamp, AnalyticsListener.EVENT_VIDEO_DISABLED, new ResultCallback(stamp, stats, 23));
        return;
      }
      case 17: {
        SinkListener listener = (SinkListener) target;
        AudioSettings settings = (AudioSettings) argument;
        PlayerCallbacks callbacks = listener.callbacks;
        // Hands the settings to the player's audio handler through WakeLockHolder.deliver.
        WakeLockHolder.deliver(callbacks.player.audioHandler, settings);
        return;
      }
      case 18: {
        SurfaceHolder holder = (SurfaceHolder) target;
        SurfaceTexture texture = (SurfaceTexture) argument;
        SurfaceTexture oldTexture = holder.texture;
        Surface oldSurface = holder.surface;
        Surface surface = new Surface(texture);
        holder.texture = texture;
        holder.surface = surface;
        // Every listener's player moves to the new surface before the previous texture and surface
        // are released, so no player is left pointing at a released surface.
        for (PlayerCallbacks callbacks : (CopyOnWriteArrayList<PlayerCallbacks>) holder.listeners) {
          callbacks.player.setOutputSurface(surface);
        }
        if (oldTexture != null) {
          oldTexture.release();
        }
        if (oldSurface != null) {
          oldSurface.release();
        }
        return;
      }
      case 19: {
        Context context = (Context) target;
        ConditionVariable signal = (ConditionVariable) argument;
        // Stores the system audio manager in a static field, then opens the condition so a thread
        // blocked on it can read the field.
        AudioManagerHolder.audioManager = (AudioManager) context.getSystemService("audio");
        signal.open();
        return;
      }
      case 20: {
        StateHolder holder = (StateHolder) target;
        // Applies the function to the current state and stores the result before building the
        // update.
        Object state = holder.state = ((StateFunction) argument).apply(holder.state);
        StateUpdate update = new StateUpdate(holder, state, 1);
        HandlerWrapper handler = (HandlerWrapper) holder.handler;
        // The update is posted only while the handler's looper thread is alive; otherwise the new
        // state is kept but not announced.
        if (handler.handler.getLooper().getThread().isAlive()) {
          handler.post(update);
        }
        return;
      }
      case 21: {
        NetworkMonitor monitor = (NetworkMonitor) target;
        Context context = (Context) argument;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registers a kind 0 connectivity receiver bound to the monitor for connectivity change
        // broadcasts.
        context.registerReceiver(new ConnectivityReceiver(0, monitor), filter);
        return;
      }
      case 22: {
        ConnectivityReceiver receiver = (ConnectivityReceiver) target;
        Context context = (Context) argument;
        NetworkMonitor monitor = (NetworkMonitor) receiver.monitor;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService("connectivity");
        // The labels shape the result: break detected keeps networkType as set, while break
        // fallback, a null manager, or leaving the subtype switch with a plain break all reach the
        // assignment of 0.
        detected: {
          fallback: {
            if (manager != null) {
              NetworkInfo activeNetworkInfo;
              try {
                activeNetworkInfo = manager.getActiveNetworkInfo();
              } catch (SecurityException e) {
                break fallback;
              }
              // No active network, or one that is not connected, gives 1.
              if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                networkType = 1;
                break detected;
              }
              // Type 1 gives 2, 6 gives 5, 9 gives 7 and other types give 8; types 0, 4 and 5 go
              // on to the subtype switch.
              int type = activeNetworkInfo.getType();
              if (type != 0) {
                if (type == 1) {
                  networkType = 2;
                  break detected;
                }
                if (type != 4 && type != 5) {
                  if (type != 6) {
                    if (type != 9) {
                      networkType = 8;
                      break detected;
                    }
                    networkType = 7;
                    break detected;
                  }
                  networkType = 5;
                  break detected;
                }
              }
              // Mobile connections are classified by their subtype.
              switch (activeNetworkInfo.getSubtype()) {
                // Subtypes 1 and 2 give 3, 13 gives 5, 18 gives 2, and any subtype not listed
                // gives 6.
                case 1:
                case 2:
                  networkType = 3;
                  break detected;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 17:
                  break detected;
                case 13:
                  networkType = 5;
                  break detected;
                case 18:
                  networkType = 2;
                  break detected;
                // Subtype 20 gives 9 on API 29 and above; below that the plain break leaves the
                // switch and the type becomes 0.
                case 20:
                  if (Build.VERSION.SDK_INT >= 29) {
                    networkType = 9;
                    break detected;
                  }
                  break;
                default:
                  networkType = 6;
                  break detected;
              }
            }
          }
          networkType = 0;
        }
        // Only a 5 on API 31 and above is refined through telephony display info; in that branch
        // updateType is called here only when registration throws, and then with 5.
        if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
          try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService("phone");
            Objects.requireNonNull(telephony);
            DisplayInfoCallback callback = new DisplayInfoCallback(monitor);
            // Registering delivers the current display info once, then the callback is removed.
            telephony.registerTelephonyCallback(monitor.executor, callback);
            telephony.unregisterTelephonyCallback(callback);
          } catch (RuntimeException e) {
            monitor.updateType(5);
          }
        } else {
          monitor.updateType(networkType);
        }
        return;
      }
      case 23: {
        WakeLockController controller = (WakeLockController) target;
        AtomicBoolean enabled = (AtomicBoolean) argument;
        WakeLockHolder holder = controller.holder;
        Objects.requireNonNull(holder);
        if (enabled.get()) {
          // The release runs on a new thread sharing the same flag, so clearing the flag before
          // that thread takes the holder's lock cancels the release.
          new Thread(new CallbackRunnable(holder, enabled, 24), "ExoPlayer:WakeLockManager").start();
        }
        return;
      }
      case 24:
        releaseWakeLock();
        return;
      case 25: {
        PlayerCore player = (PlayerCore) target;
        PlaybackUpdate update = (PlaybackUpdate) argument;
        // Acknowledgements are counted down and the update is applied only when the count reaches
        // zero. For example, with 3 pending and an update carrying 2, the count drops to 1 and
        // only its discontinuity is recorded; a later update carrying 1 brings it to 0 and
        // applies.
        int remainingAcks = player.pendingAcks -= update.acks;
        // A discontinuity from an update not yet applied stays pending until the count reaches
        // zero, and a later one overwrites its reason.
        if (update.hasDiscontinuity) {
          player.pendingDiscontinuityReason = update.discontinuityReason;
          player.pendingDiscontinuity = true;
        }
        if (remainingAcks == 0) {
          Timeline timeline = ((PlaybackState) update.state).timeline;
          // Going from a non-empty to an empty timeline clears the masking window index and
          // position.
          if (!player.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
            player.maskingWindowIndex = C.INDEX_UNSET;
            player.maskingPositionMs = 0L;
          }
          if (!timeline.isEmpty()) {
            List list = Arrays.asList(((PlaylistTimeline) timeline).timelines);
            // The playlist timeline must hold one child per source holder; each holder gets the
            // child at its own index.
            Assertions.checkState(list.size() == player.holders.size());
            for (int i2 = 0; i2 < list.size(); i2++) {
              ((SourceHolder) player.holders.get(i2)).timeline = (Timeline) list.get(i2);
            }
          }
          int windowIndex;
          long positionUs;
          if (player.pendingDiscontinuity) {
            boolean bothEmpty = ((PlaybackState) update.state).timeline.isEmpty() && player.playbackState.timeline.isEmpty();
            boolean samePeriod = ((PlaybackState) update.state).periodId.equals(player.playbackState.periodId);
            boolean samePosition = ((PlaybackState) update.state).requestedPositionUs == player.playbackState.positionUs;
            // No discontinuity is reported when both timelines are empty, or when the period is
            // unchanged and the requested position equals the current position.
            if (bothEmpty || samePeriod && samePosition) {
              reportDiscontinuity = false;
            }
            if (reportDiscontinuity) {
              // Read before the state is replaced, so it refers to the previous state.
              windowIndex = player.currentWindowIndex();
              if (!timeline.isEmpty() && !((PlaybackState) update.state).periodId.isAd()) {
                PlaybackState state = (PlaybackState) update.state;
                MediaPeriodId periodId = state.periodId;
                long requestedPositionUs = state.requestedPositionUs;
                Object uid = periodId.periodUid;
                Timeline.Period period = player.period;
                timeline.getPeriodByUid(uid, period);
                // Period-relative position becomes window-relative: a request of 2,000,000 us in a
                // period starting 500,000 us into its window reports 2,500,000 us. Ads and empty
                // timelines use the requested position as is.
                positionUs = requestedPositionUs + period.positionInWindowUs;
              } else {
                positionUs = ((PlaybackState) update.state).requestedPositionUs;
              }
            } else {
              windowIndex = C.INDEX_UNSET;
              positionUs = C.TIME_UNSET;
            }
          } else {
            reportDiscontinuity = false;
            windowIndex = C.INDEX_UNSET;
            positionUs = C.TIME_UNSET;
          }
          // Cleared before the state is applied so the next counted batch starts without a pending
          // discontinuity; the stored reason is left as it is.
          player.pendingDiscontinuity = false;
          player.updatePlaybackState((PlaybackState) update.state, Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE, reportDiscontinuity,
              player.pendingDiscontinuityReason, positionUs, windowIndex, false);
        }
        return;
      }
      case 26: {
        // Kinds 26 to 28 and the default each forward one event or metrics object to the
        // reporter's session.
        MetricsReporter reporter = (MetricsReporter) target;
        TrackChangeEvent event = (TrackChangeEvent) argument;
        reporter.session.reportTrackChangeEvent(event);
        return;
      }
      case 27: {
        MetricsReporter reporter = (MetricsReporter) target;
        NetworkEvent event = (NetworkEvent) argument;
        reporter.session.reportNetworkEvent(event);
        return;
      }
      case 28: {
        MetricsReporter reporter = (MetricsReporter) target;
        PlaybackErrorEvent event = (PlaybackErrorEvent) argument;
        reporter.session.reportPlaybackErrorEvent(event);
        return;
      }
      default: {
        MetricsReporter reporter = (MetricsReporter) target;
        PlaybackMetrics metrics = (PlaybackMetrics) argument;
        reporter.session.reportPlaybackMetrics(metrics);
        return;
      }
    }
  }

  /**
   * General constructor; kind must match the classes that run() casts target and argument to for
   * that kind.
   */
  public CallbackRunnable(Object target, Object argument, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }
}
