package app.callback;

import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;

/**
 * What an overlay's settings, trim and crop dialogs hand back to its sticker.
 */
public interface CropCallback {
    /**
     * The settings: start and end (ms), fit on screen (a visual overlay) or continue the media
     * (music), mute, speed, volume, movement, and the overlay's vertical and horizontal flips.
     */
    void onSettingsSaved(long start, long end, boolean fitOrContinue, boolean muteAudio, int speed, int volume,
                         OverlayMovementModel movement, boolean flipVertical, boolean flipHorizontal);

    /** The part of the media to use (ms). */
    void onTrimSelected(long trimStart, long trimEnd);

    /** The crop dialog is to be opened for the overlay. */
    void onCropRequested();

    /** The crop rectangle, in the coordinates of a picture of the given resolution. */
    void onCropSelected(SerializableRect cropRect, SerializablePoint resolution);
}
