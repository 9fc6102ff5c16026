// Stand-in for an internal of the media player library that the app's build merged into its classes.
package source;
public class SpecBuilder {
    public android.net.Uri uri;
    public java.util.Map headers;
    public long durationMs, bytesLoaded;
    public SpecBuilder(long taskId, datasource.DataSpec dataSpec, long elapsedMs) {}
}
