package app.history;

import com.briderio.overlayvideoimage.models.SerializablePoint;

/**
 * A move or resize of an overlay: the point before and after.
 */
public class OverlayHistoryData {
    public String id;
    public SerializablePoint oldValue;
    public SerializablePoint newValue;
}
