/*
 * Shows a still image for the overlay editor, decoded for the area above the bottom bar and laid
 * out to keep the media's aspect ratio, with its background view sharing the same size and offset,
 * which is reported to the listener. A simulated playback clock runs over a duration set through
 * updateDuration. The play button starts a 100 ms self-reposting task that advances position by
 * elapsed wall-clock time, moves the seek bar and notifies the listener, while seeks set position
 * directly. Sizing needs measured views, so it runs after layout; attempts made too early are
 * logged in debugLog and reported on the next bind.
 */
package app.overlay.editor;

import app.util.AppUtils;
import app.util.BitmapLoader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ImagePreviewEditFragment extends EditFragmentBase {

    /**
     * Playback clock in milliseconds: position runs from 0 up to duration, and the seek bar's max
     * is set to duration.
     */
    private long duration = 0;
    private long position = 0;
    private boolean playing = false;
    /**
     * Wall-clock time of the previous tick, so each tick adds only the time elapsed since then.
     */
    private long lastTickTime;
    private ImageView previewImage;
    /**
     * Collects notes from updatePreviewSize when it runs before layout; bindViews reports the
     * notes and then empties the log.
     */
    StringBuilder debugLog = new StringBuilder();
    private void onPlayPauseClick(View view) {
        // The tag records the current state. From "paused" it shows the play drawable, starts the
        // clock from now and posts the first tick. From "playing" it shows the pause drawable and
        // clears playing, which stops the task from re-posting. The listener then hears the new
        // state and the current position.
        if (view.getTag().toString().equals("paused")) {
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play, 0, 0, 0);
            view.setTag("playing");
            playing = true;
            lastTickTime = new Date().getTime();
            view.post(progressTask);
        } else if (view.getTag().toString().equals("playing")) {
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pause, 0, 0, 0);
            view.setTag("paused");
            playing = false;
        }
        if (editor != null) {
            editor.onPlaybackStateChanged(view.getTag().toString().equals("playing"), position);
        }
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (getView() != null){
                long currentTime = new Date().getTime();
                // Example: ticks at 1000 and 1100 ms add 100 ms; a late tick adds its real delay,
                // so position tracks elapsed time rather than the number of ticks.
                position += currentTime - lastTickTime;
                lastTickTime = currentTime;
                // Reaching the end stops playback and reports completion, then rewinds to 0 and
                // returns the controls to the paused state. With duration 0, the first tick ends
                // playback at once.
                if (position >= duration) {
                    playing = false;
                    if(editor != null){
                        editor.onPlaybackStateChanged(false, position);
                        editor.onPlaybackCompleted(media.EditingMedia);
                    }
                    position = 0;
                    ((Button) getView().findViewById(R.id.button_play_pause)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pause, 0, 0, 0);
                    getView().findViewById(R.id.button_play_pause).setTag("paused");
                    ((SeekBar) getView().findViewById(R.id.seekBar)).setProgress((int) position);
                    ((TextView) getView().findViewById(R.id.text_time_video_current)).setText(AppUtils.formatDuration(position));
                } else {
                    ((SeekBar) getView().findViewById(R.id.seekBar)).setProgress((int) position);
                    ((TextView) getView().findViewById(R.id.text_time_video_current)).setText(AppUtils.formatDuration(position));
                    // The task re-posts only while playing, so a pause or seek between ticks ends
                    // the loop after the current tick.
                    if (playing) {
                        getView().postDelayed(progressTask, 100);
                        if(editor != null){
                            editor.onPlaybackPositionChanged(position, false);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void bindViews(View v) {
        previewImage = (ImageView)v.findViewById(R.id.img_Preview);
    try {
        int viewWidth = v.getWidth();
        // Available height excludes the bottom bar; updatePreviewSize uses the same calculation.
        int viewHeight = v.getHeight() - v.findViewById(R.id.bottom_bar).getHeight();

        // A non-empty log means sizing was tried before the view had dimensions. It is sent once,
        // with the current dimensions, and then cleared.
        if (debugLog != null && debugLog.length()>0) {
            debugLog.append("In bindUI:").append(new Date().getTime()).append(" Dimensions=").append(viewWidth).append("x").append(viewHeight);
            String exception = debugLog.toString();
            AppUtils.reportException(new Exception("Exception in EditImagePreviewFragment:" + exception));
            debugLog = new StringBuilder();
        }

        // The bitmap is decoded against the whole area above the bottom bar. Height is passed
        // before width.
        // An image that cannot be read is reported, and the controls below are still wired.
        Bitmap result = null;
        try {
            result = BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(media.EditingMedia.path)), v.getContext(), viewHeight, viewWidth, media.EditingMedia.rotation);
        } catch (Exception decodeError) {
            AppUtils.reportException(decodeError);
        }
        previewImage.setImageBitmap(result);
        // Sizing and the content notification wait for the image view's next layout and skip if
        // the fragment view is gone. The listener removes itself, so they run once per bind.
        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(getView() == null){
                            return;
                        }
                        if(previewImage.getViewTreeObserver().isAlive()){
                            previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        if(editor != null) {
                            editor.onContentSelected(media.EditingMedia);
                        }
                        updatePreviewSize();
                    }
                });
        v.findViewById(R.id.button_play_pause).setOnClickListener((v1) -> onPlayPauseClick(v1));
        // The base wiring of the seek bar and undo/redo buttons comes last, so an exception
        // earlier in this block leaves them unbound.
        super.bindViews(v);
    }
    catch (Exception ex) {
        ex.printStackTrace();
    }
    }
     @Override
    public Rect[] getHighlightRects(boolean isCroppedRect) {
        super.getHighlightRects(isCroppedRect);
        View v = getView();
        if(v == null){
            return null;
        }
        // Returns two rectangles. The first is either the crop area placed at the image's offset
        // or the image's own bounds from the origin. The second holds the image's left and top
        // offsets, with the right and bottom gaps in place of right and bottom.
        Rect[] rects = new Rect[2];
        View cropLayout = v.findViewById(R.id.ed_crop_layout);
        View img = v.findViewById(R.id.img_Preview);
        int cropWidth = cropLayout.getWidth();
        int cropHeight = cropLayout.getHeight();

        // bottomGap and rightGap are the gaps below and to the right of the image inside the crop
        // layout.
        int top = img.getTop();
        int left = img.getLeft();
        int bottomGap = cropLayout.getHeight() - img.getBottom();
        int rightGap = cropLayout.getWidth() - img.getRight();

        if(isCroppedRect) {
            rects[0] = new Rect(left, top, left+cropWidth, top+cropHeight);
        }
        else {
            rects[0] = new Rect(0, 0, img.getWidth(), img.getHeight());
        }

        rects[1] = new Rect(left, top, rightGap, bottomGap);
        return rects;
    }

    @Override
    public FrameLayout.LayoutParams getImageLayoutParams() {
        View v = getView();
        if(v == null){
            return  null;
        }
        return (FrameLayout.LayoutParams) v.findViewById(R.id.img_Preview).getLayoutParams();
    }

    @Override
    public void setMedia(EditMediaModel media) {

        super.setMedia(media);
        // super.setMedia rebinds the views, and the resize then applies the new media's
        // dimensions.
        updatePreviewSize();
    }

    @Override
    public void onSeek(long position)
    {
        if(getView() == null){
            return;
        }
        SeekBar seekBar = ((SeekBar) getView().findViewById(R.id.seekBar));
        // A running clock is stopped by simulating a click on the play button, whose tag is
        // "playing" at this point. The button and listener therefore see a pause before the new
        // position is stored and reported as a user seek.
        if(playing){
            playing = false;
            seekBar.getRootView().findViewById(R.id.button_play_pause).performClick();
        }
        ((TextView)seekBar.getRootView().findViewById(R.id.text_time_video_current)).setText(AppUtils.formatDuration(position));
        this.position = position;
        if(editor != null) {
            editor.onPlaybackPositionChanged(this.position, true);
        }
    }

    private void updatePreviewSize(){
        View v = getView();
        if(v == null){
            return;
        }
        int viewWidth = v.getWidth();
        int viewHeight = v.getHeight() - v.findViewById(R.id.bottom_bar).getHeight();

        // Before layout the sizes are zero, so the attempt is only logged, and the next bindViews
        // reports it.
        if (viewHeight <= 0 || viewWidth <= 0) {
            debugLog.append("Not calling setPreviewSize as view dimensions not determined yet:" + new Date().getTime());
        } else {
            VisualMediaModel media = this.media.EditingMedia;
            if(media == null){
                return;
            }
            int rotationAngle = media.rotation;
            int width = media.width;
            int height = media.height;
            // rotated media: swap width and height
            if(rotationAngle == 90 || rotationAngle == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            int previewWidth, previewHeight;
            int pleft = 0;
            int pright;
            int ptop;
            // Landscape media fill the width and shrink one pixel at a time until the height fits.
            // Example: a 1080x1500 view and 1920x1080 media give ratio 0.5625 and a 1080x607
            // preview, with pleft 0 and ptop 893 on a phone (bottom-aligned) or 446 on a tablet
            // (centred).
            if (width > height) {
                // landscape
                float ratio = (float)height / width;
                previewWidth = viewWidth;
                previewHeight = (int)(previewWidth * ratio);
                while (previewHeight > viewHeight) {
                    previewWidth--;
                    previewHeight = (int)(previewWidth * ratio);
                }pleft = (viewWidth - previewWidth) / 2;

                if (AppUtils.isTablet(v.getContext())) {
                    ptop = (viewHeight - previewHeight) / 2;
                }
                else {
                    ptop = viewHeight - previewHeight;
                }
                pright = 0;
            } else {
                // portrait
                float ratio = (float)width / height;
                // Portrait or square media fill the height and shrink until the width fits.
                // Example: a 1080x1500 view and 1080x1920 media give ratio 0.5625 and an 843x1500
                // preview, with pleft = pright = (1080 - 843) / 2 = 118 and ptop 0.
                previewHeight = viewHeight;
                previewWidth = (int)(previewHeight * ratio);
                while (previewWidth > viewWidth) {
                    previewHeight--;
                    previewWidth = (int)(previewHeight * ratio);
                }
                pleft = (viewWidth - previewWidth) / 2;
                if (AppUtils.isTablet(v.getContext())) {
                    ptop = (viewHeight - previewHeight) / 2;
                }
                else {
                    ptop = viewHeight - previewHeight;
                }
                pright = pleft;
            }

            // pright and the bottom value are passed, but setPreviewSize applies only the start
            // and top margins.
            setPreviewSize(previewWidth, previewHeight, ptop, pleft, pright, 0);
            if(editor != null) {
                editor.onPreviewOffsetChanged(pleft, ptop);
            }
        }
    }

    @Override
    public void refreshPreview() {

        updatePreviewSize();
    }

    @Override
    protected void resetViews(View v) {
        if(v == null){
            return;
        }
        ((SeekBar) v.findViewById(R.id.seekBar)).setProgress(0);
        ((TextView) v.findViewById(R.id.text_time_video_current)).setText("00:00");
        v.findViewById(R.id.button_play_pause).setTag("paused");
        ((Button) v.findViewById(R.id.button_play_pause)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pause, 0, 0, 0);
        ((ImageView) v.findViewById(R.id.img_Preview)).setImageURI(null);
        // The background stays hidden until setBackgroundColorString shows it with a colour.
        v.findViewById(R.id.preview_background)
                .setVisibility(View.INVISIBLE);
        // Rebinding reloads the bitmap for the current media and re-runs sizing after layout.
        bindViews(v);
    }

    @Override
    public void setBackgroundColorString(String color){
        if(getView() == null){
            return;
        }
        // An empty string hides the background. Any other string must be a form that
        // Color.parseColor accepts, or that call throws.
        if(color.length() > 0) {
            getView().findViewById(R.id.preview_background).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.preview_background).setBackgroundColor(Color.parseColor(color));
        } else {
            getView().findViewById(R.id.preview_background).setVisibility(View.INVISIBLE);
        }
    }

    public void updateDuration(boolean isVideo, long duration) {
        if(getView() == null){
            return;
        }
        // A positive video duration only raises the stored duration, so the longest one wins: 5000
        // then 3000 keeps 5000. A positive non-video duration replaces it outright and rewinds to
        // a paused start. Zero or a negative value clears the clock and hides the playback
        // controls.
        if (duration > 0) {
            if (isVideo && duration > this.duration) {
                this.duration = duration;
            } else {
                if(!isVideo){
                    this.duration = duration;
                    position = 0;
                    ((Button) getView().findViewById(R.id.button_play_pause)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pause, 0, 0, 0);
                    ((SeekBar) getView().findViewById(R.id.seekBar)).setProgress(0);
                    getView().findViewById(R.id.button_play_pause).setTag("paused");
                    playing = false;
                    if(editor != null) {
                        editor.onPlaybackPositionChanged(position, true);
                        editor.onPlaybackStateChanged(false, position);
                    }
                }
            }
            getView().findViewById(R.id.button_play_pause).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.text_time_video_current).setVisibility(View.VISIBLE);
            ((SeekBar) getView().findViewById(R.id.seekBar)).setMax((int)this.duration);
        } else {
            this.duration = 0;
            position = 0;
            playing = false;
            ((Button) getView().findViewById(R.id.button_play_pause)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pause, 0, 0, 0);
            getView().findViewById(R.id.button_play_pause).setTag("paused");
            getView().findViewById(R.id.button_play_pause).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.seekBar).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.text_time_video_current).setVisibility(View.INVISIBLE);
        }
    }

    public void setPreviewSize(int width, int height, int pTop, int pLeft, int pRight, int pBottom) {
        View v = getView();

        if(v == null){
            return;
        }
        // The image and its background share one set of params, so the background matches the
        // image's size and offset exactly.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);
        AppUtils.setStartMargin(v.getContext(), frameParams, pLeft);
        frameParams.topMargin = pTop;
        v.findViewById(R.id.img_Preview)
                .setLayoutParams(frameParams);
        v.findViewById(R.id.preview_background)
                .setLayoutParams(frameParams);
        v.findViewById(R.id.preview_background)
                .invalidate();
        v.findViewById(R.id.img_Preview)
                .invalidate();
            try {
                // The old bitmap is released from the view before decoding at the new size. An I/O
                // failure is only printed; other failures are reported along with the current
                // media.
                previewImage.setImageBitmap(null);
                Bitmap result = BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(media.EditingMedia.path)), v.getContext(), height, width, media.EditingMedia.rotation);
                previewImage.setImageBitmap(result);
                previewImage.invalidate();
            }
            catch(IOException ex) {
                ex.printStackTrace();
            } catch(Exception ex){
                AppUtils.reportException(new Exception("Exception in setPreviewSize: current_loaded_media=" + (media == null ? "N/A" : media.toString()) + " Exception:" + ex.getMessage()));
            }
    }
}
