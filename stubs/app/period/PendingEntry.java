// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.period;
public class PendingEntry {
    public boolean loading, forced;
    public android.net.Uri uri;
    public Period tracker;
    public java.util.HashSet pathways;
    public PendingEntry(Period tracker, android.net.Uri uri, String pathwayId) {}
    public void load(android.net.Uri uri) {}
}
