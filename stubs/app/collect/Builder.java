// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.collect;
public class Builder {
    public Builder(int initialCapacity) {}
    public void add(Object element) {}
    public ImmutableArray build() { return null; }
}
