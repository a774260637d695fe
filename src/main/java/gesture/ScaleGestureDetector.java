/*
 * Turns touch events into rotation steps. onTouchEvent starts tracking when a second finger lands
 * and, on each move, measures the angle of the line from pointer 0 to pointer 1. It then calls the
 * listener, which reads the step through getRotationDegreesDelta. delta is the only result and
 * keeps the last step until the next move.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows a two-finger gesture and tells its listener, at every move, by how many degrees the line
 * between the fingers turned since the previous move (positive: counter-clockwise on screen).
 */
public class ScaleGestureDetector {
    public abstract static class OnScaleListener {
        public abstract boolean onScale(ScaleGestureDetector detector);
    }

    private final OnScaleListener listener;
    private float previousAngle;
    private float delta;
    private boolean tracking;

    public ScaleGestureDetector(Context context, OnScaleListener listener) {
        this.listener = listener;
    }

    public float getRotationDegreesDelta() {
        return delta;
    }

    private static float angle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the finger that makes exactly two starts tracking; a third finger does not
                // reset the angle.
                if (event.getPointerCount() == 2) {
                    previousAngle = angle(event);
                    tracking = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking && event.getPointerCount() >= 2) {
                    float current = angle(event);
                    // The step is brought into the range -180 to 180, so crossing the atan2 seam
                    // is not read as a near full turn. For example, going from 170 to -170 degrees
                    // gives a raw step of 340, which becomes -20.
                    delta = previousAngle - current;
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    previousAngle = current;
                    listener.onScale(this);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger stops tracking, even when two fingers are still down.
                // Tracking resumes only when a finger lands that makes exactly two.
                tracking = false;
                return true;
            default:
                return false;
        }
    }
}
