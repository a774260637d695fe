/*
 * Draws five dots in a row and lights one of them white at a time, the rest gray. While running, a
 * self-posting Runnable moves the lit dot one place to the right every 300 ms, wrapping from the
 * last dot to the first, and redraws the view. Stopping or detaching the view removes the pending
 * step, which ends the loop.
 */
package com.briderio.overlayvideoimage.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots in which one dot after the other is lit while something loads.
 */
public class DottedProgressBar extends View {
    private static final int DOT_COUNT = 5;
    private static final long STEP_MILLIS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeDot;
    private boolean running;

    /**
     * Each run posts itself again, but only while running is true, so clearing the flag ends the
     * chain after at most one more step.
     */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // The index wraps: after dot 4 the first dot, 0, is lit again.
                activeDot = (activeDot + 1) % DOT_COUNT;
                invalidate();
                postDelayed(this, STEP_MILLIS);
            }
        }
    };

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        // The guard keeps a second start from posting a second chain that would advance the dots
        // twice as fast.
        if (!running) {
            running = true;
            postDelayed(step, STEP_MILLIS);
        }
    }

    public void stopProgress() {
        running = false;
        // Removes the step already posted, so no step runs after the stop.
        removeCallbacks(step);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view off the window no longer posts steps.
        stopProgress();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each dot is centered in its fifth of the width; a 500 px wide, 40 px high view gives
        // slots of 100 and a radius of min(100, 40) / 4 = 10.
        float gap = getWidth() / (float) DOT_COUNT;
        float radius = Math.min(gap, getHeight()) / 4f;
        for (int i = 0; i < DOT_COUNT; i++) {
            paint.setColor(i == activeDot ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(gap * i + gap / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
