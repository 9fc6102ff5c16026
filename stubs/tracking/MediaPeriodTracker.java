// Stand-in for an internal of the media player library that the app's build merged into its classes.
package tracking;
public class MediaPeriodTracker {
    public Object queue, playingPeriod, readingPeriod, currentPeriod, period;
    public static Object findCurrent(androidx.media3.common.Player player, com.google.common.collect.ImmutableList queue, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId playingPeriod, androidx.media3.common.Timeline.Period period) { return null; }
    public void updateTimelines(Object timeline) {}
}
