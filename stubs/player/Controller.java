// Stand-in for an internal of the media player library that the app's build merged into its classes.
package player;
public class Controller {
    public boolean skipSilenceEnabled;
    public androidx.media3.common.util.ListenerSet listeners;
}
