// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.source;
public interface Source {
    Stream getStream();
    default Object getDataSource() { return null; }
}
