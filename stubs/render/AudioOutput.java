// Stand-in for an internal of the media player library that the app's build merged into its classes.
package render;
public final class AudioOutput {
    public static Object releaseLock;
    public static int pendingReleaseCount;
    public static java.util.concurrent.ExecutorService releaseExecutor;
}
