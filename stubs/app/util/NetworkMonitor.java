// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.util;
public class NetworkMonitor {
    public java.util.concurrent.Executor executor;
    public void updateType(int networkType) {}
}
