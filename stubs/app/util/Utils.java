// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.util;
public final class Utils { public static long clamp(long value, long min, long max) { return 0; } }
