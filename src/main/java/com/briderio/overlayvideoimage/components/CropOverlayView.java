/*
 * Keeps a crop window as a RectF whose origin is the view's top left and whose bounds are the
 * width and height of the bitmap rectangle, of which only the size is used. A touch down picks a
 * corner or the inside; each move then shifts or resizes the window by the finger's step, clamped
 * to those bounds and to a minimum size. With a fixed aspect ratio the vertical step of a corner
 * drag is derived from the horizontal one. onDraw dims the four bands around the window and
 * outlines it; callers read the window and the control resolution together, as both share these
 * coordinates.
 */
package com.briderio.overlayvideoimage.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briderio.overlayvideoimage.models.SerializablePoint;

/**
 * A crop window over a picture shown in this view's bitmap rectangle: the corners resize it, the
 * inside moves it, and the area outside it is dimmed. Its rectangle is in the coordinates of the
 * bitmap rectangle, whose size is the control resolution.
 */
public class CropOverlayView extends View {
    /**
     * Smallest width and height of the window, in view pixels, that a corner drag leaves.
     */
    private static final float MIN_SIZE = 40f;

    private final Paint shade = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF window = new RectF();
    private Rect bitmapRect = new Rect();
    private boolean fixedAspectRatio;
    /**
     * -1 while nothing is dragged, 0 to 3 for a corner, 4 for the inside, as hit returns them.
     */
    private int dragging = -1;
    private float lastX;
    private float lastY;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x99000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    /** The crop window goes back to the whole picture. */
    public void resetCropOverlayView() {
        // Only the size of bitmapRect counts: the window starts at 0,0 in view coordinates.
        window.set(0, 0, bitmapRect.width(), bitmapRect.height());
        invalidate();
    }

    public void setBitmapRect(Rect bitmapRect) {
        // The rectangle is copied so later changes to the caller's Rect don't move the bounds.
        this.bitmapRect = new Rect(bitmapRect);
        resetCropOverlayView();
    }

    public RectF getBoundingRect() {
        return new RectF(window);
    }

    public SerializablePoint getControlResolution() {
        return new SerializablePoint(bitmapRect.width(), bitmapRect.height());
    }

    /** 0 to 3: the corner touched (top left, top right, bottom right, bottom left); 4: inside. */
    private int hit(float x, float y) {
        // Corners take touches within 24 dp on each axis; they are tested before the inside, so a
        // touch near a corner resizes rather than moves.
        float reach = getResources().getDisplayMetrics().density * 24;
        float[][] corners = {{window.left, window.top}, {window.right, window.top}, {window.right, window.bottom}, {window.left, window.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                return i;
            }
        }
        return window.contains(x, y) ? 4 : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = hit(x, y);
                lastX = x;
                lastY = y;
                // A touch outside the window returns false, so the rest of that gesture is not
                // delivered here.
                return dragging >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragging < 0) {
                    return false;
                }
                // Steps are measured from the last event, not from the touch down, so each move
                // adds only its own delta.
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                drag(dx, dy);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                return true;
            default:
                return false;
        }
    }

    private void drag(float dx, float dy) {
        float width = bitmapRect.width();
        float height = bitmapRect.height();
        if (dragging == 4) {
            // The step is clamped so the window stays inside the bounds; with left 10 and dx -30,
            // dx becomes -10 and left lands on 0.
            dx = Math.max(-window.left, Math.min(dx, width - window.right));
            dy = Math.max(-window.top, Math.min(dy, height - window.bottom));
            window.offset(dx, dy);
            return;
        }
        if (fixedAspectRatio) {
            // The vertical step follows the horizontal one to keep the ratio: corners 0 and 2 grow
            // along one diagonal, 1 and 3 along the other, so with ratio 0.5 a drag of corner 1 by
            // dx 10 gives dy -5, raising the top as the right edge moves out.
            float ratio = window.height() / window.width();
            dy = (dragging == 0 || dragging == 2) ? dx * ratio : -dx * ratio;
        }
        if (dragging == 0 || dragging == 3) {
            // Corners 0 and 3 move the left edge, kept between 0 and MIN_SIZE short of the right
            // edge; 1 and 2 move the right edge.
            window.left = Math.max(0, Math.min(window.left + dx, window.right - MIN_SIZE));
        } else {
            window.right = Math.min(width, Math.max(window.right + dx, window.left + MIN_SIZE));
        }
        // Corners 0 and 1 move the top edge, 2 and 3 the bottom, with the same clamping as the
        // sides.
        if (dragging == 0 || dragging == 1) {
            window.top = Math.max(0, Math.min(window.top + dy, window.bottom - MIN_SIZE));
        } else {
            window.bottom = Math.min(height, Math.max(window.bottom + dy, window.top + MIN_SIZE));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = bitmapRect.width();
        float height = bitmapRect.height();
        // Four bands, above, below, left and right of the window, dim everything outside it
        // without overlapping.
        canvas.drawRect(0, 0, width, window.top, shade);
        canvas.drawRect(0, window.bottom, width, height, shade);
        canvas.drawRect(0, window.top, window.left, window.bottom, shade);
        canvas.drawRect(window.right, window.top, width, window.bottom, shade);
        canvas.drawRect(window, border);
    }
}
