// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.tasks;
public class SteeringController {
    public boolean active;
    public java.util.HashSet pendingIds, pathwayIds;
    public android.net.Uri reloadUri;
    public com.google.common.collect.ImmutableList variants, audios, subtitles, captions;
    public CatalogRepository listener;
    public void scheduleReload(long delayMs) {}
    public static android.net.Uri.Builder buildCloneUri(android.net.Uri baseUri, app.hls.UriReplacement replacement) { return null; }
    public static void addClones(app.hls.PathwayClone clone, com.google.common.collect.ImmutableList renditions, app.collect.Builder cloneUris, app.collect.Builder baseUris) {}
}
