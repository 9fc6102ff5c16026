// Stand-in for an internal of the media player library that the app's build merged into its classes.
package datasource;
public class MediaTrack {
    public android.net.Uri uri;
    public java.util.Map headers;
    public long bytesRead;
}
