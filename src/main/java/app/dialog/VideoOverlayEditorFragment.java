/*
 * Plays a chosen video inside a dialog with a seek bar and a play/pause button, and sends the crop
 * rectangle the user draws over it to a CropCallback on Done. Setup happens in stages.
 * onViewCreated waits for the first global layout before binding listeners, and that binding
 * registers this fragment as the TextureView's surface listener. When the surface is ready, a
 * MediaPlayer is created for the model's path, its listeners are set, the texture and crop views
 * are sized to the video, and prepare is called. The play button's tag ("playing" or "paused")
 * holds the UI state. The click, seek and player callbacks share progressUpdater, the seeking flag
 * and the player wrapper, while onPause and onResume save and restore position and play state.
 */
package app.dialog;

import app.callback.CropCallback;
import app.util.DialogUtils;
import app.util.MediaPlayerWrapper;
import app.util.AppUtils;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.components.CropOverlayView;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.io.IOException;

public class VideoOverlayEditorFragment extends DialogFragment implements TextureView.SurfaceTextureListener {
    /**
     * Set only by newInstance, so a rebuilt fragment has none and dismisses itself in
     * onCreateView.
     */
    private CropCallback listener;
    private TextureView textureView;
    private Surface surface;
    /**
     * Stays null until the surface becomes available, which is why the click, seek and lifecycle
     * handlers check it first.
     */
    private MediaPlayerWrapper player;
    /**
     * If it is true when a seek completes, playback restarts and the flag clears; seekTo clears it
     * before every seek.
     */
    private boolean seeking = false;
    /**
     * Position and play state captured in onPause and restored in onResume.
     */
    private int savedProgress;
    private boolean wasPlaying;

    /**
     * Copies the current position into the seek bar and time label and reposts itself every 100 ms
     * only while the player is playing, so it stops after a pause or once the view is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (getView() != null) {
                int currentProgress = player.getCurrentPosition();
                ((SeekBar) getView().findViewById(R.id.videoSeekBar)).setProgress(currentProgress);
                ((TextView) getView().findViewById(R.id.videoProgressText)).setText(AppUtils.formatDuration(currentProgress));
                if (player.isPlayingNow()) {
                    getView().postDelayed(this, 100);
                }
            }
        }
    };

    /**
     * Only the prepared listener is installed here directly; the seek-complete, completion and
     * error listeners are attached inside it, so they exist only after preparation finishes.
     */
    private void setupPlayerListeners() {
        player.getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                player.setPrepared(true);


                // A seek stored in the wrapper before preparation is applied now and then cleared.
                if (player.getSeekPosition() != 0) {
                    player.seekTo(player.getSeekPosition());
                }
                // a play pressed before preparation plays now; otherwise a short play shows a frame
                final boolean playRequested = player.isPlayPending();
                player.setPlayPending(false);
                player.setSeekPosition(0);

                if (playRequested)
                {
                    player.play();
                }
                else
                    player.playBriefly();

                // The seek bar range is the duration in milliseconds, the same unit as the
                // positions passed to seekTo.
                if (getView() != null) {
                    ((SeekBar) getView().findViewById(R.id.videoSeekBar)).setMax(mp.getDuration());
                }

                player.getPlayer().setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {

                        // Refreshes the progress display after every seek; when nothing is playing
                        // the runnable runs once and does not repost.
                        OverlayMediaApplication.runOnUiThread(progressUpdater);

                        if (seeking) {

                            if (getView() != null) {
                                startPlaybackFor(getView().findViewById(R.id.videoPlayTest));
                            }

                            seeking = false;
                        }
                    }
                });

                player.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (getView() != null) {

                            // With the tag set to "playing", the click makes the play button
                            // handler pause and show the play icon, and then the position rewinds
                            // to zero.
                            getView().findViewById(R.id.videoPlayTest).setTag("playing");
                            getView().findViewById(R.id.videoPlayTest).performClick();
                            player.seekTo(0);
                            ((SeekBar) getView().findViewById(R.id.videoSeekBar)).setProgress(0);
                            ((TextView) getView().findViewById(R.id.videoProgressText)).setText(AppUtils.formatDuration(player.getCurrentPosition()));
                        }
                    }
                });
                player.getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // The code name only decides whether the dialog appears: codes not listed
                        // leave it empty and show nothing, and the user sees only the generic
                        // could-not-be-played text.
                        String title = "";
                        String errorMessage = "";

                        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                            errorMessage = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                            errorMessage = "MEDIA_ERROR_SERVER_DIED";
                        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                            switch (extra) {
                                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                    errorMessage = "MEDIA_ERROR_MALFORMED";
                                    break;
                                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                    errorMessage = "MEDIA_ERROR_TIMED_OUT";
                                    break;
                                default:
                                    errorMessage = "MEDIA_ERROR_UNKNOWN";
                            }
                        }

                        if (errorMessage.length() > 0) {

                            DialogUtils.showMessageDialogWithAction(getActivity(), title, getString(R.string.video_could_not_be_played), getString(R.string.ok), new Runnable() {
                                @Override
                                public void run() {

                                    // The OK action releases the underlying MediaPlayer, while the
                                    // wrapper still holds that MediaPlayer.
                                    if (player != null && player.getPlayer() != null) {
                                        player.getPlayer().release();
                                    }
                                }
                            });
                        }

                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Runs from the first global layout, so every handler and the surface listener, which is set
     * last, is attached only after the root has been laid out.
     */
    private void bindListeners(final View rootView) {
        rootView.findViewById(R.id.btnVideoCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.btnVideoDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    CropOverlayView cropOverlayView = v.getRootView().findViewById(R.id.cropOverlayView);
                    // The crop is sent as the overlay view's bounding rectangle together with its
                    // control resolution.
                    listener.onCropSelected(new SerializableRect(cropOverlayView.getBoundingRect()), cropOverlayView.getControlResolution());
                }
                dismiss();
            }
        });

        this.textureView = rootView.findViewById(R.id.textureView);

        rootView.findViewById(R.id.videoPlayTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // The tag chooses the action: "paused" shows the pause icon and starts
                    // playback, "playing" shows the play icon and pauses; any other tag does
                    // nothing.
                    if (v.getTag().toString().equals("paused")) {
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pause_36, 0, 0, 0);

                        startPlaybackFor(v);
                    } else if (v.getTag().toString().equals("playing")) {
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_play_36, 0, 0, 0);
                        player.pause();
                        v.setTag("paused");
                    }
                } else {
                    // Before the surface exists there is no player, so a press only shows a toast.
                    AppUtils.showToastWithCancel(getString(R.string.video_player_preparing), 1, 1);
                }
            }
        });

        ((SeekBar) rootView.findViewById(R.id.videoSeekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progressUpdater's setProgress calls also reach this listener, with fromUser
                // false; ignoring them keeps those updates from starting seeks.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        textureView.setSurfaceTextureListener(this);
    }

    /**
     * The model goes into the arguments, where fitVideoToView and onSurfaceTextureAvailable read
     * it.
     */
    public static VideoOverlayEditorFragment newInstance(VisualMediaModel selectedMediaModel, CropCallback listener) {
        VideoOverlayEditorFragment fragment = new VideoOverlayEditorFragment();
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putSerializable("IntentData_Overlay_Editor", selectedMediaModel);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds the largest size with the video's aspect ratio that fits the root width and the height
     * of video_button_container, centres it with margins, and gives the crop overlay the same size
     * and offsets.
     */
    private void fitVideoToView() {
        View rootView = getView();
        if (rootView != null) {
            int parentWidth = rootView.getWidth();

            int availableHeight = rootView.findViewById(R.id.video_button_container).getHeight();


            VisualMediaModel model = (VisualMediaModel) getArguments().getSerializable("IntentData_Overlay_Editor");
            int videoRotation = model.rotation;
            int videoWidth = model.width;
            int videoHeight = model.height;

            // At 90 or 270 degrees the frame shows sideways, so width and height swap through
            // their sum: for 1920 and 1080 the sum is 3000, the height becomes 1920 and the width
            // 1080.
            if (videoRotation == 90 || videoRotation == 270) {
                //move the width to height and height to width
                int tmp = videoWidth + videoHeight;
                videoHeight = tmp - videoHeight;
                videoWidth = tmp - videoHeight;
            }

            int targetVideoWidth;
            int targetVideoHeight;
            int targetVideoTopMargin;
            int targetVideoStartMargin;
            // Starts at full width and narrows one pixel at a time until the height fits. For
            // 1080x1920 in a 1000x1500 area the ratio is about 1.778, the loop stops at width 844
            // with height 1500, and the margins are 78 and 0.
            if (videoHeight > videoWidth)//taller than wide
            {
                float heightToWidthRatio = (float) videoHeight / videoWidth;

                targetVideoWidth = parentWidth;
                targetVideoHeight = (int) (targetVideoWidth * heightToWidthRatio);
                while (targetVideoHeight > availableHeight) {
                    targetVideoWidth--;
                    targetVideoHeight = (int) (targetVideoWidth * heightToWidthRatio);
                }

                targetVideoStartMargin = (parentWidth - targetVideoWidth) / 2;
                targetVideoTopMargin = (availableHeight - targetVideoHeight) / 2;

            } else //equal or wider than tall
            {
                // Starts at full height and lowers one pixel at a time until the width fits. For
                // 1920x1080 in a 1000x1500 area, height 563 gives width 1000, so the margins are 0
                // and 468.
                float widthToHeightRatio = (float) videoWidth / videoHeight;

                targetVideoHeight = availableHeight;
                targetVideoWidth = (int) (targetVideoHeight * widthToHeightRatio);

                while (targetVideoWidth > parentWidth) {
                    targetVideoHeight--;
                    targetVideoWidth = (int) (targetVideoHeight * widthToHeightRatio);
                }

                targetVideoStartMargin = (parentWidth - targetVideoWidth) / 2;
                targetVideoTopMargin = (availableHeight - targetVideoHeight) / 2;
            }

            // New params replace the texture view's size and offsets, and the invalidate asks it
            // to redraw.
            FrameLayout.LayoutParams textureLayout = new FrameLayout.LayoutParams(targetVideoWidth, targetVideoHeight);
            AppUtils.setStartMargin(rootView.getContext(), textureLayout, targetVideoStartMargin);
            textureLayout.topMargin = targetVideoTopMargin;

            rootView.findViewById(R.id.textureView).setLayoutParams(textureLayout);
            rootView.findViewById(R.id.textureView).invalidate();

            CropOverlayView cropOverlayView = rootView.findViewById(R.id.cropOverlayView);
            // The crop area gets a free aspect ratio and is reset, and its bitmap rectangle starts
            // at 0,0 because the overlay itself is moved by the same margins as the video.
            cropOverlayView.setFixedAspectRatio(false);
            cropOverlayView.resetCropOverlayView();

            cropOverlayView.setBitmapRect(new Rect(0, 0, targetVideoWidth, targetVideoHeight));

            FrameLayout.LayoutParams cropOverlayLayout = (FrameLayout.LayoutParams) cropOverlayView.getLayoutParams();
            cropOverlayLayout.topMargin = targetVideoTopMargin;
            AppUtils.setStartMargin(rootView.getContext(), cropOverlayLayout, targetVideoStartMargin);
        }
    }

    /**
     * Sets the tag so the next click pauses, then posts the updater; the icon changes only in the
     * click handler.
     */
    private void startPlaybackFor(View v) {
        player.play();
        v.setTag("playing");
        v.post(progressUpdater);
    }

    /**
     * If playing, this pauses and then clicks the play button, whose tag is still "playing", so
     * the handler shows the play icon and leaves the tag "paused". Clearing seeking stops the
     * seek-complete callback from restarting playback, so a seek made here ends paused.
     */
    public void seekTo(long position) {
        if (player != null && getView() != null) {
            SeekBar videoSeekBar = getView().findViewById(R.id.videoSeekBar);
            if (player.isPlayingNow()) {
                player.pause();
                videoSeekBar.getRootView().findViewById(R.id.videoPlayTest).performClick();
            }
            seeking = false;
            player.seekTo((int) position);
            ((TextView) videoSeekBar.getRootView().findViewById(R.id.videoProgressText)).setText(AppUtils.formatDuration(position));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, has lost its sticker, so it closes
        // instead of saving to nothing.
        if (listener == null) dismiss();
        return inflater.inflate(R.layout.editor_video_overlay, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // reset and release each have their own catch, so if one throws, the other still runs and
        // the wrapper is still cleared.
        if (player != null) {
            if (player.getPlayer() != null) {
                try {
                    player.getPlayer().reset();
                } catch (Exception e2) {
                }
                try {
                    player.getPlayer().release();
                } catch (Exception e2) {
                }

                player.setPlayer(null);
                player.setPrepared(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            // Saved before pausing, so wasPlaying reflects the state the user left.
            savedProgress = player.getCurrentPosition();
            wasPlaying = player.isPlayingNow();
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // Restores only when something was saved. The tag is forced to "paused" so that the
            // click below, when the player is ready, takes the paused branch, shows the pause icon
            // and runs startPlaybackFor, which starts the updater.
            if (wasPlaying || savedProgress > 0)
            {
                if (player != null) {
                    player.seekTo(savedProgress);

                    ((SeekBar) getView().findViewById(R.id.videoSeekBar)).setProgress(savedProgress);
                    ((TextView) getView().findViewById(R.id.videoProgressText)).setText(AppUtils.formatDuration(savedProgress));
                    getView().findViewById(R.id.videoPlayTest).setTag("paused");

                    if (wasPlaying && player.isReady()) {
                        player.play();
                        getView().findViewById(R.id.videoPlayTest).performClick();
                    }
                }
            }

            if (textureView != null) {
                textureView.invalidate();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each time a surface appears, a new wrapper replaces the old one, and it is non-null even
        // if setDataSource throws below.
        player = new MediaPlayerWrapper();
        try {
            GalleryContentModel model = (VisualMediaModel) getArguments().getSerializable("IntentData_Overlay_Editor");

            MediaPlayer newPlayer = new MediaPlayer();

            newPlayer.setDataSource(model.path);
            player.setPlayer(newPlayer);

            // The listeners are set before prepare so the prepared callback is in place, and the
            // view is sized from the model's stored size, not the player's.
            setupPlayerListeners();

            this.surface = new Surface(surface);
            player.getPlayer().setSurface(this.surface);
            fitVideoToView();
            try {
                // A prepare that throws IllegalArgumentException or IllegalStateException is
                // caught here, so the surface setup still finishes.
                player.getPlayer().prepare();
            } catch (IllegalArgumentException | IllegalStateException e) {
                // a failed prepare leaves the player unprepared
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.release();
        }
        this.surface = null;

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The listener removes itself on the first layout pass; the isAlive check is there because
        // removing from a dead observer throws. As a result, bindListeners and fitVideoToView's
        // size reads run only after the views have real sizes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = rootView.getViewTreeObserver();
                if (obs.isAlive()) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                bindListeners(rootView);
            }
        });
    }
}
