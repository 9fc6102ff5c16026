// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.util;
public final class TrackChecks { public static boolean matches(String mimeType) { return false; } }
