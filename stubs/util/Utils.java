// Stand-in for an internal of the media player library that the app's build merged into its classes.
package util;
public final class Utils {
    public static String TAG;
}
