package com.briderio.overlayvideoimage.models.overlay;

/**
 * A GIF overlay. infiniteLoop: the file itself loops for ever; repeat: the GIF is played again
 * and again for the whole output; trimToMedia: it is cut to the base media; hasDuration: its
 * length is known; shortcutApplied: the export took the GIF-on-image shortcut for it.
 */
public class GIFOverlayFilterModel extends OverlayFilterModel {
    public boolean infiniteLoop;
    public boolean repeat;
    public boolean trimToMedia;
    public boolean hasDuration;
    public boolean shortcutApplied;

    public GIFOverlayFilterModel() {
        mediaType = 89;
    }
}
