// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.analytics;
public class AnalyticsDispatcher {
    public tracking.MediaPeriodTracker queue;
    public androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime timeFor(androidx.media3.exoplayer.source.MediaSource.MediaPeriodId periodId) { return null; }
    public void send(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime stamp, int eventFlag, androidx.media3.common.util.ListenerSet.Event event) {}
}
