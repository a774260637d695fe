package app.callback;

import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.Template;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

/**
 * What the editor's dialogs hand back to the editor: an action on an overlay (MediaHelper
 * OverlayActions), the chosen output resolution and target size, and a template to apply.
 */
public interface OverlayEventListener {
    void onOverlayAction(String action, OverlayFilterModel overlay);

    void onResolutionSelected(SerializablePoint resolution, float size);

    void applyTemplate(Template template);
}
