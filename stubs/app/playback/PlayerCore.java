// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.playback;
public class PlayerCore {
    public androidx.media3.common.VideoSize videoSize;
    public androidx.media3.common.util.ListenerSet listeners;
    public app.analytics.AnalyticsDispatcher analytics;
    public Object audioHandler;
    public app.player.MediaInfo mediaInfo;
    public int pendingAcks, pendingDiscontinuityReason, maskingWindowIndex;
    public boolean pendingDiscontinuity;
    public PlaybackState playbackState;
    public long maskingPositionMs;
    public java.util.List holders;
    public androidx.media3.common.Timeline.Period period;
    public int currentWindowIndex() { return 0; }
    public void setOutputSurface(android.view.Surface surface) {}
    public void updatePlaybackState(PlaybackState state, int reason, boolean discontinuity, int discontinuityReason, long positionUs, int windowIndex, boolean repeat) {}
}
