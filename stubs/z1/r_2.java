// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class r_2 {
    public androidx.media3.common.Tracks.Group a;
    public int b;
    public String c;
}
