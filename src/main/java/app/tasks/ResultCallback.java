/*
 * Implements several small callback interfaces on one class, with a kind number choosing the
 * behavior where one interface needs more than one, and target holding the object each method
 * casts and uses. notifyEvent forwards SEI caption data to a parser's outputs, invoke delivers
 * player and metrics events to listeners, onResult applies catalog cache results to activity
 * screens, and the other methods build track infos, filter settings, collect cues, convert FLAC
 * timestamps and fetch a stream. CallbackRunnable calls onResult for its result kinds and creates
 * a kind 23 instance for decoder counters.
 */
package app.tasks;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.MetricsReporter;
import app.captioning.CaptionGroup;
import app.captions.SeiParser;
import app.dismiss.DismissTask;
import app.extractor.CaptionReader;
import app.extractor.TimestampConverter;
import app.handlers.ClickListener;
import app.loader.Loader;
import app.cache.CacheResponse;
import app.cache.CacheList;
import app.cache.CacheIndex;
import app.playback.PlayerCallbacks;
import app.player.MediaInfo;
import app.player.PlaybackSpeed;
import app.player.PlayerListener;
import app.player.TrackSet;
import app.settings.Settings;
import app.settings.TrackFilter;
import app.source.Source;
import app.source.Stream;
import app.track.Factory;
import app.track.Selector;
import app.track.TrackGroupInfo;
import app.util.ToastHelper;
import app.util.Frame;
import app.util.TrackChecks;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet.Event;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.text.CuesWithTiming;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.AddProfileActivity;
import com.fennevan.pxtvplayer.ui.DetailsActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public final class ResultCallback implements Source, Selector, Loader, Consumer, TimestampConverter, Event, Function {
  /**
   * Chooses the branch in notifyEvent, invoke and onResult; the other methods ignore it.
   */
  public final int kind;
  /**
   * Cast to a different class in each method; calling a method whose cast does not fit throws
   * ClassCastException.
   */
  public final Object target;

  public ResultCallback(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void notifyEvent(long time, Frame frame) {
    switch (kind) {
      case 20:
        CaptionReader.readSei(time, frame, ((SeiParser) target).outputs);
        return;
      default:
        CaptionReader.readGroupedSei(time, frame, ((SeiParser) target).outputs);
        return;
    }
  }

  @Override
  public void accept(Object value) {
    ((Builder) target).add((CuesWithTiming) value);
  }

  @Override
  public Object apply(Object value) {
    TrackFilter filter = (TrackFilter) this.target;
    Settings settings = (Settings) value;
    if (settings == null) {
      Objects.requireNonNull(filter);
      return null;
    }
    if ((filter.flags & 0x400) != 0 && TrackChecks.matches(settings.mimeType)) {
      return null;
    }
    return settings;
  }

  @Override
  public void invoke(Object listener) {
    switch (kind) {
      case 13: {
        MediaInfo info = (MediaInfo) this.target;
        ((PlayerListener) listener).onMediaInfoChanged(info);
        return;
      }
      case 14: {
        TrackSet tracks = (TrackSet) this.target;
        ((PlayerListener) listener).onTracksChanged(tracks);
        return;
      }
      case 15: {
        CaptionGroup captions = (CaptionGroup) this.target;
        ((PlayerListener) listener).onCaptions(captions);
        return;
      }
      case 16: {
        PlayerCallbacks callbacks = (PlayerCallbacks) this.target;
        ((PlayerListener) listener).onMediaInfoChanged(callbacks.player.mediaInfo);
        return;
      }
      case 17: {
        PlaybackSpeed speed = (PlaybackSpeed) this.target;
        ((PlayerListener) listener).onPlaybackSpeedChanged(speed);
        return;
      }
      case 18: {
        List cues = (List) this.target;
        ((PlayerListener) listener).onCueList(cues);
        return;
      }
      case 22: {
        PlaybackException error = (PlaybackException) this.target;
        ((MetricsReporter) listener).pendingError = error;
        return;
      }
      case 23: {
        DecoderCounters stats = (DecoderCounters) this.target;
        MetricsReporter reporter = (MetricsReporter) listener;
        // Counts build up across calls, adding each decoder snapshot's dropped and rendered
        // buffers.
        reporter.droppedFrames += stats.droppedBufferCount;
        reporter.playedFrames += stats.renderedOutputBufferCount;
        return;
      }
      case 24: {
        MediaLoadData data = (MediaLoadData) this.target;
        MetricsReporter reporter = (MetricsReporter) listener;
        Objects.requireNonNull(reporter);
        // Records the data type of the failed load; the kind 24 constructor supplies the
        // MediaLoadData.
        reporter.ioErrorType = data.dataType;
        return;
      }
      default: {
        Objects.requireNonNull((MetricsReporter) listener);
        return;
      }
    }
  }

  @Override
  public ImmutableList createTrackInfos(int rendererIndex, TrackGroup group, int[] supports) {
    Factory factory = (Factory) this.target;
    Builder builder = ImmutableList.builder();
    for (int index = 0; index < group.length; index++) {
      builder.add(new TrackGroupInfo(rendererIndex, group, index, factory, supports[index]));
    }
    return builder.build();
  }

  public void onResult(Object result, String error) {
    // Used only by the series branch, so that only the first season is selected.
    boolean selectFirst = true;
    switch (kind) {
      case 4: {
        AddProfileActivity activity = (AddProfileActivity) target;
        CacheList playlist = (CacheList) result;
        // On error the save button is re-enabled with its label restored and the message is shown.
        if (error != null) {
          activity.saveButton.setEnabled(true);
          activity.saveButton.setText("Salvar e entrar");
          ToastHelper.show(activity, error);
        } else {
          // On success the account at the returned index is selected, and a full-screen overlay
          // with a status text and a 0 to 100 progress bar is added before the refresh starts.
          PXTVApp.instance.repository.selectAccount(playlist.index);
          FrameLayout layout = new FrameLayout(activity);
          layout.setBackgroundColor(-301989888);
          TextView view = ToastHelper.createText(activity, "Carregando lista...");
          view.setGravity(Gravity.CENTER);
          ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
          bar.setMax(100);
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ToastHelper.dp(activity, 80.0F));
          params.gravity = Gravity.CENTER;
          params.bottomMargin = ToastHelper.dp(activity, 50.0F);
          layout.addView(view, params);
          DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
          // The bar is the screen width less 48dp, kept between 180dp and 620dp; at density 1 a
          // 1920 px screen gives 620 and a 200 px screen gives 180.
          int barWidth = Math.min(ToastHelper.dp(activity, 620.0F),
              Math.max(ToastHelper.dp(activity, 180.0F),
                  displayMetrics.widthPixels - ToastHelper.dp(activity, 48.0F)));
          FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(barWidth, ToastHelper.dp(activity, 16.0F));
          barParams.gravity = Gravity.CENTER;
          barParams.topMargin = ToastHelper.dp(activity, 70.0F);
          layout.addView(bar, barParams);
          activity.background.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
          PXTVApp.instance.repository.refresh(false, new DismissTask(activity, bar, view, layout, 4));
        }
        return;
      }
      case 5: {
        DetailsActivity activity = (DetailsActivity) target;
        CacheResponse details = (CacheResponse) result;
        // The spinner hides on every outcome, and an error alone leaves the screen unchanged.
        activity.progressBar.setVisibility(View.GONE);
        if (details != null) {
          activity.bindItem(activity.item = details.page);
        }
        return;
      }
      case 6: {
        HomeActivity activity = (HomeActivity) target;
        CacheList playlist = (CacheList) result;
        // Cleared on every outcome; the info text updates only on success.
        activity.autoLoadStarted = false;
        if (error == null && playlist != null) {
          activity.updateInfoText();
        }
        return;
      }
      default: {
        SeriesActivity activity = (SeriesActivity) target;
        CacheIndex series = (CacheIndex) result;
        activity.progressBar.setVisibility(View.GONE);
        if (error == null && series != null) {
          activity.seriesData = series;
          activity.item = series.header;
          activity.showDetails();
          // Old season buttons are removed first so a repeated result does not duplicate them.
          activity.seasonRow.removeAllViews();
          CacheIndex data = activity.seriesData;
          if (data != null && !data.pagesByNumber.isEmpty()) {
            // One button per season in the map's key order, sized larger on leanback devices; its
            // click listener carries the season number.
            for (Integer season : activity.seriesData.pagesByNumber.keySet()) {
              Button button = ToastHelper.createButton(activity, "Temporada " + season);
              button.setTextSize(activity.isLeanback ? 15.0F : 11.5F);
              button.setOnClickListener(new ClickListener(activity, season, 2));
              LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ToastHelper.dp(activity,
                  activity.isLeanback ? 170.0F : 118.0F), ToastHelper.dp(activity, activity.isLeanback ? 54.0F : 38.0F));
              params.rightMargin = ToastHelper.dp(activity, activity.isLeanback ? 8.0F : 5.0F);
              activity.seasonRow.addView(button, params);
              // The first season is opened right away.
              if (selectFirst) {
                activity.selectSeason(season);
                selectFirst = false;
              }
            }
          } else {
            activity.seasonLabel.setText("Nenhum epis\u00f3dio dispon\u00edvel");
          }
        } else {
          // A failure without a message falls back to a fixed text.
          ToastHelper.show(activity, error == null ? "N\u00e3o foi poss\u00edvel carregar epis\u00f3dios." : error);
        }
        return;
      }
    }
  }

  @Override
  public long convertTime(long time) {
    FlacStreamMetadata info = (FlacStreamMetadata) this.target;
    // Converts microseconds to a sample index clamped to the stream: 1,500,000 us at 44,100 Hz
    // gives 66,150, which becomes 49,999 when there are 50,000 samples in all; negative times give
    // 0.
    return Util.constrainValue(time * info.sampleRate / C.MICROS_PER_SECOND, 0L, info.totalSamples - 1L);
  }

  @Override
  public Stream getStream() {
    // Delegates to the Source that the repository in target wraps.
    return ((Source) ((CatalogRepository) target).delegate).getStream();
  }

  /**
   * Keeps only the load data as target, with kind 24, so invoke records its data type; the other
   * arguments are discarded.
   */
  public ResultCallback(EventTime stamp, LoadEventInfo info, MediaLoadData data, IOException error, boolean cancelled) {
    kind = 24;
    this.target = data;
  }

  /**
   * The event time is not stored.
   */
  public ResultCallback(EventTime stamp, Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Kind 25 reaches invoke's default branch, which only requires a non-null MetricsReporter; the
   * time is discarded.
   */
  public ResultCallback(EventTime stamp, Object target, long time) {
    kind = 25;
    this.target = target;
  }
}
