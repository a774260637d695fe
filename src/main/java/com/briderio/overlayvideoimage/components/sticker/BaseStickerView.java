/*
 * Hosts one overlay sticker view inside a FrameLayout and lets the user move, resize, rotate,
 * flip, hide and delete it, keeping an OverlayFilterModel in step with what is on screen. Touches
 * go through onTouch: down picks a drag or a resize, move updates the size or position and the
 * button layout, and up clamps the sticker back on screen, finds double taps and straightens
 * rotated stickers. A rotation gesture detector feeds targetRotation, which onDraw then applies to
 * the sticker and its corner buttons. setActive and select build control buttons per media type
 * through refreshButtons, and every change is reported to an OverlayCallback as a history action.
 * bindModel must run before any method that reads filterModel; preProcessOverlayFilterModel turns
 * the screen geometry into scaled output values.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.callback.CropCallback;
import app.callback.OverlayCallback;

import gesture.ScaleGestureDetector;

import app.history.FilterHistoryData;
import app.history.HistoryActionType;

import app.util.MediaHelper;
import app.util.AppUtils;
import app.util.PreferencesStore;
import app.util.VectorMath;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.EditMediaActivity;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;

import java.util.Date;
import java.util.UUID;

import app.gallery.StickerOverlayFragment;

import dialog.MediaOverlayFragment;
import app.dialog.OverlayEditorFragment;
import app.dialog.OverlayTrimDialog;
import app.dialog.VideoOverlayEditorFragment;

public abstract class BaseStickerView extends FrameLayout implements View.OnTouchListener, CropCallback {

    /**
     * True while a touch that began on the content view is in progress; with resizing it picks the
     * ACTION_MOVE branch, and it is cleared at the end of ACTION_UP or ACTION_CANCEL unless a
     * double-tap branch returns first.
     */
    protected boolean dragging;
    /**
     * True while a touch began on the resize button; resizing only acts while targetRotation is 0.
     */
    protected boolean resizing;
    /**
     * When false, ACTION_UP pulls an unrotated sticker that ends past the container edges back
     * inside.
     */
    protected boolean allowOffscreen = true;
    /**
     * When true, resizing derives one side from the other through widthToHeight or heightToWidth;
     * bindModel sets it from the model's freeResize flag.
     */
    protected boolean keepAspectRatio = true;
    /**
     * Sticker rectangle in this view's coordinates, before rotation; onDraw strokes it as the
     * border and rotates its corners to place buttons, and preProcessOverlayFilterModel reads it
     * for rotated output. While it is empty nothing is drawn.
     */
    protected RectF bounds;
    /**
     * Shared by onDraw and preProcessOverlayFilterModel; each use resets it before setting the
     * rotation.
     */
    Matrix rotationMatrix = new Matrix();
    /**
     * Set by longPressRunnable once the long-press timeout passes after an ACTION_DOWN; ACTION_UP
     * clears it and skips onTouchHold for that release.
     */
    private boolean longPressed;
    /**
     * Time of the first tap of an open tap sequence, 0 when none is open; with tapCount, the
     * number of downs in that sequence, it drives double-tap detection on ACTION_UP.
     */
    long firstTapTime;
    int tapCount = 0;
    protected ImageButton deleteButton;
    protected ImageButton editButton;
    protected ImageButton resizeButton;
    protected ImageButton volumeButton;
    protected ImageButton flipHorizontalButton;
    protected ImageButton flipVerticalButton;
    /**
     * Model that geometry, flip, alpha and movement changes are written into; set by bindModel.
     */
    public OverlayFilterModel filterModel;
    /**
     * When true, rotation gestures are ignored and onDraw skips button repositioning.
     */
    protected boolean locked = false;
    public boolean enabled = true;
    /**
     * Whether the sticker is selected; it decides button creation in refreshButtons, the
     * ACTION_DOWN path and whether moves update bounds.
     */
    protected boolean active = false;
    private Paint borderPaint, hiddenBorderPaint;
    protected Context context;
    /**
     * Corner code last passed to anchorToEdge; preProcessOverlayFilterModel uses it to snap the
     * output position exactly onto that corner.
     */
    private int edgeDirection;
    /**
     * Difference between the sticker (or resize button) position and the finger's raw screen
     * position at ACTION_DOWN; adding it to later raw positions keeps the grabbed point under the
     * finger. For example, view x 100 and finger x 130 give -30, so a finger at 180 puts the view
     * at 150.
     */
    private float dragOffsetX, dragOffsetY;
    /**
     * snappedX and snappedY turn true once a drag has snapped the sticker's center onto the
     * container's center on that axis; while true, motion along that axis is held until the finger
     * pulls far enough away.
     */
    private boolean hidden, snappedX = false, snappedY = false;
    /**
     * Distance in pixels from the container center within which a dragged sticker snaps, and which
     * it must reach to unsnap.
     */
    private final int snapThreshold = 15;
    /**
     * Smallest sizes a resize may go below; set from the volume button size in refreshButtons, so
     * they stay 0 here when no volume button has been laid out.
     */
    protected int minWidth, minHeight;
    private ScaleGestureDetector scaleDetector;
    /**
     * Rotation in degrees that onDraw last applied to the sticker view and buttons.
     */
    float rotation = 0;
    /**
     * Rotation in degrees asked for by gestures or setTargetRotation; onDraw applies it when it
     * differs from rotation, and any non-zero value turns off resizing and the unrotated button
     * layout.
     */
    float targetRotation = 0;
    /**
     * Multipliers on the volume button size that give minWidth and minHeight.
     */
    protected float minWidthFactor = 1.2f, minHeightFactor = 1.2f;
    /**
     * Ratio read by widthToHeight and heightToWidth; whether it multiplies or divides depends on
     * the content's orientation.
     */
    protected float aspectRatio;
    protected StickerOverlayFragment fragment;
    /**
     * Posted on an active ACTION_DOWN after the system long-press timeout and removed on any move,
     * up or cancel, so it only fires for a held, still finger.
     */
    private final Runnable longPressRunnable = this::markLongPress;
    protected View contentView;
    /**
     * Time of the last rotation step, written only by ScaleListener and 0 before the first one;
     * ACTION_MOVE skips MOVE history events within 500 ms after it.
     */
    private long lastMoveTime = 0L;

    protected OverlayCallback stickerListener;

    /**
     * Only the rotation detector is set up here, so it depends just on device features; the model
     * arrives later through bindModel.
     */
    public BaseStickerView(Context context) {
        super(context);
        bounds = new RectF();
        this.context = context;
        initGestureDetector(context);
    }

    /**
     * Applies a pending rotation to the sticker view and moves each existing button to its rotated
     * corner, then strokes the rotated border. The button work runs only when active, unlocked and
     * rotation differs from targetRotation, so a steady state draws just the border; other methods
     * set rotation to 0 to force this pass again.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!bounds.isEmpty()) {
            if (active && !locked) {
                if (rotation != targetRotation) {

                    if (resizeButton != null) {
                        // Swaps the resize icon when rotation goes from 0 to non-zero and back,
                        // matching refreshButtons, which picks the landscape icon at zero
                        // rotation.
                        if (rotation == 0) {
                            resizeButton.setBackgroundResource(R.drawable.ic_sticker_resize_selected);
                        } else if (targetRotation == 0) {
                            resizeButton.setBackgroundResource(R.drawable.ic_sticker_resize_selected_landscape);
                        }
                    }
                    // Recorded before the buttons are placed, so later draws skip this block until
                    // targetRotation changes again.
                    rotation = targetRotation;
                    getStickerView().setRotation(rotation);

                    rotationMatrix.reset();
                    // Corners run p0 top-left, p1 top-right, p2 bottom-right, p3 bottom-left, each
                    // turned about the center of bounds.
                    float[] corners = new float[]{
                            bounds.left, bounds.top,
                            bounds.right, bounds.top,
                            bounds.right, bounds.bottom,
                            bounds.left, bounds.bottom
                    };
                    rotationMatrix.setRotate(rotation, bounds.centerX(), bounds.centerY());
                    rotationMatrix.mapPoints(corners);

                    PointF p0 = new PointF(corners[0], corners[1]);
                    PointF p1 = new PointF(corners[2], corners[3]);
                    PointF p2 = new PointF(corners[4], corners[5]);
                    PointF p3 = new PointF(corners[6], corners[7]);

                    // Rotation keeps lengths, so these are the width and height of bounds.
                    float deltaP0P1 = VectorMath.distance(p0, p1);
                    float deltaP0P3 = VectorMath.distance(p0, p3);

                    // Each factor is the fraction of an edge that one button covers. For example,
                    // a 200 px edge and a 40 px button give 0.2, so pA lies 20% of the way from p1
                    // toward p0.
                    // a sticker without a resize button (85) measures by its edit button
                    ImageButton cornerButton = resizeButton != null ? resizeButton : editButton;
                    float widthFactor = cornerButton.getWidth() / deltaP0P1;
                    float heightFactor = cornerButton.getHeight() / deltaP0P3;

                    // Pairs of points one button size in from each corner along its two edges:
                    // pA/pB at p1, pC/pD at p0, pE/pF at p3 and pG/pH at p2.
                    PointF pA = VectorMath.interpolate(p1, p0, widthFactor);
                    PointF pB = VectorMath.interpolate(p1, p2, heightFactor);
                    PointF pC = VectorMath.interpolate(p0, p1, widthFactor);
                    PointF pD = VectorMath.interpolate(p0, p3, heightFactor);
                    PointF pE = VectorMath.interpolate(p3, p2, widthFactor);
                    PointF pF = VectorMath.interpolate(p3, p0, heightFactor);
                    PointF pG = VectorMath.interpolate(p2, p3, widthFactor);
                    PointF pH = VectorMath.interpolate(p2, p1, heightFactor);
                    PointF pI = VectorMath.interpolate(p2, p3, 0.5f); // bottom center
                    PointF pJ = VectorMath.interpolate(p0, p3, 0.5f); // left center

                    // update resize button coordinates to follow rotation
                    if (resizeButton != null) {
                        resizeButton.setRotation(rotation);
                        // Centers the button on the midpoint of pA and pB. Unrotated, a 200x100
                        // rect at (0,0) with a 40x40 button gives pA (160,0) and pB (200,40),
                        // midpoint (180,20), so the button lands at (160,0), the same place
                        // layoutButtons uses.
                        resizeButton.animate()
                                .x((float) (((pA.x + pB.x) / 2) - (resizeButton.getWidth() / 2.0)))
                                .y((float) (((pA.y + pB.y) / 2) - (resizeButton.getHeight() / 2.0)))
                                .setDuration(0)
                                .start();
                    }

                    // update delete button coordinates to follow rotation
                    if (deleteButton != null) {
                        deleteButton.setRotation(rotation);
                        // The delete button goes to the rotated top-left corner, between pC and
                        // pD.
                        deleteButton.animate()
                                .x((float) (((pC.x + pD.x) / 2) - (deleteButton.getWidth() / 2.0)))
                                .y((float) (((pC.y + pD.y) / 2) - (deleteButton.getHeight() / 2.0)))
                                .setDuration(0)
                                .start();
                    }
                    // update volume button coordinates to follow rotation
                    if (volumeButton != null) {
                        volumeButton.setRotation(rotation);
                        // The volume button goes to the rotated bottom-left corner, between pE and
                        // pF.
                        volumeButton.animate()
                                .x((float) (((pE.x + pF.x) / 2) - (volumeButton.getWidth() / 2.0)))
                                .y((float) (((pE.y + pF.y) / 2) - (volumeButton.getHeight() / 2.0)))
                                .setDuration(0)
                                .start();
                    }
                    // update edit button coordinates to follow rotation
                    if (editButton != null) {
                        editButton.setRotation(rotation);
                        // The edit button goes to the rotated bottom-right corner, between pG and
                        // pH.
                        editButton.animate()
                                .x((float) (((pG.x + pH.x) / 2) - (editButton.getWidth() / 2.0)))
                                .y((float) (((pG.y + pH.y) / 2) - (editButton.getHeight() / 2.0)))
                                .setDuration(0)
                                .start();
                    }
                    // update flip button coordinates to follow rotation
                    if (flipHorizontalButton != null) {
                        flipHorizontalButton.setRotation(rotation);
                        // Centered on the bottom edge's midpoint and raised by its full height, so
                        // unrotated its bottom meets the sticker's bottom edge.
                        flipHorizontalButton.animate()
                                .x((float) (pI.x - (flipHorizontalButton.getWidth() / 2.0)))
                                .y((float) (pI.y - flipHorizontalButton.getHeight()))
                                .setDuration(0)
                                .start();
                    }
                    // update flip button coordinates to follow rotation
                    if (flipVerticalButton != null) {
                        flipVerticalButton.setRotation(rotation);
                        // Its left side sits on the left edge's midpoint and it is vertically
                        // centered there.
                        flipVerticalButton.animate()
                                .x(pJ.x)
                                .y((float) (pJ.y - (flipVerticalButton.getHeight() / 2.0)))
                                .setDuration(0)
                                .start();
                    }
                }
            }

            // Each paint is built once on first use; the two border colors tell hidden stickers
            // from visible ones.
            if (!isHidden()) {
                if (borderPaint == null) {
                    borderPaint = new Paint();
                    borderPaint.setColor(getResources().getColor(R.color.overlayBorderDashedBlack));
                    borderPaint.setAntiAlias(true);
                    borderPaint.setDither(true);
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setStrokeWidth(8);
                }
                drawRotatedRect(canvas, borderPaint, bounds);
            } else {
                if (hiddenBorderPaint == null) {
                    hiddenBorderPaint = new Paint();
                    hiddenBorderPaint.setColor(getResources().getColor(R.color.overlayBorderDashedWhiteHidden));
                    hiddenBorderPaint.setAntiAlias(true);
                    hiddenBorderPaint.setDither(true);
                    hiddenBorderPaint.setStyle(Paint.Style.STROKE);
                    hiddenBorderPaint.setStrokeWidth(8);
                }
                drawRotatedRect(canvas, hiddenBorderPaint, bounds);
            }
        }
    }

    /**
     * The child view that is moved, sized and rotated; every geometry helper here reads or writes
     * it.
     */
    public abstract View getStickerView();

    /**
     * Stores alpha (0 to 255) in the model and applies it to contentView as 0 to 1, so 51 becomes
     * 0.2. Zero or negative values change nothing, so full transparency comes only from setHidden.
     */
    public void setViewAlpha(int alpha) {
        if (alpha > 0) {
            filterModel.alpha = alpha;
            contentView.setAlpha((float) (alpha * 1.0 / 255.0));
            invalidate();
        }
    }

    /**
     * Only changes layout params; the size takes effect after requestLayout and the next layout
     * pass.
     */
    protected void setStickerViewWidth(int width) {
        getStickerView().getLayoutParams().width = width;
    }

    /**
     * Returns the laid-out width, which can trail layout params changed earlier in the same frame.
     */
    public int getStickerViewWidth() {
        return getStickerView().getWidth();
    }

    protected void setStickerViewHeight(int height) {
        getStickerView().getLayoutParams().height = height;
    }

    public int getStickerViewHeight() {
        return getStickerView().getHeight();
    }

    /**
     * Turns the canvas about the rect's center for this one draw; save and restore keep the
     * rotation off later drawing.
     */
    private void drawRotatedRect(Canvas canvas, Paint paint, RectF r) {
        canvas.save();
        if (rotation != 0) {
            canvas.rotate(rotation, r.centerX(), r.centerY());
        }
        canvas.drawRect(r, paint);
        canvas.restore();
    }

    /**
     * Moves the sticker to p with size s, updating the movement model and bounds and, when active,
     * the unrotated button spots: delete top-left, resize top-right, volume bottom-left, edit
     * bottom-right, horizontal flip bottom-center and vertical flip left-middle. For p (100,50), s
     * (200,120) and 40x40 buttons, resize goes to (260,50) and the horizontal flip to (180,130). A
     * null p does nothing; otherwise s must not be null.
     */
    public void layoutButtons(final SerializablePoint p, final SerializablePoint s) {
        if (p == null) {
            return;
        }
        int x = p.x;
        int y = p.y;
        // Passing false lets setStickerX and setStickerY store the position in the movement model
        // too.
        setStickerX(x, false);
        setStickerY(y, false);
        setBounds(x, y, s.x, s.y);
        if (active) {
            if (deleteButton != null) {
                deleteButton.animate()
                        .x(x)
                        .y(y)
                        .setDuration(0)
                        .start();
            }
            if (volumeButton != null) {
                volumeButton.animate()
                        .x(x)
                        .y(s.y + y - volumeButton.getHeight())
                        .setDuration(0)
                        .start();
            }
            if (resizeButton != null) {
                resizeButton.animate()
                        .x(s.x + x - resizeButton.getWidth())
                        .y(y)
                        .setDuration(0)
                        .start();
            }
            if (editButton != null) {
                editButton.animate()
                        .x(s.x + x - editButton.getWidth())
                        .y(s.y + y - editButton.getHeight())
                        .setDuration(0)
                        .start();
            }
            if (flipHorizontalButton != null) {
                float buttonX = (float) (x + (s.x - flipHorizontalButton.getWidth()) / 2.0);
                float buttonY = s.y + y - flipHorizontalButton.getHeight();
                flipHorizontalButton.animate()
                        .x(buttonX)
                        .y(buttonY)
                        .setDuration(0)
                        .start();
            }
            if (flipVerticalButton != null) {
                float buttonY = (float) (y + (s.y - flipVerticalButton.getHeight()) / 2.0);
                flipVerticalButton.animate()
                        .x(x)
                        .y(buttonY)
                        .setDuration(0)
                        .start();
            }
        }
        invalidate();
    }

    /**
     * The rectangle's top-left is (x, y), with the given width and height.
     */
    protected void setBounds(int x, int y, int width, int height) {
        bounds.left = x;
        bounds.right = x + width;
        bounds.bottom = y + height;
        bounds.top = y;
    }

    /**
     * Called after the nudge animation on ACTION_UP, so bounds match the settled position and
     * laid-out size.
     */
    private void refreshBounds(int x, int y) {
        setBounds(x, y, getStickerViewWidth(), getStickerViewHeight());
        invalidate();
    }

    /**
     * Assigns a fresh random id; later history events and listener calls carry it.
     */
    public void regenerateModelId() {
        filterModel.id = UUID.randomUUID().toString();
    }

    /**
     * Moves the sticker view vertically and, unless skipCoordinateAdjust is true, writes the new y
     * into the movement model's position along with the parent's size. When the movement has no
     * position yet, a new one takes x from the view's current x. Animated playback and
     * restoreModelState pass true so the stored start position stays as it was. The parent must be
     * a FrameLayout or the cast throws.
     */
    protected void setStickerY(float pos, boolean skipCoordinateAdjust) {
        this.getStickerView().setY(pos);
        if (this.filterModel.movement != null && !skipCoordinateAdjust) {
            SerializablePoint p = this.filterModel.movement.getPosition();
            if (p == null) {
                p = new SerializablePoint();
                p.x = (int) this.getStickerView().getX();
            }
            p.y = (int) pos;
            int w = ((FrameLayout) this.getParent()).getWidth();
            int h = ((FrameLayout) this.getParent()).getHeight();
            this.filterModel.movement.setPosition(p, w, h);
        }
    }

    /**
     * Horizontal twin of setStickerY; a missing position takes y from the view.
     */
    protected void setStickerX(float pos, boolean skipCoordinateAdjust) {
        this.getStickerView().setX(pos);
        if (this.filterModel.movement != null && !skipCoordinateAdjust) {
            SerializablePoint p = this.filterModel.movement.getPosition();
            if (p == null) {
                p = new SerializablePoint();
                p.y = (int) this.getStickerView().getY();
            }
            p.x = (int) pos;
            int w = ((FrameLayout) this.getParent()).getWidth();
            int h = ((FrameLayout) this.getParent()).getHeight();
            this.filterModel.movement.setPosition(p, w, h);
        }
    }

    /**
     * Opens the video overlay editor on the content; needs an AppCompatActivity context and
     * VisualMediaModel content, or the casts throw.
     */
    @Override
    public void onCropRequested() {
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        VideoOverlayEditorFragment fragment = VideoOverlayEditorFragment.newInstance(((VisualMediaModel) filterModel.content), this);
        fragment.show(fm, VideoOverlayEditorFragment.class.getName());
    }

    /**
     * The crop result is not used at this level.
     */
    @Override
    public void onCropSelected(final SerializableRect props, final SerializablePoint cropResolution) {

    }

    /**
     * Shared listener for the content view and the resize button. The return value says whether a
     * drag or resize was in progress.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Every event reaches the rotation detector first, including events the code below
        // rejects.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }

        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // Only an active sticker starts drags or resizes; the first touch on an inactive one
            // just selects it and returns false.
            if (active) {
                boolean consumed = true;
                // resize drag detected
                resizing = v.getId() == R.id.sticker_resize;
                // move drag detected
                dragging = v == contentView;
                // Resize offsets are taken only at zero rotation, and grabbing the resize button
                // closes any open tap sequence.
                if (resizing && targetRotation == 0) {
                    dragOffsetX = resizeButton.getX() - event.getRawX();
                    dragOffsetY = resizeButton.getY() - event.getRawY();
                    tapCount = 0;
                    firstTapTime = 0L;
                } else if (dragging) {
                    dragOffsetX = getStickerView().getX() - event.getRawX();
                    dragOffsetY = getStickerView().getY() - event.getRawY();
                    // count taps on the content view for double tap detection
                    if (firstTapTime == 0L) {
                        // The first down of a sequence stamps the time; each down on the content
                        // view adds one to tapCount for ACTION_UP to check.
                        firstTapTime = System.currentTimeMillis();
                    }
                    tapCount++;
                } else {
                    // A touch on any other view starts nothing and is not consumed, but the
                    // long-press check is still posted.
                    consumed = false;
                }
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return consumed;
            }
            select();
            tapCount = 0;
            firstTapTime = 0L;
            return false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Taken before the branches; the minimum-size checks below return false directly
            // instead.
            boolean actionTaken = resizing || dragging;
            int newWidth = getStickerViewWidth();
            int newHeight = getStickerViewHeight();
            int startX = (int) getStickerView().getX();
            int startY = (int) getStickerView().getY();
            // Any movement cancels the pending long press.
            removeCallbacks(longPressRunnable);
            onTouchHold();
            // The finger position plus the ACTION_DOWN offset gives where the resize button should
            // go; dx and dy are its change from where the button is now.
            if (resizing && targetRotation == 0) {
                int newX = (int) (event.getRawX() + dragOffsetX);
                int newY = (int) (event.getRawY() + dragOffsetY);
                int dx = (int) (newX - resizeButton.getX());
                int dy = (int) (newY - resizeButton.getY());

                if (keepAspectRatio) {
                    if (dx != 0) {
                        // Width runs from the sticker's left edge to the button's right edge:
                        // sticker at x 100, button moved to x 260 and 40 wide gives width 200, and
                        // the height follows from widthToHeight.
                        newWidth = (int) (newX - getStickerView().getX() + resizeButton.getWidth());
                        // A size at or below the minimum drops the whole event with nothing
                        // changed, so the sticker stops at its smallest allowed size.
                        if (newWidth <= minWidth) return false;
                        newHeight = widthToHeight(newWidth);
                        if (newHeight <= minHeight) return false;
                        setStickerViewWidth(newWidth);
                        setStickerViewHeight(newHeight);
                        // The top follows the button's new y.
                        setStickerY(newY, false);
                        startY = newY;
                    } else if (dy != 0) {
                        // Dragging the button up gives a negative dy and a taller sticker; the old
                        // height comes from layout params, not the laid-out height.
                        newHeight = getStickerView().getLayoutParams().height - dy;
                        if (newHeight <= minHeight) return false;

                        // Width follows height only for visual content at rotation 0 or 180;
                        // otherwise the laid-out width is kept.
                        if (filterModel.content instanceof VisualMediaModel &&
                                (
                                        ((VisualMediaModel) filterModel.content).rotation == 0 ||
                                                ((VisualMediaModel) filterModel.content).rotation == 180
                                )) {
                            newWidth = heightToWidth(newHeight);
                        }
                        if (newWidth <= minWidth) return false;
                        // Shifting by the size change keeps the right and bottom edges fixed. From
                        // 200x100 at (100,50), growing to 220x110 gives shifts of -20 and -10, so
                        // the sticker moves to (80,40) while its right edge stays at 300 and its
                        // bottom at 150.
                        int xShift = getStickerView().getLayoutParams().width - newWidth;
                        int yShift = getStickerView().getLayoutParams().height - newHeight;
                        startX = (int) getStickerView().getX();
                        startY = (int) getStickerView().getY();
                        setStickerViewWidth(newWidth);
                        setStickerViewHeight(newHeight);
                        startX += xShift;
                        startY += yShift;
                        setStickerX(startX, false);
                        setStickerY(startY, false);
                    }
                } else {
                    // Free resize treats the axes apart: width grows from a fixed left edge, and
                    // height changes by -dy while the top follows the button.
                    if (dx != 0) {
                        newWidth = (int) (newX - getStickerView().getX() + resizeButton.getWidth());
                        if (newWidth <= minWidth) return false;
                        setStickerViewWidth(newWidth);
                    }
                    if (dy != 0) {
                        newHeight = getStickerViewHeight() - dy;
                        if (newHeight <= minHeight) return false;
                        setStickerViewHeight(newHeight);
                        setStickerY(newY, false);
                        startY = newY;
                    }
                }
                // Puts the buttons around the new size; the resize button goes straight to the
                // finger target and the edit button shares its x.
                if (targetRotation == 0) {
                    resizeButton.animate()
                            .x(newX)
                            .y(newY)
                            .setDuration(0)
                            .start();
                    // Applies the layout param changes made above.
                    getStickerView().requestLayout();
                    if (deleteButton != null) {
                        deleteButton.animate()
                                .x(getStickerView().getX())
                                .y(getStickerView().getY())
                                .setDuration(0)
                                .start();
                    }

                    if (volumeButton != null) {
                        volumeButton.animate()
                                .x(getStickerView().getX())
                                .y(getStickerView().getY() + getStickerViewHeight() - volumeButton.getHeight())
                                .setDuration(0)
                                .start();
                    }
                    if (editButton != null) {
                        editButton.animate()
                                .x(newX)
                                .y(getStickerView().getY() + getStickerViewHeight() - editButton.getHeight())
                                .setDuration(0)
                                .start();
                    }
                    if (flipHorizontalButton != null) {
                        float x = (float) (getStickerView().getX() + (getStickerViewWidth() - flipHorizontalButton.getWidth()) / 2.0);
                        float y = getStickerView().getY() + getStickerViewHeight() - flipHorizontalButton.getHeight();
                        flipHorizontalButton.animate()
                                .x(x)
                                .y(y)
                                .setDuration(0)
                                .start();
                    }
                    if (flipVerticalButton != null) {
                        float x = getStickerView().getX();
                        float y = (float) (getStickerView().getY() + (getStickerViewHeight() - flipHorizontalButton.getHeight()) / 2.0);
                        flipVerticalButton.animate()
                                .x(x)
                                .y(y)
                                .setDuration(0)
                                .start();
                    }
                } else {
                    // Resetting rotation makes the next onDraw see it differ from targetRotation
                    // and place the rotated buttons again.
                    rotation = 0;
                }
                // A RESIZE history event is sent on every resize move, carrying the new width and
                // height.
                if (stickerListener != null) {
                    stickerListener.onStickerAttributeChanged(HistoryActionType.RESIZE, getModelId(), new SerializablePoint(newWidth, newHeight), this);
                }
            } else if (this.dragging) {
                int newX = startX;
                int newY = startY;
                // The direction flags compare the current position with the finger target; the 0.1
                // px dead band keeps rounding noise from counting as motion.
                boolean toLeft = (newX - (event.getRawX() + dragOffsetX)) > 0.1f;
                boolean toRight = (newX - (event.getRawX() + dragOffsetX)) < -0.1f;
                boolean toTop = (newY - (event.getRawY() + dragOffsetY)) > 0.1f;
                boolean toBottom = (newY - (event.getRawY() + dragOffsetY)) < -0.1f;
                // diffX and diffY are the offsets from the would-be sticker center to this view's
                // center; positive means the sticker center is left of or above the middle. With
                // width 1000, sticker width 200 and target x 408, the center is at 508 and diffX
                // is -8.
                float diffX = (float) (getWidth() * 1.0 / 2) - (event.getRawX() + dragOffsetX + (getStickerViewWidth() * 1.0f / 2));
                float diffY = (float) (getHeight() * 1.0 / 2) - (event.getRawY() + dragOffsetY + (getStickerViewHeight() * 1.0f / 2));

                // The model's lock flags keep an axis fixed for the whole drag.
                boolean doHorizontalMove = !filterModel.lockHorizontal;
                boolean doVerticalMove = !filterModel.lockVertical;


                // While snapped on an axis, motion along it is held until the center would be at
                // least snapThreshold away; then the snap is released and the move goes through.
                if ((toTop || toBottom)) {
                    if (snappedY) {
                        if (Math.abs(diffY) >= snapThreshold) {
                            snappedY = false;
                        } else {
                            doVerticalMove = false;
                        }
                    }
                }
                if ((toLeft || toRight)) {
                    if (snappedX) {
                        if (Math.abs(diffX) >= snapThreshold) {
                            snappedX = false;
                        } else {
                            doHorizontalMove = false;
                        }
                    }
                }


                // An axis that does not move keeps the view's current position in newX or newY, so
                // the buttons below stay aligned.
                if (doHorizontalMove) {
                    newX = (int) (event.getRawX() + dragOffsetX);
                    setStickerX(newX, false);
                }

                if (doVerticalMove) {
                    newY = (int) (event.getRawY() + dragOffsetY);
                    setStickerY(newY, false);
                }

                // Unrotated stickers carry their buttons along here; rotated ones leave the
                // buttons to onDraw.
                if (targetRotation == 0) {

                    if (deleteButton != null) {
                        deleteButton.animate()
                                .x(newX)
                                .y(newY)
                                .setDuration(0)
                                .start();
                    }

                    if (volumeButton != null) {
                        volumeButton.animate()
                                .x(newX)
                                .y(newY + getStickerViewHeight() - volumeButton.getHeight())
                                .setDuration(0)
                                .start();
                    }
                    if (resizeButton != null) {
                        resizeButton.animate()
                                .x(newX + getStickerViewWidth() - resizeButton.getWidth())
                                .y(newY)
                                .setDuration(0)
                                .start();
                    }
                    if (editButton != null) {
                        editButton.animate()
                                .x(newX + getStickerViewWidth() - editButton.getWidth())
                                .y(newY + getStickerViewHeight() - editButton.getHeight())
                                .setDuration(0)
                                .start();
                    }
                    if (flipHorizontalButton != null) {
                        int widthDiff = getStickerViewWidth() - flipHorizontalButton.getWidth();
                        float y = getStickerViewHeight() + newY - flipHorizontalButton.getHeight();
                        flipHorizontalButton.animate()
                                .x((float) (newX + widthDiff / 2.0))
                                .y(y)
                                .setDuration(0)
                                .start();
                    }
                    if (flipVerticalButton != null) {
                        flipVerticalButton.animate()
                                .x(newX)
                                .y((float) (newY + (getStickerViewHeight() - flipHorizontalButton.getHeight()) / 2.0))
                                .setDuration(0)
                                .start();
                    }
                } else {
                    rotation = 0;
                }

                if (stickerListener != null) {
                    // lastMoveTime changes only on rotation, so MOVE events are dropped only
                    // within 500 ms after a rotation step; otherwise each move event is reported.
                    if (lastMoveTime == 0L || new Date().getTime() - lastMoveTime > 500L) {
                        stickerListener.onStickerAttributeChanged(HistoryActionType.MOVE, getModelId(), new SerializablePoint(newX, newY), this);
                    }


                    // Center snapping applies to every media type except 85.
                    if (filterModel.mediaType != 85) {

                        // Snaps only when moving toward the center from within snapThreshold; a
                        // negative diffX means the center is right of the middle, so it needs
                        // leftward motion. In the example above, x 408 moving left becomes 400,
                        // putting the center at 500.
                        if (Math.abs(diffX) < snapThreshold) {
                            SerializablePoint dragInformation = new SerializablePoint(newX, newY);
                            if (diffX < 0 && toLeft) {
                                newX = (int) (newX + diffX);
                                dragInformation.x = (int) (dragInformation.x + diffX);
                                snappedX = true;
                            } else if (diffX > 0 && toRight) {
                                newX = (int) (newX + diffX);
                                dragInformation.x = (int) (dragInformation.x + diffX);
                                snappedX = true;
                            }
                            if (snappedX) {
                                // setNewPosition runs layoutButtons, which moves the view, the
                                // model position and the buttons to the snapped spot.
                                setNewPosition(dragInformation);
                            }
                        }


                        if (Math.abs(diffY) < snapThreshold) {
                            SerializablePoint dragInformation = new SerializablePoint(newX, newY);
                            if (diffY < 0 && toTop) {
                                newY = (int) (newY + diffY);
                                dragInformation.y = (int) (dragInformation.y + diffY);
                                snappedY = true;
                            } else if (diffY > 0 && toBottom) {
                                newY = (int) (newY + diffY);
                                dragInformation.y = (int) (dragInformation.y + diffY);
                                snappedY = true;
                            }
                            if (snappedY) {
                                setNewPosition(dragInformation);
                            }
                        }
                        // The listener gets the snap state after every drag step for these media
                        // types.
                        stickerListener.setSecondaryControls(snappedY, snappedX);
                    }

                }
                // Carries the snapped position into the bounds update below.
                startX = newX;
                startY = newY;
            }
            // Bounds follow the new geometry only while active; an inactive sticker keeps its old
            // border rect.
            if (active) {
                setBounds(startX, startY, newWidth, newHeight);
                invalidate();
            }
            return actionTaken;
        }

        // Release ends the gesture: clamps the sticker on screen, handles double taps on the
        // content and a rotation reset on the resize button.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean wasMoving = resizing || dragging;
            removeCallbacks(longPressRunnable);
            // onTouchHold runs on release only when no long press fired.
            if (longPressed) {
                longPressed = false;
            } else {
                onTouchHold();
            }
            if (wasMoving) {
                // Only unrotated stickers are clamped. -1 marks an axis that needs no change and
                // is later replaced by the current value. With width 1000 and a 200 wide sticker
                // at x 850, xNudge becomes 800.
                if (!allowOffscreen && targetRotation == 0) {
                    int xNudge = -1;
                    int yNudge = -1;
                    if (getStickerView().getX() < 0) {
                        xNudge = 0;
                    } else {
                        if ((getStickerView().getX() + getStickerViewWidth()) > getWidth()) {
                            xNudge = getWidth() - getStickerViewWidth();
                        }
                    }
                    if (getStickerView().getY() < 0) {
                        yNudge = 0;
                    } else {
                        if ((getStickerView().getY() + getStickerViewHeight()) > getHeight()) {
                            yNudge = getHeight() - getStickerViewHeight();
                        }
                    }
                    if (xNudge != -1 || yNudge != -1) {
                        if (yNudge == -1) {
                            yNudge = (int) getStickerView().getY();
                        }
                        if (xNudge == -1) {
                            xNudge = (int) getStickerView().getX();
                        }
                        setStickerX(xNudge, false);
                        setStickerY(yNudge, false);
                        // The corner buttons slide into place over 185 to 195 ms while the flip
                        // buttons jump.
                        if (targetRotation == 0) {

                            if (deleteButton != null) {
                                deleteButton.animate()
                                        .x(xNudge)
                                        .y(yNudge)
                                        .setDuration(195)
                                        .start();
                            }

                            if (resizeButton != null) {
                                resizeButton.animate()
                                        .x(xNudge + getStickerViewWidth() - resizeButton.getWidth())
                                        .y(yNudge)
                                        .setDuration(190)
                                        .start();
                            }
                            if (volumeButton != null) {
                                volumeButton.animate()
                                        .x(xNudge)
                                        .y(yNudge + getStickerViewHeight() - volumeButton.getHeight())
                                        .setDuration(185)
                                        .start();
                            }
                            if (editButton != null) {
                                editButton.animate()
                                        .x(xNudge + getStickerViewWidth() - editButton.getWidth())
                                        .y(yNudge + getStickerViewHeight() - editButton.getHeight())
                                        .setDuration(185)
                                        .start();
                            }

                            if (flipHorizontalButton != null) {
                                float x = (float) ((xNudge) + (getStickerViewWidth() - flipHorizontalButton.getWidth()) / 2.0);
                                float y = getStickerViewHeight() + yNudge - flipHorizontalButton.getHeight();
                                flipHorizontalButton.animate()
                                        .x(x)
                                        .y(y)
                                        .setDuration(0)
                                        .start();
                            }
                            if (flipVerticalButton != null) {
                                flipVerticalButton.animate()
                                        .x(xNudge)
                                        .y((float) (yNudge + (getStickerViewHeight() - flipVerticalButton.getHeight()) / 2.0))
                                        .setDuration(0)
                                        .start();
                            }
                        } else {
                            rotation = 0;
                        }

                        int finalXNudge = xNudge;
                        int finalYNudge = yNudge;
                        // Bounds are refreshed after 180 ms, near the end of the button
                        // animations.
                        postDelayed(
                                () -> refreshBounds(finalXNudge, finalYNudge),
                                180);
                    }
                }
                if (dragging) {
                    // A second tap within 500 ms of the first reports the model to
                    // onOverlayLongPressed and closes the sequence; a slower second tap becomes
                    // the first tap of a new sequence, stamped now. Both paths return before
                    // resizing and dragging are cleared below.
                    if (tapCount == 2) {
                        if (System.currentTimeMillis() - firstTapTime <= 500L) {
                            if (stickerListener != null) {
                                stickerListener.onOverlayLongPressed(this.filterModel);
                            }
                            tapCount = 0;
                            firstTapTime = 0L;
                            return wasMoving;
                        }
                        tapCount--;
                        firstTapTime = System.currentTimeMillis();
                        return wasMoving;
                    }
                } else if (resizing) {
                    // Releasing the resize button on a rotated sticker straightens it:
                    // targetRotation 0 makes onDraw reset the view and buttons. After an unrotated
                    // resize the overlap hint is checked instead.
                    if (targetRotation != 0) {
                        targetRotation = 0;
                        invalidate();
                    } else {
                        showOverlapHint();
                    }
                }
            }
            resizing = false;
            dragging = false;
            return wasMoving;
        }

        return false;
    }

    /**
     * A click on an inactive sticker's button selects it instead of acting, so the first tap never
     * changes anything.
     */
    private void handleVolumeClick(View v) {
        if (active) {
            showVolumeDialog();
        } else {
            select();
        }
    }

    /**
     * Same select-first rule; only an active sticker opens the edit dialog.
     */
    private void handleEditClick(View v) {
        if (active) {
            showEditDialog();
        } else {
            select();
        }
    }

    /**
     * Same select-first rule; only an active sticker is deleted.
     */
    private void handleDeleteClick(View v) {
        if (active) {
            delete();
        } else {
            select();
        }
    }

    /**
     * With keepAspectRatio, isWidth false derives y from x and isWidth true derives x from y;
     * newSize is changed in place. The result is applied, laid out and passed to layoutButtons at
     * the current position. For landscape content with aspectRatio 0.5625 and x 320, isWidth false
     * gives y 180.
     */
    public void applySizeConstrained(SerializablePoint newSize, boolean isWidth) {

        if (keepAspectRatio) {
            if (!isWidth) {
                newSize.y = widthToHeight(newSize.x);
            } else {
                newSize.x = heightToWidth(newSize.y);
            }
        }

        setStickerViewWidth(newSize.x);
        setStickerViewHeight(newSize.y);
        getStickerView().requestLayout();

        layoutButtons(new SerializablePoint((int) getStickerView().getX(), (int) getStickerView().getY()),
                new SerializablePoint(newSize.x, newSize.y));
    }

    /**
     * When active, builds each missing button once and shows existing ones: resize for every media
     * type but 85, delete and volume for every type but 90, edit only for 86, 87 and 85, and the
     * flip pair for all but 85 and 90. When inactive, an unrotated sticker loses its buttons
     * entirely, so the next activation builds them again.
     */
    protected void refreshButtons() {
        if (active) {
            if (filterModel.mediaType != 85) {
                if (this.resizeButton == null) {
                    this.resizeButton = new ImageButton(getContext());
                    resizeButton.setId(R.id.sticker_resize);
                    if (targetRotation == 0) {
                        resizeButton.setBackgroundResource(R.drawable.ic_sticker_resize_selected_landscape);
                    } else {
                        resizeButton.setBackgroundResource(R.drawable.ic_sticker_resize_selected);
                    }
                    // A button's size is unknown until it is measured, so a one-shot global layout
                    // listener places it at the sticker's top-right after the first layout.
                    resizeButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (resizeButton != null) {
                                resizeButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                float xPos = getStickerView().getX();
                                float yPos = getStickerView().getY();
                                float x = xPos + getStickerViewWidth() - resizeButton.getWidth();
                                float y = yPos;
                                resizeButton.setX(x);
                                resizeButton.setY(y);
                            }
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    resizeButton.setLayoutParams(params);
                    // The resize button gets this touch listener rather than a click listener, so
                    // onTouch can tell a resize drag by its id.
                    resizeButton.setOnTouchListener(this);
                    addView(resizeButton);
                } else {
                    resizeButton.setVisibility(VISIBLE);

                }
            }

            if (filterModel.mediaType != 90) {
                if (this.deleteButton == null) {
                    this.deleteButton = new ImageButton(getContext());
                    deleteButton.setId(R.id.sticker_delete);
                    deleteButton.setBackgroundResource(R.drawable.ic_sticker_delete);
                    // Placed at the sticker's top-left once laid out.
                    deleteButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (deleteButton != null) {
                                deleteButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                float x = getStickerView().getX();
                                float y = getStickerView().getY();
                                deleteButton.setX(x);
                                deleteButton.setY(y);
                            }
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    deleteButton.setLayoutParams(params);
                    deleteButton.setOnClickListener(this::handleDeleteClick);
                    addView(deleteButton);
                } else {
                    deleteButton.setVisibility(VISIBLE);
                }
            }

            if (filterModel.mediaType != 90) {
                if (volumeButton == null) {
                    volumeButton = new ImageButton(getContext());
                    volumeButton.setId(R.id.sticker_volume);
                    volumeButton.setBackgroundResource(R.drawable.ic_sticker_volume);
                    volumeButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (volumeButton != null) {
                                volumeButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                float x = getStickerView().getX();
                                float y = getStickerView().getY()
                                        + getStickerViewHeight()
                                        - volumeButton.getHeight();
                                volumeButton.setX(x);
                                volumeButton.setY(y);
                                // The minimum size is 1.2 times the volume button, lowered to the
                                // content size when the content is already smaller: a 40 px button
                                // gives 48, but content 30 px wide makes minWidth 30.
                                minWidth = (int) (volumeButton.getWidth() * minWidthFactor);
                                minHeight = (int) (volumeButton.getHeight() * minHeightFactor);
                                if (contentView != null) {
                                    if (contentView.getWidth() > 0 && contentView.getWidth() < minWidth) {
                                        minWidth = contentView.getWidth();
                                    }
                                    if (contentView.getHeight() > 0 && contentView.getHeight() < minHeight) {
                                        minHeight = contentView.getHeight();
                                    }
                                }

                            }
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    volumeButton.setLayoutParams(params);
                    volumeButton.setOnClickListener(this::handleVolumeClick);
                    addView(volumeButton);
                } else {
                    volumeButton.setVisibility(VISIBLE);
                }
            }

            if (filterModel.mediaType == 86 || filterModel.mediaType == 87 || filterModel.mediaType == 85) {
                // Media types 86, 87 and 85 each get their own icon.
                int imageId = 86 == filterModel.mediaType ? R.drawable.ic_edit_selected : 87 == filterModel.mediaType ? R.drawable.ic_sticker_trim : R.drawable.ic_sticker_nudge;
                if (editButton == null) {
                    editButton = new ImageButton(getContext());
                    editButton.setId(R.id.sticker_edit);
                    editButton.setBackgroundResource(imageId);
                    editButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (editButton != null) {
                                float xPos = getStickerView().getX();
                                float yPos = getStickerView().getY();
                                float x = xPos + getStickerViewWidth() - editButton.getWidth();
                                float y = yPos + getStickerViewHeight() - editButton.getHeight();
                                editButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                editButton.setX(x);
                                editButton.setY(y);
                            }
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    editButton.setLayoutParams(params);
                    editButton.setOnClickListener(this::handleEditClick);
                    addView(editButton);
                } else {
                    editButton.setVisibility(VISIBLE);
                }
            }

            if (filterModel.mediaType != 85 && filterModel.mediaType != 90) {
                if (flipHorizontalButton == null) {
                    flipHorizontalButton = new ImageButton(getContext());
                    flipHorizontalButton.setId(R.id.sticker_flip_horizontal);
                    flipHorizontalButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (flipHorizontalButton != null) {
                                float xPos = getStickerView().getX();
                                float yPos = getStickerView().getY();
                                float x = (float) (xPos + (getStickerViewWidth() - flipHorizontalButton.getWidth()) / 2.0);
                                float y = yPos + getStickerViewHeight() - flipHorizontalButton.getHeight();
                                flipHorizontalButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                flipHorizontalButton.setX(x);
                                flipHorizontalButton.setY(y);
                            }
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    flipHorizontalButton.setLayoutParams(params);
                    flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (active) {
                                // Toggles flipHorizontal; the icon reflects the new value.
                                toggleFlip(true);
                                if (filterModel.flipHorizontal) {
                                    v.setBackgroundResource(R.drawable.ic_sticker_flip_horiz_selected);
                                } else {
                                    v.setBackgroundResource(R.drawable.ic_sticker_flip_horiz_disabled);
                                }
                            } else {
                                select();
                            }
                        }
                    });
                    addView(flipHorizontalButton);
                } else {
                    flipHorizontalButton.setVisibility(VISIBLE);
                }
                // The flip icons are matched to the model flags on every refresh, which is how
                // copyFlipFlags updates them.
                if (filterModel.flipHorizontal) {
                    flipHorizontalButton.setBackgroundResource(R.drawable.ic_sticker_flip_horiz_selected);
                } else {
                    flipHorizontalButton.setBackgroundResource(R.drawable.ic_sticker_flip_horiz_disabled);
                }

                if (flipVerticalButton == null) {
                    flipVerticalButton = new ImageButton(getContext());
                    flipVerticalButton.setId(R.id.sticker_flip_vertical);
                    flipVerticalButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (flipVerticalButton != null) {
                                float xPos = getStickerView().getX();
                                float yPos = getStickerView().getY();
                                float x = xPos;
                                float y = (float) (yPos + (getStickerViewHeight() - flipVerticalButton.getHeight()) / 2.0);
                                flipVerticalButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                flipVerticalButton.setX(x);
                                flipVerticalButton.setY(y);
                                // Runs once the last button is placed, so the overlap check sees
                                // real positions.
                                showOverlapHint();
                            }
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    flipVerticalButton.setLayoutParams(params);
                    flipVerticalButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (active) {
                                toggleFlip(false);
                                if (filterModel.flipVertical) {
                                    v.setBackgroundResource(R.drawable.ic_sticker_flip_vert_selected);
                                } else {
                                    v.setBackgroundResource(R.drawable.ic_sticker_flip_vert_disabled);
                                }
                            } else {
                                select();
                            }
                        }
                    });
                    addView(flipVerticalButton);
                } else {
                    flipVerticalButton.setVisibility(VISIBLE);
                }
                if (filterModel.flipVertical) {
                    flipVerticalButton.setBackgroundResource(R.drawable.ic_sticker_flip_vert_selected);
                } else {
                    flipVerticalButton.setBackgroundResource(R.drawable.ic_sticker_flip_vert_disabled);
                }
            }
        } else {
            // Removed buttons are set to null to be rebuilt later. A rotated sticker only hides
            // its buttons, keeping the rotated spots and angles onDraw gave them, because onDraw
            // does not place them again while rotation equals targetRotation.
            if (targetRotation == 0) {
                if (editButton != null) {
                    removeView(editButton);
                    editButton = null;
                }
                if (volumeButton != null) {
                    removeView(volumeButton);
                    volumeButton = null;
                }
                if (deleteButton != null) {
                    removeView(deleteButton);
                    deleteButton = null;
                }
                if (resizeButton != null) {
                    removeView(resizeButton);
                    resizeButton = null;
                }
                if (flipHorizontalButton != null) {
                    removeView(flipHorizontalButton);
                    flipHorizontalButton = null;
                }
                if (flipVerticalButton != null) {
                    removeView(flipVerticalButton);
                    flipVerticalButton = null;
                }
            } else {
                if (editButton != null) {
                    editButton.setVisibility(INVISIBLE);
                }
                if (volumeButton != null) {
                    volumeButton.setVisibility(INVISIBLE);
                }
                if (deleteButton != null) {
                    deleteButton.setVisibility(INVISIBLE);
                }
                if (resizeButton != null) {
                    resizeButton.setVisibility(INVISIBLE);
                }
                if (flipHorizontalButton != null) {
                    flipHorizontalButton.setVisibility(INVISIBLE);
                }
                if (flipVerticalButton != null) {
                    flipVerticalButton.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * Turns a two-finger rotation into targetRotation by subtracting each delta, stamps
     * lastMoveTime, reports a ROTATE history step with the drawn and target angles, and redraws so
     * onDraw applies the new angle.
     */
    private class ScaleListener extends ScaleGestureDetector.OnScaleListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!locked) {
                BaseStickerView.this.targetRotation = BaseStickerView.this.targetRotation - detector.getRotationDegreesDelta();

                if (stickerListener != null) {
                    lastMoveTime = new Date().getTime();
                    stickerListener.onStickerAttributeChanged(HistoryActionType.ROTATE, getModelId(), new FilterHistoryData(getModelId(), rotation, targetRotation), BaseStickerView.this);
                }
                invalidate();
            }
            return false;
        }
    }

    /**
     * Runs the onBeforeDelete hook, then asks the listener to remove the sticker by model id; with
     * no listener only the hook runs.
     */
    private void delete() {
        onBeforeDelete();
        if (BaseStickerView.this.stickerListener != null) {
            stickerListener.removeSticker(BaseStickerView.this.filterModel.id);
        }
    }

    /**
     * Hook run just before removal; empty here.
     */
    protected void onBeforeDelete() {
    }

    public abstract void initViews();

    public void onContentChanged(final GalleryContentModel galleryContentModel) {

    }

    public String getModelId() {
        return filterModel.id;
    }

    public void setModelId(String modelId) {
        filterModel.id = modelId;
    }

    public void onPlaybackChanged(boolean isPlaying, long position) {

    }

    public abstract void seekTo(long position, boolean toggledFixedView);

    /**
     * Brings the sticker above its siblings, builds its buttons through setActive, and tells the
     * listener the active id and current snap state.
     */
    public void select() {
        BaseStickerView.this.bringToFront();
        setActive(true);
        if (BaseStickerView.this.stickerListener != null) {
            stickerListener.setActiveSticker(BaseStickerView.this.filterModel.id);
            stickerListener.setSecondaryControls(snappedY, snappedX);
        }
    }

    /**
     * For scrolling stickers, puts the view back at the movement model's stored position. A
     * NullPointerException, such as from a missing position, is caught and logged with the overlay
     * model and, when available, the editor's model.
     */
    protected void adjustPositionOnPause() {
        try {
            if (this.filterModel.movement != null
                    &&
                    this.filterModel.movement.scrollMode != null
                    &&
                    !this.filterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.none)
                    &&
                    this.getStickerView() != null
            ) {
                if ((this.getStickerView().getX() != this.filterModel.movement.getPosition().x) ||
                        (this.getStickerView().getY() != this.filterModel.movement.getPosition().y)) {
                    this.getStickerView().setX(this.filterModel.movement.getPosition().x);
                    this.getStickerView().setY(this.filterModel.movement.getPosition().y);
                }
            }
        } catch (NullPointerException e) {
            String overlayModelDetail = this.filterModel.toString();
            Context ctx = this.getContext();
            String baseModelDetail = "";
            if (ctx instanceof EditMediaActivity) {
                EditMediaActivity editor = (EditMediaActivity) ctx;
                // A failure while describing the editor model leaves baseModelDetail empty, so the
                // log line is still written.
                try {
                    baseModelDetail = editor.getEditMediaModel().toString();
                } catch (Exception e2) {
                }
            }
            AppUtils.logError("adjustStickerMovementOnMediaPaused NPE overlayModelString=" + overlayModelDetail + " baseModelString=" + baseModelDetail);
        }
    }

    /**
     * Places a scrolling sticker for a playback position. While playing or past the movement's end
     * it sits at the stored position; otherwise it is set along its path by the fraction curTime /
     * duration, passing true so the stored start stays as it was. A zero duration gives an
     * infinite or NaN fraction in double math rather than an exception.
     */
    protected void updateAnimatedPosition(boolean isPlaying, long position) {
        OverlayMovementModel movement = this.filterModel.movement;
        if (movement != null
                &&
                movement.scrollMode != null
                &&
                !movement.scrollMode.equals(MediaHelper.ScrollModes.none)
        ) {
            if (isPlaying || movement.startTime + movement.getDuration() < position) {
                if ((this.getStickerView().getX() != movement.getPosition().x) ||
                        (this.getStickerView().getY() != movement.getPosition().y)) {
                    this.getStickerView().setX(movement.getPosition().x);
                    this.getStickerView().setY(movement.getPosition().y);
                }
            } else {
                long movementDuration = movement.getDuration();
                long curTime = position - movement.startTime;
                if (movement.scrollMode.equals(MediaHelper.ScrollModes.leftToRight)) {
                    float startOffset = 0;
                    if (movement.scrollArea != null) {
                        startOffset = movement.scrollArea.x;
                    }
                    // leftToRight starts scrollArea.x left of 0: duration 2000, curTime 500,
                    // distance 800 and scrollArea.x 200 give 0.25 × 1000 − 200 = 50.
                    setStickerX((float) ((curTime * 1.0 / movementDuration) * (movement.distance + startOffset)) - startOffset, true);
                } else if (movement.scrollMode.equals(MediaHelper.ScrollModes.rightToLeft)) {
                    float newPos = (float) ((curTime * 1.0 / movementDuration) * (movement.distance));
                    // rightToLeft counts in from the parent's right edge: parent width 1080 and
                    // 0.25 × 800 give x 880.
                    setStickerX(((FrameLayout) this.getParent()).getWidth() - newPos, true);
                } else if (movement.scrollMode.equals(MediaHelper.ScrollModes.topToBottom)) {
                    float startOffset = 0;
                    if (movement.scrollArea != null) {
                        startOffset = movement.scrollArea.y;
                    }
                    // Same as leftToRight, on y with scrollArea.y.
                    setStickerY((float) ((curTime * 1.0 / movementDuration) * (movement.distance + startOffset)) - startOffset, true);
                } else if (movement.scrollMode.equals(MediaHelper.ScrollModes.bottomToTop)) {
                    float newPos = (float) ((curTime * 1.0 / movementDuration) * (movement.distance));
                    setStickerY(((FrameLayout) this.getParent()).getHeight() - newPos, true);
                }
            }
        }
    }

    /**
     * Multiplies by aspectRatio for landscape visual content at rotation 0 and divides for all
     * other content. With aspectRatio 0.5625, a landscape width of 320 gives height 180, and
     * heightToWidth turns 180 back into 180 / 0.5625 = 320.
     */
    protected int widthToHeight(int proposedWidth) {
        if (filterModel.content instanceof VisualMediaModel &&
                ((VisualMediaModel) filterModel.content).width > ((VisualMediaModel) filterModel.content).height && ((VisualMediaModel) filterModel.content).rotation == 0) {
            return (int) (proposedWidth * aspectRatio);
        } else {
            return (int) (proposedWidth / aspectRatio);
        }
    }

    /**
     * Multiplies only for portrait visual content at rotation 0 and divides for everything else,
     * landscape included.
     */
    protected int heightToWidth(int proposedHeight) {
        if (((filterModel.content instanceof VisualMediaModel) &&
                ((VisualMediaModel) filterModel.content).width < ((VisualMediaModel) filterModel.content).height && ((VisualMediaModel) filterModel.content).rotation == 0)) {
            return (int) (proposedHeight * aspectRatio);
        } else {
            return (int) (proposedHeight / aspectRatio);
        }
    }

    /**
     * Runs from longPressRunnable.
     */
    protected void markLongPress() {
        longPressed = true;
    }

    /**
     * Applies a size without any aspect constraint and places the buttons at the current position.
     */
    public void setNewSize(SerializablePoint size) {
        setStickerViewWidth(size.x);
        setStickerViewHeight(size.y);
        getStickerView().requestLayout();

        layoutButtons(new SerializablePoint((int) getStickerView().getX(), (int) getStickerView().getY()),
                new SerializablePoint(size.x, size.y));
    }

    /**
     * Moves to pos, keeping the laid-out size.
     */
    public void setNewPosition(SerializablePoint pos) {
        layoutButtons(pos, new SerializablePoint(getStickerViewWidth(), getStickerViewHeight()));
    }

    /**
     * Takes effect on the next onDraw.
     */
    public void setTargetRotation(float degs) {
        this.targetRotation = degs;
        invalidate();
    }

    /**
     * Hook called on every move event and on release without a long press; empty here.
     */
    protected void onTouchHold() {
    }

    /**
     * Field initializers run before the constructor body, so locked is still false here and only
     * the multitouch feature decides whether rotation gestures are detected.
     */
    protected void initGestureDetector(Context ctx) {
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) && !locked) {
            scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        }
    }

    public boolean isActive() {
        return active;
    }

    protected boolean isHidden() {
        return hidden;
    }

    /**
     * refreshButtons builds or removes buttons for the new state.
     */
    public void setActive(boolean active) {
        this.active = active;
        refreshButtons();
        invalidate();
    }

    /**
     * A hidden sticker gets alpha 0 on contentView; a shown one gets the model alpha over 255, or
     * 1 when the model alpha is 0. onDraw also switches the border paint on this flag.
     */
    protected void setHidden(boolean hidden) {
        this.hidden = hidden;
        float targetAlpha = hidden ? 0 : 1;
        if (!hidden && filterModel.alpha > 0) {
            targetAlpha = (float) (filterModel.alpha * 1.0 / 255.0);
        }
        if (contentView != null) {
            contentView.setAlpha(targetAlpha);
        }
        invalidate();
    }

    /**
     * Receives history events, selection, removal and snap state; while null these calls are
     * skipped.
     */
    public void setISticker(OverlayCallback listener) {
        BaseStickerView.this.stickerListener = listener;
    }

    /**
     * Shows the activity's overlap hint when the delete button has at most one resize-button width
     * of room to the resize button sideways or to the volume button below. It never hides the hint
     * and needs all three buttons plus an attached fragment.
     */
    protected void showOverlapHint() {
        if (filterModel.mediaType != 90 && deleteButton != null) {
            if (resizeButton != null && volumeButton != null) {
                // the delete button leaves less than one button of room next to the resize or volume button
                boolean overlapX = (int) (resizeButton.getX() - (deleteButton.getX() + deleteButton.getWidth())) <= resizeButton.getWidth();
                if (overlapX || (int) (volumeButton.getY() - (deleteButton.getY() + deleteButton.getHeight())) <= resizeButton.getWidth()) {
                    if (fragment != null && fragment.getActivity() != null) {
                        fragment.getActivity().findViewById(R.id.overlapHint).setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Adds the rotation hint image on multitouch devices until the rotation_hint_shown preference
     * is set. It is positioned only when x and y are both positive; RotationHintListener is
     * registered before addView so it runs on the layout pass that adds the hint. Errors are
     * logged, not thrown.
     */
    protected void showRotationHint(View view, FrameLayout.LayoutParams params, int x, int y) {
        if (view.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                && !(Boolean) PreferencesStore.getPreference("rotation_hint_shown", Boolean.FALSE)) {
            try {
                ImageView hintView = new ImageView(view.getContext());
                hintView.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.rotation_hint));
                hintView.setLayoutParams(params);
                if (x > 0 && y > 0) {
                    hintView.setX(x);
                    hintView.setY(y);
                }
                hintView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                FrameLayout parent = (FrameLayout) view.getParent();
                parent.getViewTreeObserver().addOnGlobalLayoutListener(new RotationHintListener(this, parent, x, y, hintView));
                parent.addView(hintView);
            } catch (Exception ex) {
                AppUtils.logError("Error in showRotationFeatureHint:" + ex);
            }
        }
    }

    /**
     * Records an ALPHA history step from the old to the new value before applying it; an unchanged
     * value does nothing.
     */
    public void setAlphaProperty(int alpha) {
        if (alpha != this.filterModel.alpha) {
            if (BaseStickerView.this.stickerListener != null) {
                stickerListener.onStickerAttributeChanged(HistoryActionType.ALPHA, getModelId(),
                        new FilterHistoryData(getModelId(), this.filterModel.alpha, alpha), this);
            }
            setViewAlpha(alpha);
        }
    }

    /**
     * Copies both flags and refreshes the buttons so the flip icons match.
     */
    public void copyFlipFlags(OverlayFilterModel model) {
        filterModel.flipHorizontal = model.flipHorizontal;
        filterModel.flipVertical = model.flipVertical;
        refreshButtons();
    }

    /**
     * true toggles flipHorizontal and false toggles flipVertical, the flags that drawing and
     * export read.
     */
    public void toggleFlip(boolean horizontal) {
        boolean setFlip = false;
        if (horizontal) {
            setFlip = !filterModel.flipHorizontal;
        } else {
            setFlip = !filterModel.flipVertical;
        }
        if (horizontal) {
            filterModel.flipHorizontal = setFlip;
        } else {
            filterModel.flipVertical = setFlip;
        }
    }

    /**
     * Moves the sticker's top-left so it touches the given corner of the parent and keeps the code
     * for output snapping; topLeft and unknown codes end at (0,0). Two MOVE events record the old
     * and new positions. With a 1080x1920 parent and a 200x100 sticker, bottomRight gives
     * (880,1820).
     */
    public void anchorToEdge(int mediaDirectionCode) {
        int anchorToX = 0;
        int anchorToY = 0;
        int w = ((FrameLayout) this.getParent()).getWidth();
        int h = ((FrameLayout) this.getParent()).getHeight();
        if (mediaDirectionCode == MediaHelper.DirectionCodes.topLeft) {
            // no op
        } else if (mediaDirectionCode == MediaHelper.DirectionCodes.topRight) {
            anchorToX = w - getStickerViewWidth();
        } else if (mediaDirectionCode == MediaHelper.DirectionCodes.bottomLeft) {
            anchorToY = h - getStickerViewHeight();
        } else if (mediaDirectionCode == MediaHelper.DirectionCodes.bottomRight) {
            anchorToX = w - getStickerViewWidth();
            anchorToY = h - getStickerViewHeight();
        }
        edgeDirection = mediaDirectionCode;
        if (stickerListener != null) {
            stickerListener.onStickerAttributeChanged(HistoryActionType.MOVE, getModelId(), new SerializablePoint((int) getStickerView().getX(), (int) getStickerView().getY()), this);
            stickerListener.onStickerAttributeChanged(HistoryActionType.MOVE, getModelId(), new SerializablePoint(anchorToX, anchorToY), this);
        }
        this.getStickerView().setX(anchorToX);
        this.getStickerView().setY(anchorToY);

        if (this.filterModel.movement != null) {
            this.filterModel.movement.setPosition(new SerializablePoint(anchorToX, anchorToY), w, h);
        }
        // Places the buttons and bounds; layoutButtons writes the movement position once more.
        setNewPosition(new SerializablePoint(anchorToX, anchorToY));
    }

    /**
     * Converts on-screen geometry into the model's output values. x values are scaled by
     * scaleX and y values by scaleY.
     */
    public OverlayFilterModel preProcessOverlayFilterModel(VisualMediaModel visualMediaModel, float scaleX, float scaleY, int mediaType) {
        int baseX = (int) this.getStickerView().getX();
        int baseY = (int) this.getStickerView().getY();
        int width = getStickerViewWidth();
        int height = getStickerViewHeight();
        // A rotated sticker is output as the axis-aligned box around its rotated corners plus the
        // angle; a 100x100 square at 45 degrees gives a box about 141 pixels on each side. This
        // reads bounds, so bounds must match the current geometry.
        if (targetRotation != 0) {
            // bounding box of the rotated rectangle
            rotationMatrix.reset();

            float[] corners = new float[]{
                    bounds.left, bounds.top,
                    bounds.right, bounds.top,
                    bounds.right, bounds.bottom,
                    bounds.left, bounds.bottom
            };
            rotationMatrix.setRotate(targetRotation, bounds.centerX(), bounds.centerY());
            rotationMatrix.mapPoints(corners);

            PointF p0 = new PointF(corners[0], corners[1]);
            PointF p1 = new PointF(corners[2], corners[3]);
            PointF p2 = new PointF(corners[4], corners[5]);
            PointF p3 = new PointF(corners[6], corners[7]);
            float l = Math.min(p3.x, Math.min(p2.x, Math.min(p0.x, p1.x)));
            float t = Math.min(p3.y, Math.min(p2.y, Math.min(p0.y, p1.y)));
            float r = Math.max(p3.x, Math.max(p2.x, Math.max(p0.x, p1.x)));
            float b = Math.max(p3.y, Math.max(p2.y, Math.max(p0.y, p1.y)));
            filterModel.position = new SerializablePoint((int) (l * scaleX), (int) (t * scaleY));
            // The box's top is moved down 10 output pixels.
            filterModel.position.y += 10;
            filterModel.size = new SerializablePoint((int) (Math.abs(r - l) * scaleX), (int) (Math.abs(b - t) * scaleY));
            filterModel.rotation = targetRotation;
        } else {
            // A scrolling sticker outputs its stored start position, not its current animated
            // place, and records its scaled size as scrollArea, which updateAnimatedPosition uses
            // as the start offset.
            if (this.filterModel.movement != null && this.filterModel.movement.scrollMode != null && !this.filterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.none)) {
                baseX = this.filterModel.movement.getPosition().x;
                baseY = this.filterModel.movement.getPosition().y;
                this.filterModel.movement.scrollArea = new SerializablePoint((int) (width * scaleX),
                        (int) (height * scaleY));
            }
            filterModel.position = new SerializablePoint((int) (baseX * scaleX), (int) (baseY * scaleY));
            filterModel.size = new SerializablePoint((int) (width * scaleX),
                    (int) (height * scaleY));
        }
        // round odd sizes up to even
        SerializablePoint newSize = filterModel.size;
        if (newSize.x % 2 != 0) {
            newSize.x++;
        }
        if (newSize.y % 2 != 0) {
            newSize.y++;
        }
        // The anchored corner is checked in output pixels: within 2 px the position snaps exactly
        // onto it, otherwise the mismatch is logged and the position is kept.
        if (edgeDirection == MediaHelper.DirectionCodes.topLeft) {
            // positions within 2px of the corner are snapped to it
            if (filterModel.position.x <= 2 && filterModel.position.y <= 2) {
                filterModel.position.x = 0;
                filterModel.position.y = 0;
            } else {
                AppUtils.logError("Error while setting edgeDirection in preProcessOverlayFilterModel method," +
                        "Location=" + this.filterModel.position.toString() +
                        " Direction specified=" + MediaHelper.describeCode(edgeDirection));
            }
        } else {
            SerializablePoint videoRes = visualMediaModel.getResolution();
            // With output width 1920, size 400 and x 1519 the gap is 1, so when y is at most 2 the
            // position becomes (1520,0).
            if (edgeDirection == MediaHelper.DirectionCodes.topRight) {
                if (Math.abs(videoRes.x - filterModel.size.x - filterModel.position.x) > 2
                        ||
                        !(filterModel.position.y <= 2)) {
                    AppUtils.logError("Error while setting edgeDirection in preProcessOverlayFilterModel method," +
                            "Location=" + this.filterModel.position.toString() +
                            " Direction specified=" + MediaHelper.describeCode(edgeDirection) +
                            " finalResolution=" + videoRes.toString() +
                            " Orig Resolution:" + this.filterModel.size);
                } else {
                    filterModel.position.x = Math.abs(videoRes.x - filterModel.size.x);
                    filterModel.position.y = 0;
                }
            } else if (edgeDirection == MediaHelper.DirectionCodes.bottomLeft) {
                if (Math.abs(videoRes.y - filterModel.size.y - filterModel.position.y) > 2
                        ||
                        !(filterModel.position.x <= 2)) {
                    AppUtils.logError("Error while setting edgeDirection in preProcessOverlayFilterModel method," +
                            "Location=" + this.filterModel.position.toString() +
                            " Direction specified=" + MediaHelper.describeCode(edgeDirection) +
                            " finalResolution=" + videoRes.toString() +
                            " Orig Resolution:" + this.filterModel.size);
                } else {
                    filterModel.position.x = 0;
                    filterModel.position.y = Math.abs(videoRes.y - filterModel.size.y);
                }
            } else if (edgeDirection == MediaHelper.DirectionCodes.bottomRight) {
                if (Math.abs(videoRes.y - filterModel.size.y - filterModel.position.y) > 2
                        ||
                        Math.abs(videoRes.x - filterModel.size.x - filterModel.position.x) > 2) {
                    AppUtils.logError("Error while setting edgeDirection in preProcessOverlayFilterModel method," +
                            "Location=" + this.filterModel.position.toString() +
                            " Direction specified=" + MediaHelper.describeCode(edgeDirection) +
                            " finalResolution=" + videoRes.toString() +
                            " Orig Resolution:" + this.filterModel.size);
                } else {
                    filterModel.position.x = Math.abs(videoRes.x - filterModel.size.x);
                    filterModel.position.y = Math.abs(videoRes.y - filterModel.size.y);
                }
            }
        }


        if (filterModel.content instanceof VisualMediaModel) {
            VisualMediaModel vmm = ((VisualMediaModel) filterModel.content);
            // The crop rect was chosen at the crop dialog's resolution and is scaled to the
            // media's: left 100 in a 500 wide dialog over 1920 wide media becomes 384.
            if (vmm.getCropAttributes() != null && vmm.getCropAttributes().isValid()) {
                SerializableRect cropRect = vmm.getCropAttributes().getCropRect();
                SerializablePoint cropDialogRes = vmm.getCropAttributes().getResolutionOfCropDialog();
                float mediaWidth = vmm.getResolution().x;
                float mediaHeight = vmm.getResolution().y;
                int newLeft = (int) ((cropRect.left * mediaWidth) / cropDialogRes.x);
                int newRight = (int) ((cropRect.right * mediaWidth) / cropDialogRes.x);
                int newTop = (int) ((cropRect.top * mediaHeight) / cropDialogRes.y);
                int newBottom = (int) ((cropRect.bottom * mediaHeight) / cropDialogRes.y);
                filterModel.cropRect = new SerializableRect(newLeft, newTop, newRight, newBottom);
            }
        }
        // Returns the same model instance, now changed.
        return filterModel;
    }

    /**
     * Applies a stored size and position to the view once, then clears them so they are not
     * applied again; the position skips the movement model.
     */
    protected void restoreModelState() {
        if (filterModel.size != null) {
            setStickerViewHeight(filterModel.size.y);
            setStickerViewWidth(filterModel.size.x);
            filterModel.size = null;
        }
        if (filterModel.position != null) {
            setStickerX(filterModel.position.x, true);
            setStickerY(filterModel.position.y, true);
            filterModel.position = null;
        }
        if (filterModel.alpha > 0) {
            getStickerView().setAlpha((float) (filterModel.alpha * 1.0 / 255.0));
        }
    }

    /**
     * Must be called before any method that reads filterModel; freeResize off turns
     * keepAspectRatio on.
     */
    public void bindModel(OverlayFilterModel oModel, StickerOverlayFragment newFragment) {
        this.filterModel = oModel;
        keepAspectRatio = !oModel.freeResize;
        this.fragment = newFragment;
    }

    /**
     * Needs an AppCompatActivity context. Media type 86 opens MediaOverlayFragment on the content;
     * every other type opens OverlayTrimDialog on the whole model.
     */
    public void showEditDialog() {
        if (this.context instanceof AppCompatActivity) {
            if (fragment != null) {
                fragment.applyBaseDuration(false, -1L);
            }

            FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
            if (filterModel.mediaType == 86) {
                MediaOverlayFragment fragment = MediaOverlayFragment.newInstance(((VisualMediaModel) filterModel.content), this);
                fragment.show(fm, MediaOverlayFragment.class.getName());
            } else {
                OverlayTrimDialog fragment = OverlayTrimDialog.newInstance(filterModel, this);
                fragment.show(fm, OverlayTrimDialog.class.getName());
            }
        }
    }

    /**
     * Media type 90 reports the model to onOverlayLongPressed instead of opening a dialog. Other
     * types open OverlayEditorFragment with the music stream's maximum volume, or 0 when that
     * maximum is below 5 or no AudioManager is available.
     */
    public void showVolumeDialog() {
        if (this.context instanceof AppCompatActivity) {
            if (fragment != null) {
                fragment.applyBaseDuration(false, -1L);
            }
            if (filterModel.mediaType == 90) {
                if (stickerListener != null) {
                    stickerListener.onOverlayLongPressed(filterModel);
                }
            } else {
                FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                int maxVolume = 0;
                AudioManager audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null && audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) >= 5) {
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
                OverlayEditorFragment fragment = OverlayEditorFragment.newInstance(filterModel, maxVolume, this);
                fragment.show(fm, OverlayEditorFragment.class.getName());
            }
        }
    }
}
