// Stand-in for an internal of the media player library that the app's build merged into its classes.
package common;
public class ErrorNotifier implements Runnable {
    public ErrorNotifier(int kind, Object target) {}
    public void run() {}
}
