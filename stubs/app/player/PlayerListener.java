// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.player;
public interface PlayerListener {
    void onMediaInfoChanged(MediaInfo info);
    void onTracksChanged(TrackSet tracks);
    void onCaptions(app.captioning.CaptionGroup captions);
    void onPlaybackSpeedChanged(PlaybackSpeed speed);
    void onCueList(java.util.List cues);
}
