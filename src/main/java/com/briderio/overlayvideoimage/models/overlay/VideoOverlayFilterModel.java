package com.briderio.overlayvideoimage.models.overlay;

/**
 * A video overlay: its own sound can be muted or set to a volume, and it can repeat.
 */
public class VideoOverlayFilterModel extends OverlayFilterModel {
    public boolean muted;
    public int volume;
    public boolean repeat;

    public VideoOverlayFilterModel() {
        mediaType = 87;
    }
}
