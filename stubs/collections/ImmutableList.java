// Stand-in for an internal of the media player library that the app's build merged into its classes.
package collections;
public class ImmutableList {
    public static ImmutableIterator EMPTY_ITERATOR;
}
