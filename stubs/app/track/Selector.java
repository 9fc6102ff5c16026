// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.track;
public interface Selector {
    com.google.common.collect.ImmutableList createTrackInfos(int rendererIndex, androidx.media3.common.TrackGroup group, int[] supports);
}
