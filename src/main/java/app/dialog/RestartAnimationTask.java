/*
 * A Runnable that starts the repeater's stored animation on its stored view again.
 */
package app.dialog;

class RestartAnimationTask implements Runnable {
    final AnimationRepeater repeater;

    RestartAnimationTask(AnimationRepeater repeater) {
        this.repeater = repeater;
    }

    @Override
    public void run() {
        this.repeater.view.startAnimation(this.repeater.animation);
    }
}
