// Stand-in for an internal of the media player library that the app's build merged into its classes.
package support;
/**
 * Drops the message; the library's logger writes it.
 */
public final class Logger { public static void warn(String message) {} }
