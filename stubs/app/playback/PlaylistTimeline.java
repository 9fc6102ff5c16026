// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.playback;
public abstract class PlaylistTimeline extends androidx.media3.common.Timeline { public androidx.media3.common.Timeline[] timelines; }
