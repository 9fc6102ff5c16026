// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class TrackInformation {
    public androidx.media3.common.Tracks.Group trackGroup;
    public int trackIndex;
    public String trackName;
}
