// Stand-in for an internal of the media player library that the app's build merged into its classes.
package collections;
public class ImmutableMap extends java.util.HashMap<Object, Object> {
    public static ImmutableMap fromKeyValues(int size, Object[] keysAndValues, Object builder) { return null; }
}
