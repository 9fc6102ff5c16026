// Stand-in for an internal of the media player library that the app's build merged into its classes.
package collections;
public class ImmutableArray extends java.util.ArrayList { public static ImmutableArray EMPTY; }
