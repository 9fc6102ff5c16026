// Stand-in for an internal of the media player library that the app's build merged into its classes.
package loading;
public class LoadRequest {
    public long taskId;
    public datasource.DataSpec dataSpec;
    public datasource.MediaTrack track;
    public LoadRequest(Object dataSource, datasource.DataSpec dataSpec, int type, app.tasks.CatalogParser parser) {}
}
