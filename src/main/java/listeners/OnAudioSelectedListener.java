package listeners;

import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;

/**
 * Told when a clip of the audio preview starts, pauses or ends.
 */
public interface OnAudioSelectedListener {
    void onAudioStateChanged(AudioMediaModel model);
}
