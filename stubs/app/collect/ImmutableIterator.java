// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.collect;
public class ImmutableIterator {
    public boolean hasNext() { return false; }
    public Object next() { return null; }
}
