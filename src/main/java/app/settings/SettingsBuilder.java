/*
 * Mutable holder for every Settings field except mimeType, filled directly and passed to the
 * Settings constructor, which requires trackSelector to be non-null.
 */
package app.settings;

import media.TrackSelector;

import output.Output;

public final class SettingsBuilder {
    public long bufferMs;
    public Track[] tracks;
    public int videoWidth;
    public int videoHeight;
    public long minBufferMs;
    public long maxBufferMs;
    public long targetBufferMs;
    public TrackSelector trackSelector;
    public int bufferSegments;
    public int rendererMode;
    public Output primaryOutput;
    public Output secondaryOutput;
    public boolean enabled;
    public int selectedIndex;
}
