package app.history;

import com.briderio.overlayvideoimage.models.CropAttributes;

/**
 * A crop of an overlay: the crop before and after.
 */
public class OverlayEditRequest {
    public String id;
    public CropAttributes oldValue;
    public CropAttributes newValue;
}
