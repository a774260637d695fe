/*
 * Replays an animation on its view without end: each time it finishes, onAnimationEnd posts a
 * RestartAnimationTask on the view, and that task starts the same animation again.
 */
package app.dialog;

import android.view.animation.Animation;
import android.widget.ImageView;

class AnimationRepeater implements Animation.AnimationListener {
    final ImageView view;
    final Animation animation;

    AnimationRepeater(ImageView view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    /**
     * The repeater's own view and animation are used, not the argument, so the pause and restart
     * hold only for the pair it was built with.
     */
    public void onAnimationEnd(Animation a) {
        // restart the same animation after a short pause
        view.postDelayed(new RestartAnimationTask(this), 500);
    }

    public void onAnimationRepeat(Animation a) {

    }

    public void onAnimationStart(Animation a) {

    }
}
