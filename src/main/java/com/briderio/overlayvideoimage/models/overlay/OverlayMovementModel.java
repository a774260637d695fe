package com.briderio.overlayvideoimage.models.overlay;

import com.briderio.overlayvideoimage.models.SerializablePoint;

import java.io.Serializable;

/**
 * How an overlay moves: a scroll mode (MediaHelper.ScrollModes), when the movement starts and how
 * long it takes, the area it scrolls over and the point it starts from.
 */
public class OverlayMovementModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String scrollMode;
    public long startTime;
    private long duration;
    public SerializablePoint scrollArea;
    private SerializablePoint position;

    public OverlayMovementModel(String scrollMode) {
        this.scrollMode = scrollMode;
    }

    public OverlayMovementModel(String scrollMode, long startTime, long duration) {
        this.scrollMode = scrollMode;
        this.startTime = startTime;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public SerializablePoint getPosition() {
        return position;
    }

    /** The start point, and the area (width, height) the overlay scrolls over. */
    public void setPosition(SerializablePoint position, int width, int height) {
        this.position = position;
        this.scrollArea = new SerializablePoint(width, height);
    }
}
