// Stand-in for an internal of the media player library that the app's build merged into its classes.
package tracking;
public class MediaPeriodTracker {
    public Object queue, playingPeriod, readingPeriod, currentPeriod, period;
    public static Object findCurrent(media.PlaybackControl player, collect.FrozenList queue, source.PeriodId playingPeriod, media.PeriodInfo period) { return null; }
    public void updateTimelines(Object timeline) {}
}
