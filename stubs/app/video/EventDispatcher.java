// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.video;
public class EventDispatcher { public void onSizeChanged(androidx.media3.common.VideoSize size) {} }
