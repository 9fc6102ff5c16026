// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.extractor;
public final class CaptionReader {
    public static void readSei(long time, app.util.Frame frame, Object outputs) {}
    public static void readGroupedSei(long time, app.util.Frame frame, Object outputs) {}
}
