/*
 * Handles the series screen's buttons by action: 0 plays the first episode, 1 toggles the series
 * as a favorite for the current account, and any other value resumes from the last watched
 * episode.
 */
package app.handlers;

import android.view.View;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import app.cache.Channel;
import app.catalog.CatalogCache;

import java.util.ArrayList;

public final class SeriesClickListener
implements View.OnClickListener {
    public final int action;
    public final SeriesActivity activity;

    public SeriesClickListener(SeriesActivity seriesActivity, int action) {
        this.action = action;
        this.activity = seriesActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                activity.playFirst();
                return;
            }
            case 1: {
                CatalogCache repository = PXTVApp.instance.repository;
                repository.prefs.toggleFavorite(repository.currentAccount(), activity.item);
                // The button is redrawn after the toggle so it follows the updated favorite state.
                activity.updateFavoriteButton();
                return;
            }
            default:
                // Resuming does nothing until the series data has loaded.
                if (activity.seriesData != null) {
                    CatalogCache repository = PXTVApp.instance.repository;
                    String lastSeries = repository.prefs.lastSeries(repository.currentAccount(), activity.item.id);
                    if (lastSeries != null && !lastSeries.isEmpty()) {
                        // The saved value starts with the episode id, separated by '|'
                        String episodeId = lastSeries.split("\\|")[0];
                        ArrayList<Channel> episodes = activity.allEpisodes();
                        int size = episodes.size();
                        // The episode list from allEpisodes is searched in order; the first
                        // episode with the saved id is played.
                        for (int i = 0; i < size; i++) {
                            Channel channel = episodes.get(i);
                            if (episodeId.equals(channel.id)) {
                                activity.playEpisode(channel);
                                return;
                            }
                        }
                        // When the saved episode is no longer listed, or nothing was saved,
                        // playback falls back to the first episode.
                        activity.playFirst();
                        return;
                    }
                    activity.playFirst();
                }
                return;
        }
    }
}
