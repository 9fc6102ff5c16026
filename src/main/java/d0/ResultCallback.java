package d0;

import app.cache.CacheStamp;
import app.cache.Channel;
import app.data.ListCallback;

import com.fennevan.pxtvplayer.ui.LiveActivity;

import java.util.ArrayList;

/**
 * Receives one channel's guide and shows its first three programmes as now, next and after, unless
 * another channel has been chosen since the guide was requested.
 */
public final class ResultCallback implements ListCallback {
    public final LiveActivity activity;
    public final Channel channel;

    public ResultCallback(LiveActivity activity, Channel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public final void onResult(ArrayList list, String error) {
        // The guide arrives later. If the user has moved to another channel, it is dropped, so its
        // programmes never land on the wrong channel's labels.
        if (!channel.id.equals(activity.currentChannelId)) return;
        // A failed load shows as an empty guide: all three labels are cleared.
        ArrayList<CacheStamp> programs = list == null ? new ArrayList<CacheStamp>() : list;
        LiveActivity.setProgramLabel(activity.nowLabel, "● Agora", programs, 0);
        LiveActivity.setProgramLabel(activity.nextLabel, "● Próximo", programs, 1);
        LiveActivity.setProgramLabel(activity.afterLabel, "● Depois", programs, 2);
        // The overlay is refreshed only for the still-current channel, after its labels change.
        activity.updateOverlay(channel);
    }
}
