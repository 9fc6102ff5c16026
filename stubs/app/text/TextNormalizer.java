// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.text;
public final class TextNormalizer {
    public static android.media.AudioManager audioManager;
    public static void checkState(boolean expression) {}
}
