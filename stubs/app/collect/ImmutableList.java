// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.collect;
public class ImmutableList {
    public static Builder builder() { return null; }
    public ImmutableIterator listIterator(int index) { return null; }
    public int size() { return 0; }
    public Object get(int index) { return null; }
}
