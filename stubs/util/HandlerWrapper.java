// Stand-in for an internal of the media player library that the app's build merged into its classes.
package util;
public class HandlerWrapper { public HandlerWrapper(android.os.Handler handler) {} }
