// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class PlayerControlView {
    public boolean isFullscreen;
    public androidx.media3.common.Player player;
    public SettingsAdapter settingsAdapter;
    public PlaybackSpeedAdapter playbackSpeedAdapter;
    public TrackSelectionAdapter audioTrackSelectionAdapter;
    public android.widget.PopupWindow settingsWindow;
    public android.view.View settingsButton;
    public void updateIsFullscreen(boolean isFullscreen) {}
    public void displaySettingsWindow(b2.Adapter adapter, android.view.View anchor) {}
    /**
     * Returns null here; a real View returns its resources.
     */
    public android.content.res.Resources getResources() { return null; }
}
