// Stand-in for an internal of the media player library that the app's build merged into its classes.
package analytics;
public class AnalyticsHub {
    public java.util.concurrent.CopyOnWriteArraySet listeners;
    public tracking.MediaPeriodTracker periodTracker;
    public androidx.media3.common.Player player;
}
