// Stand-in for an internal of the media player library that the app's build merged into its classes.
package analytics;
public final class PlatformCompat {
    public static boolean isUnset(android.media.metrics.LogSessionId sessionId) { return false; }
    public static void applyTransactionOnDraw(android.view.AttachedSurfaceControl control, android.view.SurfaceControl.Transaction transaction) {}
}
