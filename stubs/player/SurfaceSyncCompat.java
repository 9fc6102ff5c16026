// Stand-in for an internal of the media player library that the app's build merged into its classes.
package player;
public final class SurfaceSyncCompat { public static android.window.SurfaceSyncGroup newGroup() { return null; } }
