// Stand-in for an internal of the media player library that the app's build merged into its classes.
package collect;
public class ReadOnlyList {
    public boolean isEmpty() { return false; }
    public Object get(int index) { return null; }
}
