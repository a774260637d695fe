/*
 * One-shot layout listener that starts the rotation hint once its parent has laid it out. A hint
 * added with offsets 0,0 is rocked by a rotation animation whose end handler removes it; any other
 * offset leaves it still and removes it after 3 s through RotationHintRemoveRunnable. Both paths
 * set the shown preference. Errors are logged.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.util.AppUtils;

import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

class RotationHintListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final BaseStickerView sticker;
    final FrameLayout parent;
    final int offsetX;
    final int offsetY;
    final ImageView hintView;

    RotationHintListener(
            BaseStickerView sticker,
            FrameLayout parent,
            int offsetX,
            int offsetY,
            ImageView hintView
    ) {
        this.sticker = sticker;
        this.parent = parent;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.hintView = hintView;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first, so the hint starts only once however many layout passes follow.
        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        try {
            if (offsetX == 0 && offsetY == 0) {
                // start rotation animation
                Animation rotate = new RotateAnimation(
                        0,
                        90,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f
                );
                rotate.setInterpolator(new LinearInterpolator());
                // Eight repeats in reverse mode give nine one-second swings between 0 and 90
                // degrees, about 9 s, before RotationHintAnimationListener removes the hint.
                rotate.setRepeatCount(8);
                rotate.setRepeatMode(Animation.REVERSE);
                rotate.setDuration(1000);
                rotate.setAnimationListener(new RotationHintAnimationListener(this));
                hintView.startAnimation(rotate);
            }
            else {
                // after 3 sec, clear hint
                parent.postDelayed(new RotationHintRemoveRunnable(this), 3000);
            }
        } catch (Exception ex) {
            AppUtils.logError("Error in showRotationFeatureHint:" + ex);
        }
    }

}
