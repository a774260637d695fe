package app.callback;

import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

/**
 * What a sticker on the canvas tells the canvas: a changed attribute (to record for undo), the
 * snap guides to show, the sticker selected, changed, long-pressed or to delete.
 */
public interface OverlayCallback {
    /** The attribute (HistoryActionType) of the overlay with the id took the value. */
    void onStickerAttributeChanged(int attribute, String id, Object attributeValue, Object updatedView);

    /** The guides that show the sticker snapped: across (trim handles) and along (centre). */
    void setSecondaryControls(boolean trimEnabled, boolean middleEnabled);

    void setActiveSticker(String id);

    void onOverlaySelected(OverlayFilterModel overlay);

    void onOverlayLongPressed(OverlayFilterModel overlay);

    void removeSticker(String id);
}
