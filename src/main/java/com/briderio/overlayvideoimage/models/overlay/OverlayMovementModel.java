package com.briderio.overlayvideoimage.models.overlay;

import com.briderio.overlayvideoimage.models.SerializablePoint;

import java.io.Serializable;

import app.util.MediaHelper;

/**
 * How an overlay moves: a scroll mode (MediaHelper.ScrollModes), when the movement starts and how
 * long it takes, the overlay's size as it scrolls (scrollArea), the point where it comes to rest
 * and the distance it travels to get there from the edge it enters at.
 */
public class OverlayMovementModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String scrollMode;
    public long startTime;
    private long duration;
    public SerializablePoint scrollArea;
    public int distance;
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

    /**
     * The resting point in a container of the given size; the distance runs from the edge the
     * mode enters at (left or top: from 0; right or bottom: from the container's far edge).
     */
    public void setPosition(SerializablePoint position, int containerWidth, int containerHeight) {
        this.position = position;
        if (MediaHelper.ScrollModes.rightToLeft.equals(scrollMode)) {
            distance = containerWidth - position.x;
        } else if (MediaHelper.ScrollModes.topToBottom.equals(scrollMode)) {
            distance = position.y;
        } else if (MediaHelper.ScrollModes.bottomToTop.equals(scrollMode)) {
            distance = containerHeight - position.y;
        } else {
            distance = position.x;
        }
    }
}
