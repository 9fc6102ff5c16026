// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.updates;
public class PlaybackUpdate {
    public int acks, discontinuityReason;
    public boolean hasDiscontinuity;
    public Object state;
}
