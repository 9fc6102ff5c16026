// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.collect;
public class ImmutableArray {
    public int length;
    public Object get(int index) { return null; }
}
