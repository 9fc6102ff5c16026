// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class TrackSelectionAdapter extends b2.Adapter {
    public int kind;
    public PlayerControlView owner, controls;
}
