// Stand-in for an internal of the media player library that the app's build merged into its classes.
package loading;
public class Loader {
    public long startLoad(LoadRequest request, app.tasks.CatalogRepository callback, int retryCount) { return 0; }
}
