// Stand-in for an internal of the media player library that the app's build merged into its classes.
package player;
public class StateEvent implements androidx.media3.common.util.ListenerSet.Event {
    public StateEvent(int kind, boolean value) {}
    public void invoke(Object listener) {}
}
