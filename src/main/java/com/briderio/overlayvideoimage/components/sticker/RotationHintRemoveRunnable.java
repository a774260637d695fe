/*
 * Delayed task that marks the rotation hint as shown and removes the hint image from its parent;
 * any exception is swallowed, so a view already gone does no harm.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.util.PreferencesStore;

class RotationHintRemoveRunnable implements Runnable {

    final RotationHintListener hintListener;

    RotationHintRemoveRunnable(RotationHintListener hintListener) {
        this.hintListener = hintListener;
    }

    @Override
    public void run() {
        try {
            PreferencesStore.putPreference("rotation_hint_shown", true);
            hintListener.parent.removeView(hintListener.hintView);
        } catch (Exception ex) {
            // silence is golden
        }
    }
}
