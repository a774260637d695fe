/*
 * Shows an animated GIF as a sticker over the edited video, decoded with the GifDrawable library
 * and shown or hidden by timeline position. initGestureDetector inflates the layout and registers
 * a one-shot layout listener. Once the parent is measured, that listener calls setPreviewSize,
 * which fits the GIF into a reduced area of the parent, builds and starts the drawable and
 * restores saved bounds. createGifSticker builds the model for bindModel, and seekTo drives
 * visibility and animated movement from the model's start and end times. The gifDrawable field is
 * shared by the playback methods and recycled by initViews.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.util.MediaHelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.GIFOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;

import java.io.File;
import java.io.IOException;

import app.gallery.StickerOverlayFragment;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifDrawableInit;

public class GifStickerView extends BaseStickerView {
    /**
     * Null until the first layout pass builds it; initViews recycles it.
     */
    private transient GifDrawable gifDrawable;

    public GifStickerView(Context context) {
        super(context);
    }

    private void addLayoutListener(final View parentView) {
        contentView = parentView.findViewById(R.id.textContentLayout);
        // Sizing needs the parent's measured width and height, so the work waits for a global
        // layout pass, and the listener removes itself so it runs once.
        ViewTreeObserver vto = parentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                active = enabled;
                refreshButtons();

                setPreviewSize(parentView);
                restoreModelState();

                contentView.setOnTouchListener(GifStickerView.this);

                invalidate();
            }
        });
    }

    /**
     * Starts at 1 and adds one while both halved dimensions, divided by it, stay at least the
     * request, so it returns the first divisor that drops one below. For example, 1000x800 against
     * 200x200 halves to 500x400 and stops at 3 (400 / 3 = 133). Media that already fits keeps 1,
     * which is the case for the media's own size passed by setPreviewSize.
     */
    private int calculateSampleSize(VisualMediaModel media, final int reqWidth, final int reqHeight) {
        final int height = media.height;
        final int width = media.width;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Find the largest sample size that keeps both halved dimensions
            // at or above the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Clears the current and target rotation and the matrix, and straightens the content and each
     * existing button; called on a flip and when movement locks the sticker.
     */
    private void resetRotation() {
        targetRotation = rotation = 0f;
        getStickerView().setRotation(0f);
        if(volumeButton != null)
            volumeButton.setRotation(0f);
        if(resizeButton != null)
            resizeButton.setRotation(0f);
        if(editButton != null)
            editButton.setRotation(0f);
        if(deleteButton != null)
            deleteButton.setRotation(0f);
        rotationMatrix.reset();

        invalidate();
    }

    private void setPreviewSize(View parentView) {
        int parentContainerWidth = parentView.getWidth();
        int parentContainerHeight = parentView.getHeight();
        int w = 0;
        int h = 0;

        VisualMediaModel media = (VisualMediaModel)filterModel.content;
        final int rotation = media.rotation;
        final int mediaHeight = media.height;
        final int mediaWidth = media.width;

        // The longer side of the parent is used whole and the shorter one cut to 70%; for example,
        // 1000x600 becomes 1000x420.
        if(parentContainerHeight < parentContainerWidth){
            parentContainerHeight = (int) ((parentContainerHeight * 70.0) / 100);
        }else{
            parentContainerWidth = (int) ((parentContainerWidth * 70.0) / 100);
        }

        // For 90 or 270 degrees the sums swap the sides without a temporary: w ends as mediaHeight
        // and h as mediaWidth.
        if(rotation == 90 || rotation == 270){
            w = mediaHeight + mediaWidth;
            h = w - mediaHeight;
            w -= h;
        }else{
            w = mediaWidth;
            h = mediaHeight;
        }
        final float ratio;
        // The long side shrinks one pixel at a time until the aspect-scaled other side fits, and
        // margins then centre the box. For example, a 400x300 GIF in 1000x420 stops at width 561,
        // since (int)(561 * 0.75) = 420, giving margins 219 and 90 in a 1000x600 parent.
        if(w > h){//Landscape
            ratio = ((float)h)/w;
            int suggestedHeight = (int) (parentContainerWidth * ratio);//Aspect ratio calculating
            while(suggestedHeight > parentContainerHeight){
                parentContainerWidth--;
                suggestedHeight = (int) (parentContainerWidth * ratio);
            }
            parentContainerHeight = suggestedHeight;
            w = (parentView.getWidth() - parentContainerWidth) / 2;
            h = (parentView.getHeight() - parentContainerHeight) / 2;
        }else{
            ratio = ((float)w)/h;
            int suggestedWidth = (int) (parentContainerHeight * ratio);//Aspect ratio calculating
            while(suggestedWidth > parentContainerWidth){
                parentContainerHeight--;
                suggestedWidth = (int) (parentContainerHeight * ratio);
            }
            parentContainerWidth = suggestedWidth;
            w = (parentView.getWidth() - parentContainerWidth) / 2;
            h = (parentView.getHeight() - parentContainerHeight) / 2;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(parentContainerWidth, parentContainerHeight);
        params.leftMargin = w;
        params.topMargin = h;

        // A saved position restores the earlier bounds, and the stored coordinates are then
        // reduced by the centring margins in the model itself.
        if(filterModel.position != null){//Adjust the size based on Position
            setBounds(filterModel.position.x,
                    filterModel.position.y,
                    filterModel.size.x,
                    filterModel.size.y);
            filterModel.position.x = filterModel.position.x - w;
            filterModel.position.y = filterModel.position.y - h;
        }
        if(filterModel.flipHorizontal || filterModel.flipVertical){
            getStickerView().setScaleX(filterModel.flipHorizontal ? -1f : 1f);
            getStickerView().setScaleY(filterModel.flipVertical ? -1f : 1f);
        }

        GifDrawableInit<GifDrawableBuilder> builder = new GifDrawableBuilder();
        builder.from(media.path);
        builder.sampleSize(calculateSampleSize(media, mediaWidth, mediaHeight));
        try {
            gifDrawable = builder.build();
            gifDrawable.setBounds(0,0, mediaWidth, mediaHeight);
            ((GIFOverlayFilterModel)filterModel).repeat = (gifDrawable.getLoopCount() == 0);
            gifDrawable.setLoopCount(0);

            contentView.setLayoutParams(params);
            ((ImageView) contentView).setScaleType(ImageView.ScaleType.FIT_XY);
            ((ImageView) contentView).setImageDrawable(gifDrawable);
            gifDrawable.start();

            filterModel.content.setDuration(gifDrawable.getDuration());

            contentView.invalidate();

            // Only an active sticker gets the centred bounds and the rotation hint.
            if(active){
                setBounds(w, h, parentContainerWidth, parentContainerHeight);

                showRotationHint(parentView, params, 0, 0);
            }
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void initGestureDetector(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(R.layout.view_sticker_preview_gif, this);
            addLayoutListener(view);
            setWillNotDraw(false);
        }

        super.initGestureDetector(context);
    }

    @Override
    public void initViews() {
        // The image is cleared so the view no longer holds a recycled drawable.
        if(gifDrawable != null) {
            if (!gifDrawable.isRecycled()) {
                gifDrawable.recycle();
            }
            ((ImageView)contentView).setImageDrawable(null);
        }
    }

    @Override
    public void onContentChanged(GalleryContentModel model) {
        if(gifDrawable != null && !gifDrawable.isRecycled()){
            gifDrawable.stop();
        }
    }

    @Override
    public void onPlaybackChanged(boolean doPlay, long actualTime) {
        // A recycled drawable is never restarted; a play request on it falls to the pause branch,
        // which still calls adjustPositionOnPause.
        if(gifDrawable != null){
            if(doPlay && !gifDrawable.isRecycled()){
                gifDrawable.start();
            }else{//No Play / Pause
                if(!gifDrawable.isRecycled()) {
                    gifDrawable.stop();
                }
                adjustPositionOnPause();
            }
        }
    }

    @Override
    public void seekTo(long actualTime, boolean playForward) {
        // Visible between the start and end times, both inclusive; the hidden state is set only
        // when it changes.
        if ((actualTime <= filterModel.duration.EndTime
                && actualTime >= filterModel.duration.StartTime)) {
            if(isHidden()){
                setHidden(false);
            }
            updateAnimatedPosition(playForward, actualTime);
        }else if(!isHidden()){ //Outside of playback time
            setHidden(true);
        }
    }

    @Override
    public void setStickerX(float x, boolean applyForAll) {
        super.setStickerX(x, applyForAll);
    }

    @Override
    public void setStickerY(float y, boolean applyForAll) {
        super.setStickerY(y, applyForAll);
    }

    /**
     * The file name becomes the title and -1 the id, and the end time is the loop end, the same
     * value as maxEndTime.
     */
    public void createGifSticker(String selectedContentPath, int width, int height, int rotationMetadata, long startTime, long loopEndTime, StickerOverlayFragment fragment) {
        OverlayFilterModel ofm = new GIFOverlayFilterModel();
        ofm.mediaType = 89;
        ofm.maxEndTime = loopEndTime;
        VisualMediaModel media = new VisualMediaModel(new File(selectedContentPath).getName(), selectedContentPath, -1L, 89);
        ofm.content = media;
        media.height = height;
        media.width = width;
        media.rotation = rotationMetadata;
        ofm.duration = new FilterDuration();
        ofm.duration.StartTime = startTime;
        ofm.duration.EndTime = loopEndTime;

        bindModel(ofm, fragment);
    }

    @Override
    public void onSettingsSaved(long startTime, long endTime, boolean keepAspectRatio, boolean isModelChanged, int alpha, int volume, OverlayMovementModel overlayMovementModel, boolean verticalFlip, boolean horizontalFlip) {
        // Parameters follow the base signature by position: here the third boolean is
        // keepAspectRatio, the int after the fourth boolean is alpha, and the fourth boolean is
        // not read. Only a change of start or end time notifies the listener.
        boolean needsFire = (filterModel.duration.StartTime != startTime || filterModel.duration.EndTime != endTime);

        //Position
        filterModel.duration.StartTime = startTime;
        filterModel.duration.EndTime = endTime;
        //Flip
        filterModel.flipHorizontal = horizontalFlip;
        filterModel.flipVertical = verticalFlip;
        // A flip first clears rotation; the scale is set on every save, so turning flips off
        // restores 1.
        if(horizontalFlip || verticalFlip)
            resetRotation();
        getStickerView().setScaleX(horizontalFlip ? -1f : 1f);
        getStickerView().setScaleY(verticalFlip ? -1f : 1f);

        //Proportion
        if(keepAspectRatio == filterModel.freeResize){
            // keepAspectRatio and freeResize are opposites, so both are rewritten only when they
            // hold the same value.
            filterModel.freeResize = !keepAspectRatio;
            this.keepAspectRatio = keepAspectRatio;
        }

        //Transparency
        setAlphaProperty(alpha);

        //Movement
        if(overlayMovementModel != null){
            // The parent must be a FrameLayout; its size and the sticker's current x and y set
            // where the movement starts.
            int containerWidth = ((FrameLayout)getParent()).getWidth();
            int containerHeight = ((FrameLayout)getParent()).getHeight();
            SerializablePoint viewedSize = new SerializablePoint((int)getStickerView().getX(),
                    (int)getStickerView().getY());

            overlayMovementModel.setPosition(viewedSize, containerWidth, containerHeight);
            filterModel.movement = overlayMovementModel;
            filterModel.movement.startTime = startTime;

            // For an active scroll mode the movement must fit the window. For example, start 1000,
            // end 4000 and a 5000 ms movement give 2500, while a window under 500 ms falls back to
            // 500; other cases pass the current duration back through setDuration.
            if(endTime > 0 && !overlayMovementModel.scrollMode.equals(MediaHelper.ScrollModes.none)){
                if(filterModel.movement.getDuration() > (endTime - startTime)){
                    long newMovementDuration = endTime - startTime - 500;
                    overlayMovementModel.setDuration(newMovementDuration >= 0 ? newMovementDuration : 500);
                }else{
                    overlayMovementModel.setDuration(overlayMovementModel.getDuration());
                }
            } else{
                overlayMovementModel.setDuration(overlayMovementModel.getDuration());
            }

            // Any scroll mode other than none locks the sticker and clears its rotation.
            locked = !overlayMovementModel.scrollMode.equals(MediaHelper.ScrollModes.none);
            if(locked){
                resetRotation();
            }
        }

        if(stickerListener != null && needsFire){
            stickerListener.onOverlaySelected(filterModel);
        }
    }

    @Override
    public void onTrimSelected(long startTime, long endTime) {
        // Only stores the trim; timing and playback are unchanged.
        filterModel.trimStart = startTime;
        filterModel.trimEnd = endTime;
    }

    @Override
    public View getStickerView() {
        return contentView;
    }
}
