package app.callback;

import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

/**
 * What the editor's preview and overlay canvas report to the editor: playback, the preview's
 * place, undo and redo, the overlay selected, and the steps to record for undo.
 */
public interface DialogResultListener {
    /** Undoes or redoes one step; false when no further step is left in that direction. */
    boolean onUndoRedo(boolean isUndo);

    void onPlaybackStateChanged(boolean isPlaying, long position);

    void onPlaybackPositionChanged(long position, boolean play);

    /** The preview shows the base media and its size is known. */
    void onContentSelected(GalleryContentModel content);

    void onPlaybackCompleted(VisualMediaModel media);

    /** Where the preview starts inside its holder (left and top margins). */
    void onPreviewOffsetChanged(int left, int top);

    void onOverlaySelected(OverlayFilterModel overlay, Boolean selected);

    void recordHistory(int actionType, Object data);

    /** The canvas' overlays now last this long (ms). */
    void onDurationChanged(long duration);
}
