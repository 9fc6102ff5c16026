// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.util;
public class ConnectivityReceiver extends android.content.BroadcastReceiver {
    public Object monitor;
    public ConnectivityReceiver(int kind, NetworkMonitor monitor) {}
    public void onReceive(android.content.Context context, android.content.Intent intent) {}
}
