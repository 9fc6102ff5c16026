// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.analytics;
public class AnalyticsDispatcher {
    public tracking.MediaPeriodTracker queue;
    public EventStamp timeFor(app.media.PeriodId periodId) { return null; }
    public void send(EventStamp stamp, int eventFlag, androidx.media3.common.util.ListenerSet.Event event) {}
}
