package com.briderio.overlayvideoimage.models.overlay;

/**
 * A GIF overlay. trimToMedia: it loops as its file says and is cut with the base media;
 * hasDuration: it plays once, so its own length counts (an image base takes its length from its
 * GIFs); repeat: it loops with the other GIFs of an image base; shortcutApplied: the export took
 * the GIF-on-image shortcut for it.
 */
public class GIFOverlayFilterModel extends OverlayFilterModel {
    public boolean repeat;
    public boolean trimToMedia = true;
    public boolean hasDuration;
    public boolean shortcutApplied;

    public GIFOverlayFilterModel() {
        mediaType = 89;
    }
}
