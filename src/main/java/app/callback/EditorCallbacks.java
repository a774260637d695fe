package app.callback;

import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;

/**
 * What the editor's panels and dialogs hand back to the editor.
 */
public interface EditorCallbacks {
    /** The named panel or dialog is ready (or closed). */
    void onDialogResult(String dialogName);

    void onProgressChanged(int type, int percent);

    /** The base video's volume on the slider's scale; -1 for unchanged. */
    void onVolumeChanged(int volumePosition);

    void onPlaybackSeek(long position);

    /** Another file was picked for the overlay that asked for it. */
    void onContentReplaced(GalleryContentModel content);

    /** A new size for an overlay (isDown: the canvas scrolls along as it grows). */
    void onOverlaySizeChanged(String id, SerializablePoint newSize, boolean isDown);

    /** An overlay's place, typed in. */
    void onOverlayPositionChanged(String id, SerializablePoint newPosition);
}
