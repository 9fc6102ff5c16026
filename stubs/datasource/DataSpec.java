// Stand-in for an internal of the media player library that the app's build merged into its classes.
package datasource;
public class DataSpec {
    public DataSpec(android.net.Uri uri, int httpMethod, byte[] body, java.util.Map headers, long position, long length, int flags) {}
}
