/*
 * Builds and starts HLS playlist requests. The constructor sets up a CatalogRepository wrapping
 * this loader as the load callback, and an event handler on the current or main looper. Before
 * loadPlaylist runs, prepared, playlistUri, playlistHolder (whose StreamState must be active) and
 * playlistLoader must all be set. It then appends the state's pathway and throughput as "_HLS_"
 * query parameters and starts the load. createMediaSpec turns a finished LoadRequest into a
 * Format.
 */
package app.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.tasks.CatalogParser;
import app.tasks.CatalogRepository;
import app.tasks.ResultCallback;
import app.tasks.StreamState;

import collections.ImmutableMap;

import source.Format;
import source.LoaderHandle;
import source.SpecBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import loading.Loader;
import loading.LoadRequest;

import androidx.media3.common.util.Assertions;

import util.HandlerWrapper;

import androidx.media3.common.util.Util;

import datasource.DataSpec;
import datasource.MediaTrack;

public final class HlsPlaylistLoader {
   public Uri playlistUri;
   public final ResultCallback config;
   public final CatalogRepository callbackHolder;
   public CatalogRepository playlistHolder;
   public Loader playlistLoader;
   public HandlerWrapper playlistHandler;
   public final HandlerWrapper eventHandler;
   public LoaderHandle loader;
   public boolean prepared;
   public SegmentInfo pendingRequest;

   public HlsPlaylistLoader(ResultCallback config) {
      this.config = config;
      this.callbackHolder = new CatalogRepository(this);
      // Util.getCurrentOrMainLooper picks the calling thread's looper, or the main looper when
      // that thread has none.
      Looper looper = Util.getCurrentOrMainLooper();
      Handler handler = new Handler(looper, null);
      this.eventHandler = new HandlerWrapper(handler);
   }

   /**
    * Task id, data spec, URI, headers and bytes read come from the request and its track.
    * elapsedMs and durationMs come from the caller.
    */
   public static Format createMediaSpec(LoadRequest request, long elapsedMs, long durationMs) {
      SpecBuilder builder = new SpecBuilder(request.taskId, request.dataSpec, elapsedMs);
      MediaTrack track = request.track;
      builder.uri = track.uri;
      builder.headers = track.headers;
      builder.durationMs = durationMs;
      builder.bytesLoaded = track.bytesRead;
      return new Format(builder);
   }

   public final void loadPlaylist() {
      Assertions.checkState(this.prepared);
      Uri uri = this.playlistUri;
      // These getClass() calls act as null checks: each throws NullPointerException when its field
      // is unset, before any request is built.
      uri.getClass();
      Uri.Builder builder = uri.buildUpon();
      CatalogRepository holder = this.playlistHolder;
      holder.getClass();
      StreamState state = (StreamState)holder.target;
      Assertions.checkState(state.active);
      String pathway = state.pathwayId;
      // The throughput is the bandwidth meter's current estimate rendered as decimal text, so
      // 2500000 becomes "2500000".
      String throughput = String.valueOf(state.bandwidthMeter.getBitrateEstimate());
      collections.EntryChecks.checkEntry("_HLS_pathway", pathway);
      collections.EntryChecks.checkEntry("_HLS_throughput", throughput);
      ImmutableMap queryParams = ImmutableMap.fromKeyValues(2, new Object[]{"_HLS_pathway", pathway, "_HLS_throughput", throughput}, null);

      // Query parameters are appended in sorted key order
      for (Map.Entry entry : new TreeMap<>(queryParams).entrySet()) {
         builder.appendQueryParameter((String)entry.getKey(), (String)entry.getValue());
      }

      Map headers = Collections.EMPTY_MAP;
      Uri requestUri = builder.build();
      requestUri.getClass();
      DataSpec dataSpec = new DataSpec(requestUri, 1, null, headers, 0L, -1L, 0);
      LoadRequest request = new LoadRequest(this.config.getDataSource(), dataSpec, 8, new CatalogParser(16));
      Loader activeLoader = this.playlistLoader;
      activeLoader.getClass();
      CatalogRepository callback = this.callbackHolder;
      // Completion is reported to callbackHolder, the repository created in the constructor, which
      // routes results back to this loader.
      activeLoader.startLoad(request, callback, 0);
   }
}
