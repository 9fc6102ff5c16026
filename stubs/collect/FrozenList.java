// Stand-in for an internal of the media player library that the app's build merged into its classes.
package collect;
public class FrozenList { public static FrozenList copyOf(ReadOnlyList list) { return null; } }
