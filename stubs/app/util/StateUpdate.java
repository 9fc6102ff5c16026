// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.util;
public class StateUpdate implements Runnable {
    public StateUpdate(StateHolder holder, Object state, int kind) {}
    public void run() {}
}
