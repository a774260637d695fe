package com.briderio.overlayvideoimage.models.overlay;

/**
 * A music overlay, mixed with the base audio: its volume, whether it repeats to fill the output,
 * whether it is cut to the base media, and where in the clip the mix starts.
 */
public class AudioOverlayFilterModel extends OverlayFilterModel {
    public int volume;
    public boolean repeat;
    public boolean trimToMedia;
    public long startOffsetMillis;

    public AudioOverlayFilterModel() {
        mediaType = 85;
    }

    /** Whether the user set an end time, so the music plays for a fixed time. */
    public boolean hasFixedDuration() {
        return duration != null && duration.EndTime > duration.StartTime;
    }

    public long getFixedDurationMillis() {
        return hasFixedDuration() ? duration.EndTime - duration.StartTime : 0;
    }
}
