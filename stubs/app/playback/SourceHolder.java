// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.playback;
public class SourceHolder { public androidx.media3.common.Timeline timeline; }
