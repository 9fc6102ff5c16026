// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.playback;
public class PlaybackState {
    public app.player.MediaTimeline timeline;
    public app.media.PeriodId periodId;
    public long requestedPositionUs, positionUs;
}
