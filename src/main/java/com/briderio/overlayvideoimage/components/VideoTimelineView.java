/*
 * Shows eight frames sampled evenly over a time window of a video, and optionally two handles for
 * a selection inside it, whose places are fractions from 0 to 1. Frames are read on one shared
 * background thread with MediaMetadataRetriever and handed to the main thread, where they replace
 * the strip and trigger a redraw. A touch down picks the nearer handle; each move sets it to the
 * finger's clamped fraction and then tells the delegate the value. Setting a path or a trim range
 * starts a new frame load, and tasks run in submission order, so the newest load is posted last.
 */
package com.briderio.overlayvideoimage.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A strip of the video's frames over a time window with two handles that select a part of it. The
 * handles' places are fractions (0 to 1) of the window; the delegate is told when the user moves
 * one.
 */
public class VideoTimelineView extends View {
    public interface Delegate {
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);
    }

    private static final int FRAME_COUNT = 8;
    /**
     * One thread for every instance: loads queue behind each other and don't run in parallel.
     */
    private static final ExecutorService FRAME_LOADER = Executors.newSingleThreadExecutor();

    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private String videoPath;
    private long windowStart;
    /**
     * An end at or before the start, such as the 0 set by setVideoPath, makes the load use the
     * video's full duration.
     */
    private long windowEnd;
    private float leftProgress;
    private float rightProgress = 1f;
    private boolean selectionEnabled;
    private Delegate delegate;
    /**
     * -1 while no handle is dragged, 0 for the left handle, 1 for the right.
     */
    private int draggedHandle = -1;

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        handlePaint.setColor(Color.WHITE);
    }

    /** Shows the frames of the whole video. */
    public void setVideoPath(String path) {
        videoPath = path;
        windowStart = 0;
        windowEnd = 0;
        loadFrames();
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
        invalidate();
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public void setLeftProgress(float progress) {
        // Clamped between 0 and the right handle, so the left handle never passes it.
        leftProgress = Math.max(0f, Math.min(progress, rightProgress));
        invalidate();
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public void setRightProgress(float progress) {
        // Clamped between the left handle and 1, so the handles never cross.
        rightProgress = Math.min(1f, Math.max(progress, leftProgress));
        invalidate();
    }

    /**
     * Shows the frames from start to end (ms); with resetHandles the handles go to the ends of the
     * new window, which the selection then spans.
     */
    public void setTrimRange(long start, long end, boolean resetHandles) {
        windowStart = start;
        windowEnd = end;
        if (resetHandles) {
            leftProgress = 0f;
            rightProgress = 1f;
        }
        // The handles keep their fractions when not reset, so they then point at the same share of
        // the new window.
        loadFrames();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private void loadFrames() {
        // Fields are copied before the task is queued, so a later change doesn't alter a load
        // already waiting.
        final String path = videoPath;
        final long start = windowStart;
        final long end = windowEnd;
        if (path == null) {
            return;
        }
        FRAME_LOADER.execute(() -> {
            ArrayList<Bitmap> loaded = new ArrayList<>();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                long last = end;
                if (last <= start) {
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Missing duration metadata gives 0, which samples every frame at the start
                    // time.
                    last = duration != null ? Long.parseLong(duration) : 0;
                }
                for (int i = 0; i < FRAME_COUNT; i++) {
                    // Sample times are spread evenly from the start; for 0 to 8000 ms they are 0,
                    // 1000, up to 7000 ms, and the window's end itself is not sampled.
                    long atMillis = start + (last - start) * i / FRAME_COUNT;
                    // getFrameAtTime takes microseconds, hence the factor 1000; the nearest sync
                    // frame is used, and a frame that can't be read is skipped.
                    Bitmap frame = retriever.getFrameAtTime(atMillis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        loaded.add(frame);
                    }
                }
            } catch (RuntimeException e) {
                // a file that can't be read shows no frames
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            // Frames change only on the main thread, where onDraw reads them, so the list is never
            // changed during a draw.
            mainHandler.post(() -> {
                frames.clear();
                frames.addAll(loaded);
                invalidate();
            });
        });
    }

    private float handleX(float progress) {
        // Maps a fraction to an x inside the padding: with 10 px padding on each side and width
        // 220, fraction 0.5 gives 110.
        return getPaddingLeft() + progress * (getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No selection means no touch handling; a zero width would divide by zero below.
        if (!selectionEnabled || getWidth() == 0) {
            return false;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Touches beyond the strip clamp to the nearest end, 0 or 1.
        float progress = Math.max(0f, Math.min(1f, (event.getX() - getPaddingLeft()) / width));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handle nearer the finger is taken, and a tie goes to the left handle, so two
                // handles at the same place are first dragged leftward.
                draggedHandle = Math.abs(event.getX() - handleX(leftProgress)) <= Math.abs(event.getX() - handleX(rightProgress)) ? 0 : 1;
                // Keeps a scrolling parent from taking over the gesture while a handle is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedHandle == 0) {
                    // The setter clamps first, so the delegate gets the value actually stored, not
                    // the raw finger fraction.
                    setLeftProgress(progress);
                    if (delegate != null) {
                        delegate.onLeftProgressChanged(leftProgress);
                    }
                } else if (draggedHandle == 1) {
                    setRightProgress(progress);
                    if (delegate != null) {
                        delegate.onRightProgressChanged(rightProgress);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedHandle = -1;
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if (!frames.isEmpty()) {
            // The frames loaded share the width evenly, so a strip with fewer than eight still
            // fills it.
            float frameWidth = (right - left) / (float) frames.size();
            for (int i = 0; i < frames.size(); i++) {
                Rect target = new Rect((int) (left + i * frameWidth), top, (int) (left + (i + 1) * frameWidth), bottom);
                canvas.drawBitmap(frames.get(i), null, target, framePaint);
            }
        } else {
            // An empty strip, before loading or after a failed read, is filled dark gray.
            canvas.drawColor(Color.DKGRAY);
        }
        if (selectionEnabled) {
            float leftX = handleX(leftProgress);
            float rightX = handleX(rightProgress);
            // Dims the parts left of the left handle and right of the right handle, outside the
            // selection.
            canvas.drawRect(left, top, leftX, bottom, shadePaint);
            canvas.drawRect(rightX, top, right, bottom, shadePaint);
            float handleWidth = getResources().getDisplayMetrics().density * 6;
            // Each handle is a bar 6 dp wide centered on its x.
            canvas.drawRect(leftX - handleWidth / 2, top, leftX + handleWidth / 2, bottom, handlePaint);
            canvas.drawRect(rightX - handleWidth / 2, top, rightX + handleWidth / 2, bottom, handlePaint);
        }
    }
}
