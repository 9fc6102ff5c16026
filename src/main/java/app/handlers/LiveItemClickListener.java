/*
 * Handles taps in the live screen's two lists, chosen by mode: mode 0 is the category list, any
 * other mode the channel list. A category tap either selects the category directly or first passes
 * an access check. A channel tap either starts playback or, for the channel already playing, goes
 * fullscreen.
 */
package app.handlers;

import android.view.View;
import android.widget.AdapterView;

import com.fennevan.pxtvplayer.ui.LiveActivity;

import app.cache.CacheReference;
import app.cache.Channel;
import app.catalog.NumberedUiTask;
import app.util.ToastHelper;

import java.util.ArrayList;

import androidx.media3.exoplayer.ExoPlayer;

public final class LiveItemClickListener implements AdapterView.OnItemClickListener {

    public final LiveActivity activity;
    public final int mode; // 0=category, otherwise channel

    public LiveItemClickListener(LiveActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (mode == 0) {
            // Any pending favorite selection is cancelled before the category changes.
            activity.cancelPendingSelection();
            CacheReference ref = activity.categories.get(position);
            // Only the favorites category is selected at once and sets categoryIndex here. Every
            // other category goes through requireCategoryAccess, which gets a NumberedUiTask
            // holding the position and the reference.
            if ("favorites".equals(ref.name)) {
                activity.categoryIndex = position;
                activity.selectCategory(ref);
            } else {
                ToastHelper.requireCategoryAccess(activity, "live", ref.name, new NumberedUiTask(activity, position, ref, 2));
            }
        } else {
            ArrayList<Channel> channels = activity.channels;
            // Positions outside the channel list are ignored.
            if (position >= 0 && position < channels.size()) {
                // A second tap on the current channel goes fullscreen only when the player exists
                // and has a media item. Otherwise playback is started again.
                if (channels.get(position).id.equals(activity.currentChannelId)) {
                    ExoPlayer player = activity.player;
                    if (player != null) {
                        // the channel is already loaded in the player
                        if (player.getCurrentMediaItem() != null) {
                            activity.enterFullscreen(position);
                            return;
                        }
                    }
                }
                activity.startPlayback(position);
            }
        }
    }
}
