/*
 * One Player.Listener type serves several screens: mode, fixed at construction, tells each
 * callback how to cast target. For the live screen (mode 0) it switches the spinner and
 * keep-screen-on as state and playing change. For the full player (mode 1) it shows the top bar or
 * controls and schedules their hiding. It also moves on to the next queued episode when one ends,
 * and on an error it tries one compatible copy of a UHD movie before showing a message.
 */
package app.handlers;

import android.os.Handler;
import android.view.View;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.LiveActivity;
import com.fennevan.pxtvplayer.ui.PlayerActivity;

import app.cache.Channel;
import app.catalog.CatalogCache;
import m2.ChannelNavigator;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import p.o0_2;

public final class PlayerListener implements Player.Listener {

    // mode 0: target is a LiveActivity, mode 1: a PlayerActivity, otherwise an s.b0_2
    public final Object target;
    public final int mode;

    public PlayerListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * The mode checks are separate ifs, so a mode other than 0 or 1 does nothing here.
     */
    @Override public void onPlaybackStateChanged(int state){
        if(mode==0){
            final LiveActivity activity = (LiveActivity) target;
            View spinner = activity.loadingSpinner;
            if (spinner != null) {
                // Idle and buffering show the spinner, any other state hides it.
                if (state == Player.STATE_BUFFERING || state == Player.STATE_IDLE) {
                    spinner.setVisibility(View.VISIBLE);
                } else {
                    spinner.setVisibility(View.GONE);
                }
            }
            // Screen-on is updated on every state change, even when the spinner view is missing.
            activity.updateScreenOn();
        }
        if(mode==1){
            final PlayerActivity activity = (PlayerActivity) target;
            activity.updateKeepScreenOn();
            // For live content, buffering or idle brings the top bar back.
            if(activity.live&&(state==Player.STATE_BUFFERING||state==Player.STATE_IDLE))activity.showTopBar();
            // When playback ends an episode auto-advances to the next queued one; movies and live just
            // stop.
            if(state==Player.STATE_ENDED&&"episode".equals(activity.currentItem.type)){Channel nextItem=nextEpisode();if(nextItem!=null)activity.loadItem(nextItem,false);}
        }
    }

    @Override public void onIsPlayingChanged(boolean playing){
        if(mode==0){
            ((LiveActivity) target).updateScreenOn();
        }
        if(mode==1){
            final PlayerActivity activity = (PlayerActivity) target;
            Runnable hideControls = activity.hideControlsRunnable;
            Handler handler = activity.handler;
            activity.updateKeepScreenOn();
            if (activity.live) {
                // While live is paused, the pending hide is removed and the title view is shown,
                // so the bar stays up until playback resumes.
                if (!playing) {
                    handler.removeCallbacks(activity.hideTopBarRunnable);
                    View topBar = activity.titleView;
                    if (topBar != null) topBar.setVisibility(View.VISIBLE);
                } else {
                    activity.showTopBar();
                }
            } else {
                // For non-live content, progress is refreshed on every play or pause change.
                activity.updateProgressUi();
                if (playing) {
                    // Any earlier hide is removed before a new one is posted, so at most one is
                    // queued. A hide is posted only if the controls are visible, 5000 ms later.
                    handler.removeCallbacks(hideControls);
                    View controls = activity.controlsLayout;
                    if (controls != null && controls.getVisibility() == View.VISIBLE) handler.postDelayed(hideControls, 5000L);
                } else {
                    View controls = activity.controlsLayout;
                    // Pausing shows the controls and posts no new hide.
                    if (controls != null) controls.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override public void onPlayerError(PlaybackException error){
        if(mode==1){
            final PlayerActivity activity = (PlayerActivity) target;
            // fallbackTried is a one-shot flag: it is set before retrying, so a failing fallback
            // reaches the error message instead of looping.
            if (!activity.fallbackTried && "movie".equals(activity.currentItem.type)) {
                CatalogCache repository = PXTVApp.instance.repository;
                Channel current = activity.currentItem;
                // Only titles that isUltraHd flags look for a fallback. Other movies go straight
                // to the error message.
                if (current != null && CatalogCache.isUltraHd(current.title)) {
                    Channel alt = findFallback(repository, current);
                    if (alt != null) {
                        activity.fallbackTried = true;
                        ToastHelper.show(activity,"Tentando versão compatível...");
                        activity.loadItem(alt,true);return;
                    }
                }
            }
            // The player's message is appended after a line break, or nothing when it has none.
            activity.messageView.setText("Não foi possível reproduzir este conteúdo.\n"+(error.getMessage()==null?"":error.getMessage())); activity.messageView.setVisibility(View.VISIBLE);
        }
    }

    public void p(o0_2 v){
        if(mode!=0&&mode!=1){
            s.b0_2 owner = (s.b0_2) target;
            owner.g.a();owner.h.a();owner.i.a();owner.j.a();
        }
    }

    // Picks the best non-UHD movie with the same base title, preferring higher resolutions.
    private static Channel findFallback(CatalogCache repository, Channel current) {
        Channel best = null;
        // The repository is locked while its movie list is scanned.
        synchronized (repository) {
            if (current != null && "movie".equals(current.type)) {
                String base = CatalogCache.stripQuality(current.title);
                // A title that strips to empty has no base to match, so no fallback is returned.
                if (!base.isEmpty()) {
                    ArrayList movies = repository.listItems("movie");
                    int size = movies.size();
                    int bestScore = -1;
                    for (int index = 0; index < size; index++) {
                        Channel candidate = (Channel) movies.get(index);
                        if (candidate == null) continue;
                        String id = candidate.id;
                        // A candidate must have a different id, must not be UHD, and must strip to
                        // the same base title.
                        if (id != null && !id.equals(current.id)
                                && !CatalogCache.isUltraHd(candidate.title) && base.equals(CatalogCache.stripQuality(candidate.title))) {
                            String normalized = text.TextNormalizer.normalize(candidate.title);
                            int score;
                            // "fhd" is tested before "hd" because it contains "hd". The strict >
                            // keeps the first of equal scores: "X 720p" then "X 1080p" scores 30
                            // then 40 and picks 1080p, while two 1080 copies keep the first.
                            if (normalized.contains("fhd") || normalized.contains("1080p") || normalized.contains("1080")) {
                                score = 40;
                            } else if (normalized.contains("hd") || normalized.contains("720p") || normalized.contains("720")) {
                                score = 30;
                            } else {
                                score = 20;
                            }
                            if (score > bestScore) {
                                best = candidate;
                                bestScore = score;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    // Advances the episode queue and returns the next episode, or null at the end.
    private static Channel nextEpisode() {
        // The episode index is read and advanced under one lock on ChannelNavigator.class.
        synchronized (ChannelNavigator.class) {
            int nextIndex = ChannelNavigator.episodeIndex + 1;
            // An index of -1 gives 0, the first episode. At the last episode null is returned and
            // the index stays unchanged.
            if (nextIndex >= 0) {
                ArrayList episodes = ChannelNavigator.episodes;
                if (nextIndex < episodes.size()) {
                    ChannelNavigator.episodeIndex = nextIndex;
                    return (Channel) episodes.get(nextIndex);
                }
            }
            return null;
        }
    }
}
