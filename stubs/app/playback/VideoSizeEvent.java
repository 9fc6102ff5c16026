// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.playback;
public class VideoSizeEvent implements androidx.media3.common.util.ListenerSet.Event {
    public VideoSizeEvent(app.player.VideoDimensions size) {}
    public void invoke(Object listener) {}
}
