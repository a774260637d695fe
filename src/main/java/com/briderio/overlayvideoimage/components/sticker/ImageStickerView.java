/*
 * Shows an image as a movable sticker over a video preview and keeps the view in step with its
 * OverlayFilterModel. initGestureDetector inflates the sticker layout and waits for a layout pass
 * with a non-zero size. initWhenLaidOut then sizes and centers the preview, loads the bitmap or
 * applies the stored crop, and restores the model state. After that, seekTo and onPlaybackChanged
 * follow playback time. onCropSelected records a history edit and crops again through cropToRect,
 * and onSettingsSaved writes timing, flip, alpha and movement settings back into the model.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.history.HistoryActionType;
import app.history.OverlayEditRequest;

import app.gallery.StickerOverlayFragment;
import app.util.BitmapLoader;
import app.util.MediaHelper;
import app.util.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.CropAttributes;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;

import java.io.File;
import java.io.IOException;

public class ImageStickerView extends BaseStickerView {

    /**
     * Size of the preview box computed by setPreviewSize. cropToRect scales crop rectangles to it
     * and decodes the bitmap at this size, so it must be set before any crop is applied.
     */
    private int previewWidth, previewHeight;

    public ImageStickerView(final Context context) {
        super(context);
    }

    /**
     * Left empty because the views are inflated and bound in initGestureDetector and the layout
     * listener.
     */
    @Override
    public void initViews() {

    }

    @Override
    public void onPlaybackChanged(final boolean isPlaying, final long position) {
        // Only a pause adjusts the position; starting playback leaves the view as it is.
        if (!isPlaying) {
            adjustPositionOnPause();
        }
    }

    @Override
    public void seekTo(final long position, final boolean shouldSeek) {
        // The sticker is visible only while position lies within StartTime..EndTime inclusive.
        // With 1000..4000, position 4000 shows it and 4001 hides it. The isHidden checks skip
        // changes when visibility is already right.
        if (position > filterModel.duration.EndTime || position < filterModel.duration.StartTime) {
            if (!isHidden()) setHidden(true);
        } else {
            if (isHidden()) setHidden(false);
            updateAnimatedPosition(shouldSeek, position);
        }
    }

    /**
     * Crops the image to a rectangle given in the crop dialog's output resolution and resizes the
     * view to match. For example, a 700x394 preview and a 1400x788 output give scales of 0.5, so
     * crop (100,100,500,400) becomes (50,50,250,200), a 200x150 view.
     */
    public void cropToRect(SerializableRect cropRect, SerializablePoint outputSize) {
        try {
            SerializablePoint uiPlayerSize = new SerializablePoint(previewWidth, previewHeight);

            // Rescale crop rectangle to current size on screen
            float widthScale = (float) (uiPlayerSize.x * 1.0 / outputSize.x);
            float heightScale = (float) (uiPlayerSize.y * 1.0 / outputSize.y);

            SerializableRect newCropRect = new SerializableRect(cropRect.left * widthScale,
                    cropRect.top * heightScale,
                    cropRect.right * widthScale,
                    cropRect.bottom * heightScale);

            newCropRect.copyCoordinates(true);

            // The bitmap is decoded at preview size, so the scaled rectangle and the bitmap share
            // one coordinate space.
            Bitmap myBitmap = BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(filterModel.content.path)), context, previewHeight, previewWidth, ((VisualMediaModel) filterModel.content).rotation);

            // The view size uses the scaled crop size, while the bitmap cut below may be narrowed
            // by the clamps that follow.
            int newWidth = (int) newCropRect.width();
            int newHeight = (int) newCropRect.height();

            int widthChangeValue = (int) newCropRect.width();
            int heightChangeValue = (int) newCropRect.height();

            // Keep the crop area inside the bitmap
            if (newCropRect.left + widthChangeValue > myBitmap.getWidth()) {
                // For example, left 650 and width 100 on a 700-wide bitmap leave a width of 50.
                widthChangeValue = (int) (myBitmap.getWidth() - newCropRect.left);
            }
            if (newCropRect.top + heightChangeValue > myBitmap.getHeight()) {
                heightChangeValue = (int) (myBitmap.getHeight() - newCropRect.top);
            }

            // Crop bitmap based on crop rect
            Bitmap croppedBitmap = Bitmap.createBitmap(myBitmap, (int) newCropRect.left, (int) newCropRect.top, widthChangeValue, heightChangeValue);

            try {
                // a crop of the whole bitmap is the bitmap itself, which the view then shows
                if (croppedBitmap != myBitmap)
                    myBitmap.recycle();
            } catch (Exception e) {
                // Recycling failures are ignored
            }

            // Set view bitmap based on rect
            ((ImageView) getStickerView()).setImageBitmap(croppedBitmap);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getStickerView().getLayoutParams();

            // Resize view to the size of the crop area
            params.width = newWidth;
            params.height = newHeight;
            getStickerView().setLayoutParams(params);

            // The buttons are laid out around the view's current on-screen coordinates and its new
            // size.
            int leftMargin = (int) getStickerView().getX();
            int topMargin = (int) getStickerView().getY();

            SerializablePoint position = new SerializablePoint(leftMargin, topMargin);
            SerializablePoint size = new SerializablePoint(newWidth, newHeight);

            layoutButtons(position, size);

            // A crop equal to the full output size means no crop, so the model's crop is cleared
            // after it is drawn. onCropSelected stores the crop first, so selecting the whole
            // frame ends with no crop stored.
            if (cropRect.width() == outputSize.x && cropRect.height() == outputSize.y) {
                ((VisualMediaModel) filterModel.content).clearCrop();
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.logError("IOException in ImageStickerView onSpecifiedCropSettings " + e.getMessage());
        } catch (Exception e) {
            AppUtils.logError("Uncaught exception in ImageStickerView onSpecifiedCropSettings " + e.getMessage());
        }
    }

    /**
     * Writes the settings dialog's values into the model and applies them to the view.
     */
    @Override
    public void onSettingsSaved(final long startTime, final long endTime, final boolean keepAspectRatio, final boolean useFilter, final int alpha, final int alphaPreset, final OverlayMovementModel currentMovement, final boolean flipVertical, final boolean flipHorizontal) {
        // Computed before the times are overwritten, so the listener is told only when the start
        // or end time actually changed.
        boolean changed = (filterModel.duration.StartTime != startTime || filterModel.duration.EndTime != endTime);
        filterModel.duration.StartTime = startTime;
        filterModel.duration.EndTime = endTime;

        filterModel.flipHorizontal = flipHorizontal;
        filterModel.flipVertical = flipVertical;

        // Flipping discards any rotation, so a flipped sticker is shown unrotated.
        if (flipHorizontal || flipVertical) {
            resetRotation();
        }

        getStickerView().setScaleX(flipHorizontal ? -1.0f : 1.0f);
        getStickerView().setScaleY(flipVertical ? -1.0f : 1.0f);

        // freeResize is the inverse of keepAspectRatio, so equal values mean the model is out of
        // date, and both values are updated.
        if (keepAspectRatio == filterModel.freeResize) {
            filterModel.freeResize = !keepAspectRatio;
            this.keepAspectRatio = keepAspectRatio;
        }

        if (filterModel.movement != null) {
            filterModel.movement.startTime = startTime;

            // A moving sticker with an end time must fit its movement inside the visible span. A
            // duration of 5000 in the span 0..3000 becomes 2500, and a span of 300 would give
            // -200, which is replaced by 500. A movement that already fits takes the dialog's
            // duration.
            if (endTime > 0 && !filterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.none)) {
                long remainder = filterModel.movement.getDuration();
                if (remainder > endTime - startTime) {
                    remainder = endTime - startTime - 500;
                    // Dont allow non-sense
                    if (remainder < 0) {
                        remainder = 500;
                    }
                    filterModel.movement.setDuration(remainder);
                } else {
                    filterModel.movement.setDuration(currentMovement.getDuration());
                }
            } else {
                filterModel.movement.setDuration(currentMovement.getDuration());
            }

            // Update movement destination from the current position
            filterModel.movement.setPosition(new SerializablePoint(
                    (int) getStickerView().getX(),
                    (int) getStickerView().getY()), ((FrameLayout) getParent()).getWidth(), ((FrameLayout) getParent()).getHeight());

            // Any scroll mode other than none locks the sticker and clears its rotation.
            locked = !currentMovement.scrollMode.equals(MediaHelper.ScrollModes.none);
            if (!currentMovement.scrollMode.equals(MediaHelper.ScrollModes.none)) {
                resetRotation();
            }
        }

        setAlphaProperty(alpha);

        if (stickerListener != null){
            if (changed) {  // Don't trigger off all the time
                stickerListener.onOverlaySelected(filterModel);
            }
        }
    }

    /**
     * Builds an overlay model for the image at path with its original size, its rotation and the
     * given visible span, then binds it to this view. maxEndTime is set to the same end time, and
     * both the model and the media use type code 86.
     */
    public void addStickerFromPath(String path, int origWidth, int origHeight, int rotation, long startTime, long endTime, final StickerOverlayFragment fragment){
        OverlayFilterModel overlayModel = new OverlayFilterModel();
        overlayModel.mediaType = 86;
        overlayModel.maxEndTime = endTime;
        VisualMediaModel newDroidModel = new VisualMediaModel(new File(path).getName(), path, -1L, 86);
        newDroidModel.height = origHeight;
        newDroidModel.width = origWidth;
        newDroidModel.rotation = rotation;
        overlayModel.content = newDroidModel;

        FilterDuration filterDuration = new FilterDuration();
        filterDuration.StartTime = startTime;
        filterDuration.EndTime = endTime;

        overlayModel.duration = filterDuration;

        bindModel(overlayModel, fragment);
    }

    /**
     * Reports the crop to the listener as a history edit before applying it. The old value is the
     * stored crop or, when none exists, a rectangle covering the whole output size.
     */
    @Override
    public void onCropSelected(final SerializableRect rect, final SerializablePoint outputSize) {
        if (stickerListener != null) {
            CropAttributes oldCrop = ((VisualMediaModel) filterModel.content).getCropAttributes();
            OverlayEditRequest editRequest = new OverlayEditRequest();
            editRequest.id = getModelId();

            if (oldCrop == null) {
                editRequest.oldValue = new CropAttributes(new SerializableRect(0, 0, outputSize.x, outputSize.y), outputSize);
            } else {
                editRequest.oldValue = new CropAttributes(oldCrop.getCropRect(), outputSize);
            }
            editRequest.newValue = new CropAttributes(rect, outputSize);

            // Report new attributes to parent container
            stickerListener.onStickerAttributeChanged(HistoryActionType.EDIT, getModelId(), editRequest, this);
        }
        ((VisualMediaModel) filterModel.content).setCrop(rect, outputSize);
        cropToRect(rect, outputSize);
    }

    @Override
    public void onTrimSelected(long trimStartVal, long trimEndVal) {
        filterModel.trimStart = trimStartVal;
        filterModel.trimEnd = trimEndVal;
    }

    /**
     * When a crop has a non-zero ratio, the result is width times the ratio for a crop wider than
     * tall, and width divided by the ratio otherwise. Without a crop, the base calculation
     * applies.
     */
    @Override
    protected int widthToHeight(int width) {
        CropAttributes oldCrop = ((VisualMediaModel) filterModel.content).getCropAttributes();
        if (oldCrop == null || oldCrop.getCroppedAreaAspectRatio() == 0) {
            return super.widthToHeight(width);
        }
        SerializableRect cropRect = oldCrop.getCropRect();

        boolean landscapeOrient = cropRect.width() > cropRect.height();
        if (landscapeOrient) {
            return (int) (width * oldCrop.getCroppedAreaAspectRatio());
        }
        return (int) (width / oldCrop.getCroppedAreaAspectRatio());
    }

    /**
     * Counterpart of widthToHeight: it multiplies by the crop ratio when the crop is taller than
     * wide and divides otherwise.
     */
    @Override
    protected int heightToWidth(int height) {
        CropAttributes oldCrop = ((VisualMediaModel) filterModel.content).getCropAttributes();
        if (oldCrop == null || oldCrop.getCroppedAreaAspectRatio() == 0) {
            return super.heightToWidth(height);
        }
        SerializableRect cropRect = oldCrop.getCropRect();

        boolean landscapeOrient = cropRect.width() < cropRect.height();
        if (landscapeOrient) {
            return (int) (height * oldCrop.getCroppedAreaAspectRatio());
        }
        return (int) (height / oldCrop.getCroppedAreaAspectRatio());
    }

    /**
     * Inflates the sticker layout into this view and hooks the layout listener before the base
     * gesture setup runs. setWillNotDraw(false) lets this container draw itself. If no inflater is
     * available, no content view is created.
     */
    @Override
    protected void initGestureDetector(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(R.layout.layout_sticker, this);
            attachLayoutListener(view);

            setWillNotDraw(false);
        }

        super.initGestureDetector(context);
    }

    private void attachLayoutListener(final View view) {

        // contentView is what getStickerView returns, so it must be found before any layout
        // callback uses it.
        contentView = view.findViewById(R.id.sticker_iv_content);
        final View layout = view;

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered until the layout has a non-zero width. Earlier
                // passes still call initWhenLaidOut, which returns at once for a zero size.
                if (layout.getWidth() > 0) {
                    if (layout.getViewTreeObserver().isAlive()) {
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }

                ImageStickerView.this.initWhenLaidOut(layout);
            }
        });
    }

    /**
     * Runs once the layout has a size. It sets active from enabled, refreshes the buttons, sizes
     * the preview and restores the model state, then attaches the touch listener, so touches only
     * arrive after setup.
     */
    private void initWhenLaidOut(final View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        if (width <= 0 || height <= 0) return;

        active = enabled;
        refreshButtons();
        setPreviewSize(view);
        restoreModelState();

        contentView.setOnTouchListener(ImageStickerView.this);
        ImageStickerView.this.invalidate();
    }

    /**
     * Zeroes the target and current rotation, the rotation of the view and of each button that
     * exists, and the rotation matrix, then redraws.
     */
    private void resetRotation() {
        targetRotation = 0;
        rotation = 0;
        getStickerView().setRotation(0.0f);
        if (volumeButton != null) volumeButton.setRotation(0.0f);
        if (resizeButton != null) resizeButton.setRotation(0.0f);
        if (editButton != null) editButton.setRotation(0.0f);
        if (deleteButton != null) deleteButton.setRotation(0.0f);
        rotationMatrix.reset();
        invalidate();
    }

    private void setPreviewSize(final View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        if (width <= 0 || height <= 0) return;

        VisualMediaModel droidModel = ((VisualMediaModel) filterModel.content);
        int rotation = droidModel.rotation;
        int origHeight = droidModel.height;
        int origWidth = droidModel.width;

        // A wide area keeps its full width and caps the height at 70%. A tall area caps the width
        // at 70% and keeps its full height. The capped value is held in width or height for the
        // fit loops below.
        if (height < width) {
            previewWidth = width;
            // Max preview height
            height = (int) (height * 70.0 / 100.0);
            previewHeight = height;
        } else {
            // Max preview width
            width = (int) (width * 70.0 / 100.0);
            previewWidth = width;
            previewHeight = height;
        }

        int delta = 0, topDelta = 0, leftDelta = 0;
        // For 90 or 270 degrees the sides are swapped without a temporary variable: 1920x1080
        // gives delta 3000, width 1080 and height 1920.
        if (rotation == 90 || rotation == 270) {
            delta = origHeight + origWidth;
            // Swapped values, because rotation is 90 or 270
            origWidth = delta - origWidth;
            origHeight = delta - origWidth;
        }

        // For example, a 1080x1920 area gives a 756x1920 box. A 1920x1080 image has a ratio of
        // 0.5625, so the height is 425, which fits, and the margins are 162 left and 747 top. If
        // the height overflowed, the loop would shrink the width one pixel at a time until it
        // fits.
        if (origWidth > origHeight) {       // Width stays max value, height changes
            aspectRatio = ((float) origHeight / origWidth);
            previewHeight = (int) (previewWidth * aspectRatio);

            while (previewHeight > height) {
                --previewWidth;
                previewHeight = (int) (previewWidth * aspectRatio);
            }

            leftDelta = (view.getWidth() - previewWidth) / 2;
            topDelta = (view.getHeight() - previewHeight) / 2;
        } else {                            // View height stays max value, width changes
            aspectRatio = ((float) origWidth / origHeight);
            previewWidth = (int) (previewHeight * aspectRatio);

            while (previewWidth > width) {
                --previewHeight;
                previewWidth = (int) (previewHeight * aspectRatio);
            }

            leftDelta = (view.getWidth() - previewWidth) / 2;
            topDelta = (view.getHeight() - previewHeight) / 2;
        }

        // Center on screen
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewHeight);
        params.leftMargin = leftDelta;
        params.topMargin = topDelta;

        // A saved position first restores the stored bounds, then the centering offsets are
        // subtracted from the stored position.
        if (filterModel.position != null) {
            setBounds(filterModel.position.x, filterModel.position.y, filterModel.size.x, filterModel.size.y);

            filterModel.position.x -= leftDelta;
            filterModel.position.y -= topDelta;
        }

        if (filterModel.flipHorizontal || filterModel.flipVertical) {
            getStickerView().setScaleX(filterModel.flipHorizontal ? -1.0f : 1.0f);
            getStickerView().setScaleY(filterModel.flipVertical ? -1.0f : 1.0f);
        }

        // Without a valid crop, the full image is decoded at preview size and stretched to the
        // view. With one, cropToRect relies on previewWidth and previewHeight, which are set
        // above.
        CropAttributes oldCrop = ((VisualMediaModel) filterModel.content).getCropAttributes();
        if (oldCrop == null || !oldCrop.isValid()) {
            try {
                Bitmap bitmap = BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(droidModel.path)), context, previewHeight, previewWidth, rotation);

                // Set view bitmap based on rect
                ((ImageView) getStickerView()).setScaleType(ImageView.ScaleType.FIT_XY);
                ((ImageView) getStickerView()).setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            cropToRect(oldCrop.getCropRect(), oldCrop.getResolutionOfCropDialog());
        }

        // Applies the centered preview size and margins computed above.
        getStickerView().setLayoutParams(params);
        getStickerView().invalidate();

        // Only an active sticker shows the rotation hint and takes the full preview rectangle as
        // its bounds.
        if (active) {
            showRotationHint(view, params, 0, 0);
            setBounds(leftDelta, topDelta, previewWidth, previewHeight);
        }
    }

    /**
     * Returns the inflated content view, which is null until attachLayoutListener has run.
     */
    @Override
    public View getStickerView() {
        return contentView;
    }
}
