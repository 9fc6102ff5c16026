/*
 * Runs one player-screen action, chosen by the code the listener was built with, on the activity's
 * player as it stands at click time. Action 0 returns early because it opens the channel list or
 * the controls itself. Every other code seeks or toggles playback and then shows the controls
 * again.
 */
package handlers;

import android.view.View;
import android.widget.BaseAdapter;

import androidx.media3.exoplayer.ExoPlayer;

import com.fennevan.pxtvplayer.ui.PlayerActivity;

import m2.ChannelNavigator;

/**
 * Player screen clicks: 0 the video (controls, or the channel list in live mode), 1 back 10 s,
 * 2 play/pause, 3 forward 10 s.
 */
public final class PlayerClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int action;

    public PlayerClickListener(PlayerActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        ExoPlayer player = activity.player;
        // Without a player no action runs, not even showing the controls.
        if (player == null) return;
        switch (action) {
            case 0:
                if (activity.live && activity.channelList != null) {
                    activity.channelList.setVisibility(View.VISIBLE);
                    ((BaseAdapter) activity.channelList.getAdapter()).notifyDataSetChanged();
                    // A negative current index is clamped to 0, so the list's first row is
                    // selected.
                    activity.channelList.setSelection(Math.max(0, ChannelNavigator.currentIndex));
                    activity.channelList.requestFocus();
                    activity.showTopBar();
                } else {
                    activity.showControls(false);
                }
                return;
            case 1:
                // Back 10 s, floored at 0: from 4 000 ms the target of -6 000 becomes 0.
                player.seekTo(Math.max(0L, player.getCurrentPosition() - 10_000L));
                break;
            case 2:
                // updateKeepScreenOn is called after the toggle so that it reads the new play
                // state.
                player.setPlayWhenReady(!player.getPlayWhenReady());
                activity.updateKeepScreenOn();
                break;
            default: {
                // Every code other than 0, 1 and 2 seeks forward. With a duration of 60 000 and a
                // position of 55 000, the target of 65 000 is capped to 60 000.
                long target = player.getCurrentPosition() + 10_000L;
                long duration = player.getDuration();
                // An unknown duration is negative, so then the jump is not capped.
                player.seekTo(duration > 0 ? Math.min(duration, target) : target);
                break;
            }
        }
        // Reached by actions 1 and 2 and by the forward seek; action 0 has already returned.
        activity.showControls(false);
    }
}
