// Stand-in for an internal of the media player library that the app's build merged into its classes.
package j0;
public class ParametersBuilder {
    public ParametersBuilder(androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters parameters) {}
    public androidx.media3.common.TrackSelectionParameters build() { return null; }
    public void clearOverridesOfType(int type) {}
    public void d() {}
    public void f() {}
    public void h() {}
}
