// Stand-in for an internal of the media player library that the app's build merged into its classes.
package helpers;
public final class TextNormalizer { public static void checkState(boolean expression) {} }
