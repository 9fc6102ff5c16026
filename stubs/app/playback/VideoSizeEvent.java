// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.playback;
public class VideoSizeEvent implements androidx.media3.common.util.ListenerSet.Event {
    public VideoSizeEvent(androidx.media3.common.VideoSize size) {}
    public void invoke(Object listener) {}
}
