// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.hls;
public class SteeringManifest {
    public com.google.common.collect.ImmutableList clones;
    public android.net.Uri reloadUri;
}
