/*
 * Ends the rocking rotation hint: once its animation finishes, the hint is marked as shown in
 * preferences and the hint image is removed from its parent. Any exception is swallowed, so a
 * missing view does no harm.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.util.PreferencesStore;

import android.view.animation.Animation;

class RotationHintAnimationListener implements Animation.AnimationListener {

    final RotationHintListener hintListener;

    RotationHintAnimationListener(RotationHintListener hintListener) {
        this.hintListener = hintListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            PreferencesStore.putPreference("rotation_hint_shown", true);
            this.hintListener.parent.removeView(this.hintListener.hintView);
        } catch (Exception ex) {
            // silence is golden
        }
    }
}
