// Stand-in for an internal of the media player library that the app's build merged into its classes.
package collections;
public final class EntryChecks { public static void checkEntry(Object key, Object value) {} }
