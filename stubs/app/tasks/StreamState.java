// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.tasks;
public class StreamState {
    public boolean active;
    public Object pendingLoad;
    public String pathwayId;
    public androidx.media3.exoplayer.upstream.BandwidthMeter bandwidthMeter;
    public void reload() {}
}
