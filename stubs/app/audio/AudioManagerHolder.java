// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.audio;
public final class AudioManagerHolder {
    public static android.media.AudioManager audioManager;
}
