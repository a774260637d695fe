package com.briderio.overlayvideoimage.models.overlay;

import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import app.util.SerializationUtils;

/**
 * One overlay of an edit: what it shows (content, of type mediaType: 85 audio, 86 image, 87 video,
 * 89 GIF, 90 text), when (duration on the output's time line, trimStart/trimEnd inside its media)
 * and how (position and size on the canvas, rotation, flips, crop, alpha 0-255, movement).
 */
public class OverlayFilterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = UUID.randomUUID().toString();
    public int mediaType;
    public GalleryContentModel content;
    public FilterDuration duration;
    public long trimStart;
    public long trimEnd;
    public int alpha = 255;
    public boolean flipHorizontal;
    public boolean flipVertical;
    public float rotation;
    public SerializableRect cropRect;
    public SerializablePoint position;
    public SerializablePoint size;
    /** The size, position and scroll area before the first downscale of a retried export. */
    public SerializablePoint originalSize;
    public SerializablePoint originalPosition;
    public SerializablePoint originalScrollArea;
    public OverlayMovementModel movement;
    /** The length of the media the overlay lies on (0 when unknown), for its end time. */
    public long totalDuration;
    /** Settings: above or below a template, fit on screen not offered, playback speed. */
    public boolean aboveTemplate;
    public boolean belowTemplate;
    public boolean fitOnScreenDisabled;
    public int speed;
    /** Dragging keeps the overlay's x (lockHorizontal) or y (lockVertical). */
    public boolean lockHorizontal;
    public boolean lockVertical;
    /** The overlay may be resized without keeping its aspect ratio. */
    public boolean freeResize;
    /** The end a looping overlay's media reaches (ms). */
    public long maxEndTime;
    /** Where a template places the overlay: the corner (MediaHelper.RequestCodes one to four), */
    public int anchor;
    /** its distance from that corner's two sides, */
    public SerializablePoint margin;
    /** and its width as a share of the canvas'. */
    public float widthRatio;
    /** Set on the overlays that a template brought, which start at once. */
    public boolean restoredFromTemplate;
    public long startDelay;
    /** Shown on the canvas (layers list), and locked against changes there. */
    public boolean visible = true;
    public boolean locked;

    /** Whether the overlay is drawn at a size of its own rather than its media's. */
    public boolean isScaled() {
        return size != null && size.x > 0 && size.y > 0;
    }

    /** Whether only a part of the media is used. */
    public boolean isTrimmed() {
        return trimStart > 0 || (trimEnd > 0 && content != null && trimEnd < content.getDuration());
    }

    /** A deep copy with the same id. */
    public OverlayFilterModel copy() {
        try {
            return (OverlayFilterModel) SerializationUtils.deserializeFromString(SerializationUtils.serializeToString(this));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("overlay could not be copied", e);
        }
    }

    @Override
    public String toString() {
        return "id=" + id + " type=" + mediaType + " content=" + (content == null ? null : content.path)
                + " duration=" + duration + " trim=" + trimStart + "-" + trimEnd + " position=" + position + " size=" + size;
    }
}
