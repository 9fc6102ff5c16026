/*
 * Holds one snapshot of playback settings copied from a SettingsBuilder: buffer durations, video
 * size, tracks, renderer mode, outputs and selected index. toBuilder copies each of these back, so
 * a modified copy is made by editing that builder and constructing a new Settings. The tracks
 * array is passed by reference both ways, so builder and Settings share its elements.
 */
package app.settings;

import java.util.Objects;

import media.TrackSelector;

import output.Output;

public final class Settings {
    public final long bufferMs;
    public final Output primaryOutput;
    public final Output secondaryOutput;
    public final boolean enabled;
    public final long minBufferMs;
    public final long maxBufferMs;
    public final long targetBufferMs;
    public final int videoWidth;
    public final int videoHeight;
    public final TrackSelector trackSelector;
    public final int bufferSegments;
    public final Track[] tracks;
    public final int rendererMode;
    public final int selectedIndex;
    /**
     * Not final and not set by the constructor, so it is null until assigned, and toBuilder does
     * not carry it.
     */
    public String mimeType;

    public Settings(SettingsBuilder builder) {
        this.videoWidth = builder.videoWidth;
        this.videoHeight = builder.videoHeight;
        this.bufferMs = builder.bufferMs;
        this.minBufferMs = builder.minBufferMs;
        this.maxBufferMs = builder.maxBufferMs;
        this.targetBufferMs = builder.targetBufferMs;
        // trackSelector is the only field checked: a builder without one makes this constructor
        // throw NullPointerException.
        this.trackSelector = Objects.requireNonNull(builder.trackSelector);
        this.bufferSegments = builder.bufferSegments;
        this.tracks = builder.tracks;
        this.rendererMode = builder.rendererMode;
        this.primaryOutput = builder.primaryOutput;
        this.secondaryOutput = builder.secondaryOutput;
        this.enabled = builder.enabled;
        this.selectedIndex = builder.selectedIndex;
    }

    public final SettingsBuilder toBuilder() {
        SettingsBuilder builder = new SettingsBuilder();
        builder.videoWidth = this.videoWidth;
        builder.videoHeight = this.videoHeight;
        builder.bufferMs = this.bufferMs;
        builder.minBufferMs = this.minBufferMs;
        builder.maxBufferMs = this.maxBufferMs;
        builder.targetBufferMs = this.targetBufferMs;
        builder.trackSelector = this.trackSelector;
        builder.bufferSegments = this.bufferSegments;
        builder.tracks = this.tracks;
        builder.rendererMode = this.rendererMode;
        builder.primaryOutput = this.primaryOutput;
        builder.secondaryOutput = this.secondaryOutput;
        builder.enabled = this.enabled;
        builder.selectedIndex = this.selectedIndex;
        return builder;
    }
}
