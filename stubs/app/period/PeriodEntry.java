// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.period;
public class PeriodEntry {
    public Period tracker;
    public Variant variant;
    public java.util.HashMap entries;
    public static void refresh(PeriodEntry entry, android.net.Uri uri, boolean force) {}
}
