/*
 * Plays a video file as a movable overlay sticker on a TextureView and keeps its playback in step
 * with the base media's timeline. setVideoSource builds the overlay model and binds it. Inflating
 * the layout in initGestureDetector registers this view as the texture's surface listener; the
 * first global layout sizes and centers the preview, and each new surface creates a MediaPlayer,
 * seeks it and prepares it synchronously. Timeline callbacks map a base position p to the overlay
 * position trimStart + p - duration.StartTime and hide the sticker outside its window. Crop is
 * shown as a TextureView transform that enlarges the whole frame and shifts it so only the crop
 * rectangle fills the view; resizing rebuilds that matrix.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.history.HistoryActionType;
import app.history.OverlayEditRequest;

import app.gallery.StickerOverlayFragment;
import app.util.MediaHelper;
import app.util.MediaPlayerWrapper;
import app.util.AppUtils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.EditMediaActivity;
import com.briderio.overlayvideoimage.models.CropAttributes;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;

import java.io.File;
import java.io.IOException;

/**
 * A sticker whose content is a video. The player's lifetime follows the TextureView's surface
 * rather than the view's own lifetime.
 */
public class TextureStickerView extends BaseStickerView implements TextureView.SurfaceTextureListener {

    /**
     * Stays null until the first surface becomes available, and most playback callbacks do nothing
     * while it is null. Once created it is reused: later surfaces release its old player and store
     * a new one.
     */
    private MediaPlayerWrapper playerWrapper;

    /**
     * Wraps the current SurfaceTexture. It is built once per texture and nulled when the texture
     * is destroyed, so the next texture gets its own Surface.
     */
    private Surface surface;

    public TextureStickerView(Context context) {
        super(context);
    }


    /**
     * Must run after the MediaPlayer is stored in the wrapper, since it reads getPlayer().
     * onSurfaceTextureAvailable calls it before prepare().
     */
    private void setupPlayerListeners() {
        playerWrapper.getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                // Half volume first, so a mute chosen before preparation, which setPrepared
                // applies, stays.
                playerWrapper.setVolume(0.5f);
                playerWrapper.setPrepared(true);

                // A non-zero seek position held by the wrapper is applied now that the player can
                // seek, and is reset to 0 further down.
                if (playerWrapper.getSeekPosition() != 0) {
                    playerWrapper.seekTo(playerWrapper.getSeekPosition());
                }

                if (playerWrapper.isPlayPending()) {
                    playerWrapper.play();
                }

                AppUtils.logDebug("TextureStickerView prepared "+filterModel.content.getDuration()+" "+mediaPlayer.getDuration());
                // Reconciles the stored content duration with the real one when the player reports
                // a positive value. Example: player 12000, totalDuration 20000 gives EndTime
                // 12000; with totalDuration 10000 it gives EndTime 10000; with totalDuration 0
                // EndTime is left alone.
                if (filterModel.content.getDuration() != mediaPlayer.getDuration() && mediaPlayer.getDuration()>0){
                    filterModel.content.setDuration(mediaPlayer.getDuration());
                    if (filterModel.totalDuration > mediaPlayer.getDuration()){
                        filterModel.duration.EndTime = mediaPlayer.getDuration();
                    } else if (filterModel.totalDuration>0) {
                        filterModel.duration.EndTime = filterModel.totalDuration;
                    }
                }

                // Clears the pending play and seek so a later preparation does not replay them.
                playerWrapper.setPlayPending(false);
                playerWrapper.setSeekPosition(0);

                playerWrapper.playBriefly();

                // Returning true marks each error as handled, so under MediaPlayer's contract the
                // completion listener is not called for it. The listener is installed only once
                // preparation has finished.
                playerWrapper.getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return true;
                    }
                });
            }
        });
    }


    /**
     * Layout work waits for the first global layout because the container's width and height are
     * still zero before it.
     */
    private void initTextureView(final View view) {
        contentView = view.findViewById(R.id.sticker_view);
        TextureView textureView = (TextureView) contentView;
        textureView.setSurfaceTextureListener(this);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed first so the setup runs once; otherwise every later layout pass would
                // recompute the size and re-apply the saved state.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                active = enabled;

                refreshButtons();

                setPreviewSize(view);

                // Runs after setPreviewSize so the crop matrix and flips apply to the already
                // sized view.
                restoreModelState();

                // Touch handling is attached only after sizing, so gestures never see the
                // zero-size view.
                contentView.setOnTouchListener(TextureStickerView.this);

                invalidate();
            }
        });
    }

    /**
     * Clears all rotation, on the video view, its four buttons and rotationMatrix. onSettingsSaved
     * calls it when a flip is set or when a movement locks the sticker.
     */
    private void resetTransform(){
        targetRotation = 0;
        rotation = 0;
        getStickerView().setRotation(0);
        if (volumeButton != null)
            volumeButton.setRotation(0);
        if (resizeButton != null)
            resizeButton.setRotation(0);
        if (editButton != null)
            editButton.setRotation(0);
        if (deleteButton != null)
            deleteButton.setRotation(0);
        rotationMatrix.reset();
        invalidate();
    }


    // Fits the video into 70% of the container's shorter side, keeping its aspect ratio, and centers it
    private void setPreviewSize(View view){
        // The box starts as the whole container, and only its shorter side is then cut to 70%.
        // Example: a 1000x600 container gives a 1000x420 box; a 1920x1080 video (ratio 0.5625)
        // shrinks from 1000 wide until its height fits, ending at 747x420 with margins x=126,
        // y=90.
        int vw = view.getWidth();
        int vh = view.getHeight();
        int width = view.getWidth();
        int height = view.getHeight();
        int mediaWidth = ((VisualMediaModel)filterModel.content).width;
        int mediaHeight = ((VisualMediaModel)filterModel.content).height;

        if (vh < vw){
            height = (int) (view.getHeight() * 70.0 / 100.0);
        } else {
            width = (int) (view.getWidth() * 70.0 / 100.0);
        }
        int orientation = ((VisualMediaModel)filterModel.content).rotation;

        // Frames shown rotated by a quarter turn swap their width and height before the ratio is
        // computed.
        if (orientation == 90 || orientation == 270) {
            int tempWidth = mediaWidth;
            mediaWidth = mediaHeight;
            mediaHeight = tempWidth;
        }


        int sWidth = 0;
        int sHeight = 0;
        int x = 0;
        int y = 0;

        // Portrait video starts from the box height and narrows; landscape or square video starts
        // from the box width and shortens. Each loop trims one pixel per step until the other side
        // fits.
        if (mediaHeight > mediaWidth){

            aspectRatio = (float) mediaWidth / (float) mediaHeight;
            sHeight = height;
            sWidth = (int) (sHeight * aspectRatio);

            while (sWidth > width){
                sHeight--;
                sWidth = (int) (sHeight * aspectRatio);
            }
            x = (view.getWidth() - sWidth)/2;
            y = (view.getHeight() - sHeight)/2;

        } else {

            aspectRatio = (float) mediaHeight / (float) mediaWidth;
            sWidth = width;
            sHeight = (int) (width * aspectRatio);

            while (sHeight > height){
                sWidth--;
                sHeight = (int) (sWidth * aspectRatio);
            }
            x = (view.getWidth() - sWidth)/2;
            y = (view.getHeight() - sHeight)/2;

        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sWidth, sHeight);
        lp.leftMargin = x;
        lp.topMargin = y;

        // A saved position overrides the centered bounds, while lp still carries the centered
        // margins. Afterwards the saved position is reduced by the centering offset.
        if (filterModel.position != null){
            setBounds(filterModel.position.x, filterModel.position.y, filterModel.size.x, filterModel.size.y);
            filterModel.position.x -= x;
            filterModel.position.y -= y;
        } else {
            setBounds(x, y, sWidth, sHeight);
        }

        contentView.setLayoutParams(lp);
        contentView.invalidate();
        // The rotation hint is shown only for the active sticker.
        if (active)
            showRotationHint(view,lp,0,0);
    }

    @Override
    public void initViews() {

        // Releases any existing player. A new one is created only when a surface becomes
        // available.
        if (playerWrapper != null ) {
            playerWrapper.release();
        }

    }

    @Override
    public void onBeforeDelete(){
        if (playerWrapper != null){
            playerWrapper.release();
        }
    }


    @Override
    public void onContentChanged(GalleryContentModel model) {
        // Rewinds the overlay to its trim start whenever the base content changes.
        if (playerWrapper != null){
            playerWrapper.seekTo((int) filterModel.trimStart);
        }
    }

    @Override
    public void onPlaybackChanged(boolean isPlaying, long currentScrollPosition){
        if (playerWrapper != null){
            // Starts the player only if it is not already playing, so repeated play notifications
            // do not restart it.
            if (isPlaying && !playerWrapper.isPlayingNow()){
                playerWrapper.play();
            } else if (!isPlaying){
                playerWrapper.pause();
                adjustPositionOnPause();
            }
        }
    }


    @Override
    public void seekTo(long currentScrollPosition, boolean byClick){

        if (playerWrapper != null) {
            // The window opens 100 ms before StartTime, floored at 0. Example: StartTime 5000 and
            // EndTime 9000 accept positions 4900..9000. Outside the window the player is paused
            // and hidden only when it is playing or visible, so repeated scroll ticks do no extra
            // work; a click also rewinds it to trimStart.
            if (currentScrollPosition > filterModel.duration.EndTime || currentScrollPosition < Math.max(0, filterModel.duration.StartTime-100)){
                if (playerWrapper.isPlayingNow() || !isHidden()){
                    playerWrapper.pause();
                    setHidden(true);
                    if (byClick)
                        playerWrapper.seekTo((int)filterModel.trimStart);
                }
            } else {
                if (byClick){
                    // Example: trimStart 2000, StartTime 5000, click at 6000 gives a seek to 3000.
                    playerWrapper.seekTo((int)((int) filterModel.trimStart+currentScrollPosition-filterModel.duration.StartTime));
                }

                // Only continuous scrolling resumes playback; a click just seeks.
                if (!byClick && !playerWrapper.isPlayingNow()){
                    playerWrapper.play();
                }
                if (isHidden())
                    setHidden(false);
                updateAnimatedPosition(byClick, currentScrollPosition);
            }
        }
    }

    @Override
    public void restoreModelState() {

        super.restoreModelState();

        // Rebuilds the crop transform from the stored scale and translation, in the same
        // scale-then-translate order applyCrop uses.
        CropAttributes cropAttributes = ((VisualMediaModel) filterModel.content).getCropAttributes();

        if (cropAttributes != null && cropAttributes.isValid()) {

            Matrix matrix = new Matrix();
            matrix.setScale(cropAttributes.getScaleX(), cropAttributes.getScaleY());
            matrix.postTranslate(-cropAttributes.getTranslateX(), -cropAttributes.getTranslateY());
            ((TextureView)getStickerView()).setTransform(matrix);

            getStickerView().invalidate();
        }

        // Flips are shown as a negative view scale. When neither flip is set, the scale is left as
        // the base class restored it.
        if (filterModel.flipHorizontal || filterModel.flipVertical) {
            getStickerView().setScaleX(filterModel.flipHorizontal ? -1 : 1);
            getStickerView().setScaleY(filterModel.flipVertical ? -1 : 1);
        }
    }


    /**
     * The translation reduces to (rect.left, rect.top). Example: dialog 1000x500 and rect
     * (200,100,700,350) give a 500x250 view, scale 2 on both axes and a shift of (-200,-100), so
     * the doubled frame lines up its crop corner with the view origin.
     */
    public void applyCrop(SerializableRect rect, SerializablePoint resolutionOfCropDialog){

        RectF cropRect = new RectF(rect.left,rect.top,rect.right,rect.bottom);

        int newWidth = (int) cropRect.width();
        int newHeight = (int) cropRect.height();

        float scaleX = resolutionOfCropDialog.x / (rect.width());
        float scaleY = resolutionOfCropDialog.y / (rect.height());
        PointF translation = new PointF(resolutionOfCropDialog.x - (rect.width()+ resolutionOfCropDialog.x - rect.right),
                resolutionOfCropDialog.y - (rect.height() + resolutionOfCropDialog.y - rect.bottom));

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(-translation.x, -translation.y);
        ((TextureView)contentView).setTransform(matrix);
        contentView.invalidate();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getStickerView().getLayoutParams();
        lp.width = newWidth;
        lp.height = newHeight;
        getStickerView().setLayoutParams(lp);


        // A scale of exactly 1 on both axes means the rectangle spans the whole dialog, so the
        // crop is dropped instead of stored.
        if (scaleX == 1.0f && scaleY == 1.0f){
            ((VisualMediaModel)filterModel.content).clearCrop();
        } else {
            ((VisualMediaModel)filterModel.content).setCrop(rect, resolutionOfCropDialog);
            ((VisualMediaModel)filterModel.content).getCropAttributes().setMatrixAttributes(scaleX, scaleY, translation.x, translation.y);
        }

        int xView = (int) getStickerView().getX();
        int yView = (int) getStickerView().getY();

        // Buttons are laid out again around the new size at the view's current position.
        layoutButtons(new SerializablePoint(xView, yView), new SerializablePoint(newWidth, newHeight));
    }


    @Override
    public void onSettingsSaved(long startTime, long endTime, boolean aspect, boolean muted, int opacity, int volume,
                                     OverlayMovementModel overlayMovement, boolean flipV, boolean flipH) {

        AppUtils.logDebug("TextureStickerView onOverlaySettingsDefined startTime=" + startTime
                + " endTime=" + endTime + " resizeWithAspectRatio=" + aspect + " muteVideo=" + muted
                + " opacity=" + opacity + " videoVolume=" + volume);

        // Computed before the fields are overwritten. It controls the re-seek and the listener
        // call below.
        boolean durationChanged = filterModel.duration.StartTime != startTime || filterModel.duration.EndTime != endTime;

        filterModel.duration.StartTime = startTime;
        filterModel.duration.EndTime = endTime;

        filterModel.flipHorizontal = flipH;
        filterModel.flipVertical = flipV;

        if (flipH || flipV){
            resetTransform();
        }

        getStickerView().setScaleX(flipH ? -1 : 1);
        getStickerView().setScaleY(flipV ? -1 : 1);

        // Caps the trimmed length to the new window, then makes the window match it. Example:
        // window 1000..4000 with trim 2000..8000 sets trimEnd to 5000 and EndTime to 4000. A trim
        // of 0..2000 instead sets EndTime to 3000. Without a trim, EndTime stays as given.
        long trimDuration = filterModel.trimEnd - filterModel.trimStart;
        if (startTime + trimDuration > filterModel.duration.EndTime) {
            filterModel.trimEnd = (filterModel.trimStart + endTime - startTime);
            trimDuration = filterModel.trimEnd - filterModel.trimStart;
        }

        if (trimDuration > 0) {
            endTime = startTime + trimDuration;
            filterModel.duration.EndTime = endTime;
        }

        // If the base position is still before the window, the overlay waits at trimStart.
        // Otherwise it jumps to the matching offset inside its trim.
        if (durationChanged && getContext() instanceof EditMediaActivity
                && playerWrapper != null){

            long baseMediaCurrentProgress = ((EditMediaActivity)getContext()).getPlaybackPosition();

            if (filterModel.duration.StartTime > baseMediaCurrentProgress){

                playerWrapper.seekTo((int) filterModel.trimStart);

            } else {
                playerWrapper.seekTo(
                        (int)((int) filterModel.trimStart + (baseMediaCurrentProgress - filterModel.duration.StartTime)));
            }
        }

        // With a scroll mode other than none and a movement longer than the window, the movement
        // is shortened to the window minus 500 ms, and to 500 when that is negative. Example:
        // window 3000 and movement 5000 give 2500; a window of 300 gives 500. Otherwise the chosen
        // movement's duration is used.
        if (filterModel.movement != null){
            filterModel.movement.startTime = startTime;
            if (endTime > 0 && !filterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.none)
                    && filterModel.movement.getDuration() > endTime - startTime){
                long diff = (endTime - startTime)-500;
                filterModel.movement.setDuration(diff >= 0 ? diff : 500);
            } else {
                filterModel.movement.setDuration(overlayMovement.getDuration());
            }

            int canvasWidth = ((FrameLayout)getParent()).getWidth();
            int canvasHeight = ((FrameLayout)getParent()).getHeight();
            // The position is stored together with the parent canvas size.
            filterModel.movement.setPosition(new SerializablePoint((int) getStickerView().getX(), (int) getStickerView().getY()), canvasWidth, canvasHeight);

            // A sticker with movement is locked, and its rotation is cleared.
            locked = !overlayMovement.scrollMode.equals(MediaHelper.ScrollModes.none);
            if (locked){
                resetTransform();
            }
        }

        // freeResize is kept as the inverse of aspect, so both fields change only when they
        // currently agree.
        if (aspect == filterModel.freeResize) {
            filterModel.freeResize = !aspect;
            keepAspectRatio = aspect;
        }

        if (muted != ((VideoOverlayFilterModel)filterModel).muted) {
            playerWrapper.setMuted(muted);
            ((VideoOverlayFilterModel)filterModel).muted = muted;
        }

        if (volume != ((VideoOverlayFilterModel)filterModel).volume) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am!=null) {
                // Example: a device maximum of 15 and a volume of 5 give 1 - ln10/ln15 ≈ 0.15, and
                // a volume of 0 gives 0. A volume above the maximum takes the log of a negative
                // number, which is NaN, so full gain is used.
                int deviceMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Logarithmic mapping of the chosen volume step to the player's gain
                float playerVolume = (float) (1 - Math.log(deviceMaxVolume - volume) / Math.log(deviceMaxVolume));
                if (!Float.isNaN(playerVolume)) {
                    playerWrapper.setVolume(playerVolume);
                } else {
                    playerWrapper.setVolume(1f);
                }
                ((VideoOverlayFilterModel)filterModel).volume = volume;
            }
        }

        // Opacity is applied on every save, whether or not it changed.
        setAlphaProperty(opacity);

        // Listeners are told about the overlay only when its window moved.
        if (stickerListener != null && durationChanged) {
            stickerListener.onOverlaySelected(filterModel);
        }
    }

    @Override
    public void onCropSelected(SerializableRect rect, SerializablePoint resolutionOfCropDialog){

        // Records an edit in the history holding the old and new crop, so it can be undone.
        if (stickerListener != null) {

            CropAttributes cropAttributes = ((VisualMediaModel) filterModel.content).getCropAttributes();

            OverlayEditRequest data = new OverlayEditRequest();
            data.id = getModelId();

            SerializableRect cropRect;

            // With no crop yet, the old value is the full dialog rectangle.
            if (cropAttributes == null) {
                cropRect = new SerializableRect(0, 0, resolutionOfCropDialog.x, resolutionOfCropDialog.y);
                cropRect.copyCoordinates(true);
            } else {
                cropRect = cropAttributes.getCropRect();
            }

            data.oldValue = new CropAttributes(cropRect, resolutionOfCropDialog);

            data.newValue = new CropAttributes(rect, resolutionOfCropDialog);

            stickerListener.onStickerAttributeChanged(HistoryActionType.EDIT, getModelId(), data, this);
        }


        // The crop is applied whether or not a listener records it.
        applyCrop(rect, resolutionOfCropDialog);
    }


    public void setVideoSource(String pathname, int width, int height, int orientation,
                               long lastModified, boolean isUrl, long baseMediaDuration,
                               long startTime, long endTime, StickerOverlayFragment fragment) {

        AppUtils.logDebug("TextureStickerView setVideo "+pathname+" "+width+" "+height+" "+orientation
                +" "+lastModified+" "+isUrl+" "+baseMediaDuration+" "+startTime+" "+endTime);

        // This local variable shadows the inherited filterModel field, and bindModel receives it.
        VideoOverlayFilterModel filterModel = new VideoOverlayFilterModel();

        filterModel.mediaType = 87;
        filterModel.totalDuration = baseMediaDuration;
        filterModel.content = new VisualMediaModel(new File(pathname).getName(), pathname, -1L, 87);
        filterModel.content.setDuration(lastModified);
        ((VisualMediaModel)filterModel.content).width = width;
        ((VisualMediaModel)filterModel.content).height = height;
        ((VisualMediaModel)filterModel.content).rotation = orientation;
        ((VisualMediaModel)filterModel.content).isUrl = isUrl;

        // The timeline window comes straight from the caller. The trim fields are left at their
        // defaults.
        filterModel.duration = new FilterDuration();
        filterModel.duration.StartTime = startTime;
        filterModel.duration.EndTime = endTime;

        bindModel(filterModel, fragment);
    }

    @Override
    public void onTrimSelected(long startTime, long endTime) {
        AppUtils.logDebug("TextureStickerView onVideoTrimSettingsDefined startTime=" + startTime
                + " endTime=" + endTime);
        // Compared before assignment, so listeners are notified only for a real change.
        boolean stickerChanged = filterModel.trimStart != startTime || filterModel.trimEnd != endTime;

        filterModel.trimStart = startTime;
        filterModel.trimEnd = endTime;

        // The window keeps its start and takes the trimmed length. Example: StartTime 5000 with
        // trim 1000..4000 gives EndTime 8000.
        filterModel.duration.EndTime = filterModel.duration.StartTime + (endTime - startTime);

        if (playerWrapper != null && playerWrapper.getPlayer() != null && getContext() instanceof EditMediaActivity){

            long baseMediaCurrentProgress = ((EditMediaActivity)getContext()).getPlaybackPosition();

            long toSeek = baseMediaCurrentProgress - filterModel.duration.StartTime;

            // Example, using the values above: a base position of 6000 seeks to 2000 and shows the
            // sticker; a base position of 9000 would need 5000, which is past trimEnd, so the
            // sticker is paused and hidden.
            if (filterModel.trimStart + toSeek < filterModel.trimEnd) {
                playerWrapper.seekTo((int) ((int) filterModel.trimStart + toSeek));
                if (isHidden()){
                    setHidden(false);
                }
            } else {
                playerWrapper.pause();
                setHidden(true);
            }
        }

        if (stickerListener != null && stickerChanged) {
            stickerListener.onOverlaySelected(filterModel);
        }
    }

    @Override
    public View getStickerView() {
        return contentView;
    }


    @Override
    protected int widthToHeight(int height){

        // Without a crop, or with a zero ratio (which would also divide by zero), the base
        // computation is used. Otherwise the argument is multiplied by the cropped-area ratio when
        // the crop is wider than tall, and divided by it when not.
        CropAttributes cropAttributes = ((VisualMediaModel) filterModel.content).getCropAttributes();

        if (cropAttributes == null || cropAttributes.getCroppedAreaAspectRatio() == 0){
            return super.widthToHeight(height);
        }

        return (int) (cropAttributes.getCropRect().width() > cropAttributes.getCropRect().height() ?
                height * cropAttributes.getCroppedAreaAspectRatio() : height / cropAttributes.getCroppedAreaAspectRatio());
    }


    @Override
    protected int heightToWidth(int width){

        // Mirror of widthToHeight: multiplies when the crop is taller than wide and divides
        // otherwise, falling back to the base class without a usable crop.
        CropAttributes cropAttributes = ((VisualMediaModel) filterModel.content).getCropAttributes();

        if (cropAttributes == null || cropAttributes.getCroppedAreaAspectRatio() == 0){
            return super.heightToWidth(width);
        }

        return (int) (cropAttributes.getCropRect().width() < cropAttributes.getCropRect().height() ?
                width * cropAttributes.getCroppedAreaAspectRatio() : width / cropAttributes.getCroppedAreaAspectRatio());
    }




    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface_texture, int i, int i1) {

        // A surface arriving again reuses the wrapper but releases its previous player before
        // storing a new one.
        if (playerWrapper == null){
            playerWrapper = new MediaPlayerWrapper();
        } else {
            playerWrapper.release();
        }


        try {

            MediaPlayer player = new MediaPlayer();
            // stored first, so a path that cannot be opened still leaves the player to release
            playerWrapper.setPlayer(player);
            player.setDataSource(filterModel.content.path);

            setupPlayerListeners();

            // An existing Surface is reused, since it is cleared only when the texture is
            // destroyed.
            if (TextureStickerView.this.surface == null){
                TextureStickerView.this.surface = new Surface(surface_texture);
            }

            playerWrapper.getPlayer().setSurface(TextureStickerView.this.surface);

            try {

                if (getContext() instanceof EditMediaActivity) {

                    // The seek defaults to the trim start and follows the base position only when
                    // that position is inside the window. Example: trimStart 2000, window
                    // 5000..9000, base 6500 gives a seek to 3500.
                    int seekPosition = (int) filterModel.trimStart;

                    long baseMediaCurrentProgress = ((EditMediaActivity) getContext()).getPlaybackPosition();
                    if (baseMediaCurrentProgress <= filterModel.duration.EndTime &&
                            baseMediaCurrentProgress >= filterModel.duration.StartTime) {
                        seekPosition = (int) ((int) filterModel.trimStart + baseMediaCurrentProgress - filterModel.duration.StartTime);
                    }
                    playerWrapper.seekTo(seekPosition);

                    AppUtils.logDebug("TextureStickerView onSurfaceTextureAvailable baseMediaCurrentProgress=" + baseMediaCurrentProgress + " seekPosition=" + seekPosition);
                }

                // MediaPlayer.prepare() is synchronous and blocks the calling thread until the
                // file is opened.
                playerWrapper.getPlayer().prepare();

            } catch (IllegalArgumentException | IllegalStateException e) {
                // A failed prepare is reported; the player stays unprepared
                AppUtils.reportException(e);
            }


        } catch (IOException e) {
            // An IOException from setDataSource or prepare is only printed, so the player stays
            // unprepared.
            e.printStackTrace();
        }

    }



    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released, but the wrapper is kept for the next surface.
        if (playerWrapper != null){
            playerWrapper.release();
        }
        TextureStickerView.this.surface = null;
        // Returning true lets TextureView release the SurfaceTexture itself once this callback
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }


    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void initGestureDetector(Context context) {

        // The texture layout is inflated into this view before super runs, so contentView exists
        // once gesture setup begins.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater != null) {
            final View view = mInflater.inflate(R.layout.view_texture_layout, this);
            initTextureView(view);
            // Lets this view draw itself; ViewGroups skip drawing by default.
            setWillNotDraw(false);
        }
        super.initGestureDetector(context);
    }


    @Override
    protected void setStickerViewHeight(int value) {

        // With a crop, the transform is rebuilt for the new height before the base class resizes
        // the view. Example: dialog 1000x500, crop (200,100,700,350), width 500, new height 300
        // gives a full frame of 1000x600, offset (200,120) and scale 2 on both axes.
        CropAttributes cropAttributes = ((VisualMediaModel) filterModel.content).getCropAttributes();
        if (cropAttributes != null && cropAttributes.getCroppedAreaAspectRatio() > 0){
            int width = getStickerView().getLayoutParams().width;
            SerializablePoint resolutionOfCropDialog = ((VisualMediaModel)filterModel.content)
                    .getCropAttributes().getResolutionOfCropDialog();

            int fullWidth = (int)(resolutionOfCropDialog.x / cropAttributes.getCropRect().width() * width);
            int fullHeight = (int)(resolutionOfCropDialog.y / ((cropAttributes.getCropRect().height())) * value);

            int fullLeft =
                    (int)((cropAttributes.getCropRect().left / resolutionOfCropDialog.x) * fullWidth);
            int fullTop =
                    (int)((cropAttributes.getCropRect().top / resolutionOfCropDialog.y) * fullHeight);

            RectF cropRect = new RectF(fullLeft,fullTop,fullLeft+width,fullTop+value);

            float scaleX = fullWidth / cropRect.width();
            float scaleY = fullHeight / cropRect.height();
            // This reduces to (fullLeft, fullTop), so only the visible crop window
            // shows in the resized view.
            PointF translation = new PointF(fullWidth - (cropRect.width()+ fullWidth - cropRect.right),
                    fullHeight - (cropRect.height() + fullHeight - cropRect.bottom));

            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(-translation.x, -translation.y);
            ((TextureView)contentView).setTransform(matrix);
            contentView.invalidate();

            // The stored matrix attributes are updated so restoreModelState reproduces the resized
            // crop.
            cropAttributes.setMatrixAttributes(scaleX, scaleY, translation.x, translation.y);
        }
        super.setStickerViewHeight(value);
    }

    @Override
    protected void setStickerViewWidth(int value) {

        CropAttributes cropAttributes = ((VisualMediaModel) filterModel.content).getCropAttributes();
        // Mirror of setStickerViewHeight with width as the changing side. The full frame is the
        // size the whole video needs for the crop to span the view, here computed from the new
        // width and the current height.
        if (cropAttributes != null && cropAttributes.getCroppedAreaAspectRatio() > 0){
            int height = getStickerView().getLayoutParams().height;
            SerializablePoint resolutionOfCropDialog = ((VisualMediaModel)filterModel.content)
                    .getCropAttributes().getResolutionOfCropDialog();

            int fullWidth = (int)(resolutionOfCropDialog.x / cropAttributes.getCropRect().width() * value);
            int fullHeight = (int)(resolutionOfCropDialog.y / ((cropAttributes.getCropRect().height())) * height);

            int fullLeft =
                    (int)((cropAttributes.getCropRect().left / resolutionOfCropDialog.x) * fullWidth);
            int fullTop =
                    (int)((cropAttributes.getCropRect().top / resolutionOfCropDialog.y) * fullHeight);

            RectF cropRect = new RectF(fullLeft,fullTop,fullLeft+value,fullTop+height);

            float scaleX = fullWidth / cropRect.width();
            float scaleY = fullHeight / cropRect.height();
            PointF translation = new PointF(fullWidth - (cropRect.width()+ fullWidth - cropRect.right),
                    fullHeight - (cropRect.height() + fullHeight - cropRect.bottom));

            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(-translation.x, -translation.y);
            ((TextureView)contentView).setTransform(matrix);
            contentView.invalidate();

            // Keeps the stored attributes in step with the transform just applied.
            cropAttributes.setMatrixAttributes(scaleX, scaleY, translation.x, translation.y);
        }
        super.setStickerViewWidth(value);
    }

}
