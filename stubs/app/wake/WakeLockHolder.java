// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.wake;
public class WakeLockHolder {
    public Object value;
    public static void deliver(Object handler, app.playback.AudioSettings settings) {}
}
