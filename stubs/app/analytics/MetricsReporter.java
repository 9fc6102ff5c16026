// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.analytics;
public class MetricsReporter {
    public android.media.metrics.PlaybackSession session;
    public androidx.media3.common.PlaybackException pendingError;
    public int droppedFrames, playedFrames, ioErrorType;
}
