// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.track;
public class TrackGroupInfo {
    public TrackGroupInfo(int rendererIndex, androidx.media3.common.TrackGroup group, int trackIndex, Factory factory, int support) {}
}
