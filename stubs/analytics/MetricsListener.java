// Stand-in for an internal of the media player library that the app's build merged into its classes.
package analytics;
public class MetricsListener {
    public android.media.metrics.PlaybackSession playbackSession;
    public MetricsListener(android.content.Context context, android.media.metrics.PlaybackSession playbackSession) {}
}
