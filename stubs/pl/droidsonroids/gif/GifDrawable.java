/*
 * Stand-in for the android-gif-drawable library's GifDrawable (served only with Android-only
 * native code): the GIF file is decoded in Java; the drawable shows its frames in turn, each for
 * its delay, as many times as the loop count says (0: for ever).
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GifDrawable extends Drawable implements Animatable {
    private final GifDecoder gif;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int loopCount;
    private int frame;
    private int loopsDone;
    /**
     * Starts false, so the first frame stays shown until start() is called; android-gif-drawable's
     * drawable starts animating as soon as it is created.
     */
    private boolean running;
    private boolean recycled;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (frame + 1 < gif.frames.size()) {
                frame++;
            } else if (loopCount == 0 || ++loopsDone < loopCount) {
                frame = 0;
            } else {
                running = false;
                return;
            }
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + gif.delays.get(frame));
        }
    };

    GifDrawable(String path, int sampleSize) throws IOException {
        gif = new GifDecoder(Files.readAllBytes(Paths.get(path)), sampleSize);
        loopCount = gif.loopCount;
    }

    /** The file's loop count: 0 loops for ever. */
    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /** The length of one loop, in milliseconds. */
    public int getDuration() {
        int duration = 0;
        for (int delay : gif.delays) {
            duration += delay;
        }
        return duration;
    }

    public int getNumberOfFrames() {
        return gif.frames.size();
    }

    public int getCurrentFrameIndex() {
        return frame;
    }

    @Override
    public void start() {
        if (!running && !recycled) {
            running = true;
            loopsDone = 0;
            // Frames advance only through Drawable.scheduleSelf, which does nothing while no
            // callback is set; the library times its frames on its own worker thread.
            scheduleSelf(advance, SystemClock.uptimeMillis() + gif.delays.get(frame));
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(advance);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void recycle() {
        stop();
        recycled = true;
        for (Bitmap bitmap : gif.frames) {
            bitmap.recycle();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return gif.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return gif.height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!recycled) {
            canvas.drawBitmap(gif.frames.get(frame), null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
