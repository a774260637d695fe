/*
 * Plays the video being edited on a TextureView and keeps a play button, seek bar and time label
 * in step with the player, while reporting position, play state and preview offset to the editor.
 * A MediaPlayer is built in setMedia when a surface already exists, or else in
 * onSurfaceTextureAvailable; both paths call setupPlayerListeners before prepare, and the prepared
 * callback fixes duration, pending seek, volume and seek bar range. The play button's tag,
 * "paused" or "playing", is the shared playback state: completion, onSeek and onResume set it and
 * then call performClick to go through onLeftButtonClick. updateVideoLayout sizes the video into
 * the space above the controls, guarded by layoutPending, and onPause saves position and state for
 * onResume and onSaveInstanceState.
 */
package app.overlay.editor;

import app.util.DialogUtils;
import app.util.MediaPlayerWrapper;
import app.util.AppUtils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.io.IOException;
import java.util.Date;

public class VideoEditFragment extends EditFragmentBase implements TextureView.SurfaceTextureListener {
    private MediaPlayerWrapper player;

    private TextureView textureView;
    /**
     * Position captured in onPause; onResume seeks back to it, and onSurfaceTextureAvailable hands
     * it to an existing wrapper as its pending seek.
     */
    private int savedPosition;
    private boolean wasPlaying;
    private Surface surface;

    /**
     * True while the video view still needs sizing; only applyLayoutParams clears it, and only
     * when the fragment has a view.
     */
    private boolean layoutPending = true;
    /**
     * Time in milliseconds of the seek issued from onPrepared, or 0; onSeekComplete uses it to
     * tell that seek apart from user seeks.
     */
    private long lastSeekTime;
    /**
     * When set, the next user seek completion restarts playback through the play button.
     */
    private boolean resumeAfterSeek = false;

    // Refreshes the seek bar and the time label while the video is playing
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops silently once the view is gone, so a queued run after teardown does nothing.
            if (getView() != null) {
                int position = player.getCurrentPosition();
                ((SeekBar) getView().findViewById(R.id.seekBar)).setProgress(position);
                ((TextView) getView().findViewById(R.id.CurrentTime)).setText(AppUtils.formatDuration(position));
                // Reposting only while the player reports playing means a pause ends the 100 ms
                // loop without explicit removal.
                if (player.isPlayingNow()) {
                    getView().postDelayed(this, 100L);
                    if (editor != null)
                        editor.onPlaybackPositionChanged(position, false);
                }
            }
        }
    };

    private void onLeftButtonClick(View view){
        if(player != null) {
            // The tag decides the branch: "paused" starts playback, "playing" pauses, and any
            // other tag changes nothing before the editor is notified.
            if (view.getTag().toString().equals("paused")) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pause_36, 0, 0, 0);
                startPlayback(view);
            } else if (view.getTag().toString().equals("playing")) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_play_36, 0, 0, 0);
                player.pause();
                view.setTag("paused");
            }
            // Reads the tag after the branch, so the editor gets the new state, not the one that
            // was clicked.
            if (editor != null)
                editor.onPlaybackStateChanged(view.getTag().toString().equals("playing"), player.getCurrentPosition());
        }
        else
            AppUtils.showToastWithCancel(getString(R.string.video_player_preparing), 1, 1);
    }

    /**
     * Posting progressUpdater starts the repeating seek bar refresh that keeps itself going while
     * the player plays.
     */
    private void startPlayback(View view) {
        player.play();
        view.setTag("playing");
        view.post(progressUpdater);
    }

    private void setupPlayerListeners() {
        player.getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                player.setPrepared(true);
                // The stored duration is replaced by the player's only when it is at most 900, the
                // player's value is positive and the two differ.
                if(media.EditingMedia.getDuration() <= 900 && mediaPlayer.getDuration() > 0 && mediaPlayer.getDuration() != media.EditingMedia.getDuration()) {
                    media.EditingMedia.setDuration(mediaPlayer.getDuration());
                }

                // A non-zero seek position was left by onSurfaceTextureAvailable; stamping
                // lastSeekTime marks this seek so its completion does not act like a user seek.
                if (player.getSeekPosition() != 0) {
                    lastSeekTime = new Date().getTime();
                    player.seekTo(player.getSeekPosition());
                }

                if (editor != null)
                    editor.onContentSelected(media.EditingMedia);

                if (media.BaseVideoVolume != null && getActivity() != null) {
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

                    if(audioManager != null) {
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                        float volume;

                        // Maps the stream volume onto a logarithmic gain; with a maximum of 15, a
                        // level of 0 gives 1 - ln15/ln15 = 0, 7 gives 1 - ln8/ln15 ≈ 0.23, and 14
                        // gives 1 - ln1/ln15 = 1.
                        volume = (float) (1 - Math.log(maxVolume -
                                media.BaseVideoVolume)/Math.log(maxVolume));

                        // A NaN result, e.g. when the volume is above the maximum, or infinity at
                        // the maximum, falls back to full volume 1.
                        if(Float.isNaN(volume) || Float.isInfinite(volume))
                            volume = 1;

                        player.setVolume(volume);
                    }
                }

                // The pending flag and seek position are cleared here so the seek just issued is
                // not repeated; play then runs only if the wrapper reports a pending play after
                // playBriefly.
                player.setPlayPending(false);
                player.setSeekPosition(0);
                player.playBriefly();
                if(player.isPlayPending())
                    player.play();
                if(getView() != null) {
                    SeekBar videoSeekBar = getView().findViewById(R.id.seekBar);

                    // Seek bar units match the player's positions, so progress values from
                    // getCurrentPosition map directly.
                    videoSeekBar.setMax(mediaPlayer.getDuration());
                }
                player.getPlayer().setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        // A completion with a non-zero lastSeekTime belongs to the seek from
                        // onPrepared and only clears the stamp; if it arrives in the same
                        // millisecond the difference is 0 and it is handled like a user seek.
                        if(Math.abs(lastSeekTime - new Date().getTime()) > 0 && lastSeekTime > 0) {
                            lastSeekTime = 0;
                        } else {
                            // Drops any queued progress update so a stale position does not
                            // overwrite the seek target on the bar.
                            if (getView() != null)
                                getView().removeCallbacks(progressUpdater);
                            if(resumeAfterSeek) {
                                if (getView() != null)
                                    startPlayback(getView().findViewById(R.id.butPlay));
                                resumeAfterSeek = false;
                            }

                            if(editor != null)
                                editor.onPlaybackPositionChanged(mediaPlayer.getCurrentPosition(), true);
                        }
                    }
                });

                player.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    //In case of the end of the media
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        if(getView() != null) {
                            // Forcing the tag to "playing" makes performClick take the pause
                            // branch, which swaps in the play icon, tags the button "paused" and
                            // tells the editor.
                            getView().findViewById(R.id.butPlay).setTag("playing");
                            getView().findViewById(R.id.butPlay).performClick();

                            // Rewinds so the next play starts from the beginning, and the bar and
                            // label are reset to match.
                            player.seekTo(0);

                            ((SeekBar) getView().findViewById(R.id.seekBar)).setProgress(0);

                            ((TextView) getView().findViewById(R.id.CurrentTime)).setText(AppUtils.formatDuration(player.getCurrentPosition()));
                        }

                        if (editor != null) {
                            editor.onPlaybackCompleted(media.EditingMedia);
                        }
                    }
                });

                player.getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        String message = "";

                        // Only the listed what codes fill message; any other code leaves it empty
                        // and no dialog is shown.
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                message = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                                break;
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                message = "MEDIA_ERROR_SERVER_DIED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                switch (extra) {
                                    case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                                        message = "MEDIA_ERROR_MALFORMED";
                                        break;
                                    }
                                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
                                        message = "MEDIA_ERROR_TIMED_OUT";
                                        break;
                                    }
                                    default:
                                        message = "MEDIA_ERROR_UNKNOWN";
                                }
                                break;
                        }
                        if(message.length() > 0) {
                            DialogUtils.showMessageDialogWithAction(VideoEditFragment.this.getActivity(), "", getString(R.string.video_could_not_be_played), getString(R.string.ok), new Runnable() {
                                @Override
                                public void run() {
                                    // Pressing the dialog button releases the player, after which
                                    // the play button shows the preparing toast only if player
                                    // itself becomes null, which this does not do.
                                    if(player != null && player.getPlayer() != null) {
                                        player.release();
                                    }
                                }
                            });
                        }

                        // Returning true marks the error handled, so MediaPlayer does not go on to
                        // call the completion listener.
                        return true;
                    }
                });
            }
        });
    }

    @Override
    public FrameLayout.LayoutParams getImageLayoutParams() {
        // Returns the video view's current layout params, or null when the fragment has no view
        // yet.
        View view = getView();
        if (view != null) {
            TextureView textureView = view.findViewById(R.id.videoView);
            return (FrameLayout.LayoutParams)textureView.getLayoutParams();
        }
        return null;
    }

    @Override
    public void setMedia(EditMediaModel media) {
        // A new media item starts at position 0 and not playing, so a later onResume does not seek
        // into the old clip.
        savedPosition = 0;
        wasPlaying = false;

        // An existing wrapper is marked unprepared and released before reuse; the first call
        // creates the wrapper instead.
        if(player != null) {
            player.setPrepared(false);
            player.release();
        } else {
            player = new MediaPlayerWrapper();
        }

        super.setMedia(media);
        try {
            // Without a surface the player is not built here; onSurfaceTextureAvailable builds it
            // from the media path once the texture exists.
            if (surface != null) {
                MediaPlayer mediaPlayer = new MediaPlayer();

                mediaPlayer.setDataSource(getActivity(), this.media.EditingMedia.uri);

                player.setPlayer(mediaPlayer);

                // Listeners go on before prepare, and layoutPending is set so updateVideoLayout
                // resizes the view for the new clip's dimensions.
                setupPlayerListeners();
                player.getPlayer().setSurface(surface);
                layoutPending = true;
                updateVideoLayout();
                player.getPlayer().prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSeek(long position) {
        if(player != null && getView() != null) {
            SeekBar seekBar = getView().findViewById(R.id.seekBar);
            // If playing, the click after pause hits the "playing" branch of onLeftButtonClick,
            // updating the icon and tag to paused.
            if (player.isPlayingNow()) {
                player.pause();
                seekBar.getRootView().findViewById(R.id.butPlay).performClick();
            }

            // Clearing resumeAfterSeek means playback stays paused after this seek completes.
            resumeAfterSeek = false;
            player.seekTo((int) position);
            ((TextView) seekBar.getRootView().findViewById(R.id.CurrentTime)).setText(AppUtils.formatDuration(position));

            if (editor != null)
                editor.onPlaybackPositionChanged(position, true);
        }
    }

    @Override
    public void refreshPreview() {
        // Forces a fresh size computation even if the layout was already applied.
        layoutPending = true;
        updateVideoLayout();
    }

    @Override
    protected void resetViews(View view) {
        if (view != null) {
            ((SeekBar) view.findViewById(R.id.seekBar)).setProgress(0);
            ((TextView) view.findViewById(R.id.CurrentTime)).setText("00:00");
            // Tag and icon go back to the paused state together so the next click starts playback.
            view.findViewById(R.id.butPlay).setTag("paused");
            ((Button) view.findViewById(R.id.butPlay)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_play_36, 0, 0, 0);

            // Rebinding reattaches the play button listener and the surface texture listener to
            // the given view.
            bindViews(view);
        }
    }

    private void updateVideoLayout() {
        View view = getView();

        if (layoutPending && view != null) {
            int availableWidth = view.getWidth();
            // The available height excludes the control bar, so the video sits in the area above
            // it.
            int availableHeight = view.getHeight() - view.findViewById(R.id.VideoViewControl).getHeight();
            VisualMediaModel editingMedia = media.EditingMedia;
            // Returning here leaves layoutPending set, so a later refreshPreview or setMedia
            // retries.
            if (editingMedia == null)
                return;
            int left, top;
            int videoWidth = editingMedia.width;
            int videoHeight = editingMedia.height;
            int rotation = editingMedia.rotation;
            int scaledWidth, scaledHeight;
            int marginRight = 0, marginBottom = 0;

            // For 90 or 270 degree rotation, width and height are swapped by sums and differences:
            // 1920x1080 becomes 3000, then height 3000-1080=1920, then width 3000-1920=1080.
            if (rotation == 90 || rotation == 270) {
                videoWidth = videoWidth + videoHeight;
                videoHeight = videoWidth - videoHeight;
                videoWidth = videoWidth - videoHeight;
            }
            // Landscape video fills the width first; e.g. 1920x1080 in a 1080x1500 area gives
            // ratio 0.5625, 1080x607, left 0, and top 893 on a phone or 446 on a tablet.
            if (videoWidth > videoHeight) {
                float ratio = videoHeight / (float) videoWidth;
                scaledWidth = availableWidth;
                scaledHeight = (int) (scaledWidth * ratio);
                // Shrinks one pixel at a time until the scaled height fits the available height.
                while (scaledHeight > availableHeight) {
                    --scaledWidth;
                    scaledHeight = (int) (scaledWidth * ratio);
                }
                left = (availableWidth - scaledWidth) / 2;
                // Tablets centre the video vertically; other devices align it to the bottom of the
                // area, just above the controls.
                if(AppUtils.isTablet(view.getContext()))
                    top = (availableHeight - scaledHeight) / 2;
                else
                    top = availableHeight - scaledHeight;
            }
            else {
                // Portrait or square video fills the height first and the loop below narrows it
                // until the width fits.
                float ratio = videoWidth / (float) videoHeight;
                scaledHeight = availableHeight;
                scaledWidth = (int) (scaledHeight * ratio);
                while (scaledWidth > availableWidth) {
                    --scaledHeight;
                    scaledWidth = (int) (scaledHeight * ratio);
                }
                left = (availableWidth - scaledWidth) / 2;
                if(AppUtils.isTablet(view.getContext()))
                    top = (availableHeight - scaledHeight) / 2;
                else
                    top = availableHeight - scaledHeight;

                marginRight = (availableWidth - scaledWidth) / 2;
            }

            // Only the size, top and left are written by applyLayoutParams; the marginRight and
            // marginBottom arguments are not read there.
            applyLayoutParams(scaledWidth, scaledHeight, top, left, marginRight, marginBottom);

            // The editor gets the video's offset so it can align content drawn over the preview.
            if (editor != null)
                editor.onPreviewOffsetChanged(left, top);
        }
    }

    /**
     * The volume is passed straight to the wrapper, without the logarithmic mapping used in
     * onPrepared.
     */
    public void setPlayerVolume(float volume) {
        if(player != null) {
            player.setVolume(volume);
        }
    }



    public void applyLayoutParams(int scaledWidth, int scaledHeight, int top, int left, int marginRight, int marginBottom) {
        View view = getView();

        if(view != null) {
            // layoutPending is cleared only once params are actually set, so a call without a view
            // leaves the layout to be retried.
            layoutPending = false;

            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
            // left is set as the start margin through AppUtils, and top as the top margin.
            AppUtils.setStartMargin(view.getContext(), rlp, left);
            rlp.topMargin = top;
            view.findViewById(R.id.videoView).setLayoutParams(rlp);
            view.findViewById(R.id.videoView).invalidate();
        }
    }



    @Override
    public Rect[] getHighlightRects(boolean isCroppedRect) {
        super.getHighlightRects(isCroppedRect);

        View view = getView();
        if(view != null) {
            Rect[] rects = new Rect[2];
            View contentView = view.findViewById(R.id.layout_content);
            View videoView = view.findViewById(R.id.videoView);
            int containerWidth = contentView.getWidth();
            int containerHeight = contentView.getHeight();
            int top = videoView.getTop();
            int left = videoView.getLeft();
            int maxTop = contentView.getHeight() - videoView.getBottom();
            int maxLeft = contentView.getWidth() - videoView.getRight();

            // With cropping, rects[0] is a container-sized rectangle shifted by the video's
            // offset; otherwise it covers the video at the origin.
            if (isCroppedRect)
                rects[0] = new Rect(left, top, containerWidth + left, containerHeight + top);
            else
                rects[0] = new Rect(0, 0, videoView.getWidth(), videoView.getHeight());

            // rects[1] packs the video's left and top offsets with the space remaining right of
            // and below it, stored in Rect fields rather than as real corners.
            rects[1] = new Rect(left, top, maxLeft, maxTop);

            return rects;
        }

        // Without a view there is nothing to measure, so null is returned.
        return null;
    }

    @Override
    protected void bindViews(View view) {

        textureView = view.findViewById(R.id.videoView);
        View playButton = view.findViewById(R.id.butPlay);
        // Each bind replaces the previous click handler, so resetViews can call this again without
        // stacking listeners.
        playButton.setOnClickListener((v) -> onLeftButtonClick(v));

        // Registering here makes onSurfaceTextureAvailable the point where a player is created if
        // setMedia found no surface.
        textureView.setSurfaceTextureListener(this);

        super.bindViews(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(player != null && player.getPlayer() != null) {
            try {
                // reset and release each sit in their own try so a failure in reset still lets
                // release run.
                player.getPlayer().reset();
            } catch(Exception ex) { };

            try {
                player.getPlayer().release();
            } catch(Exception ex) { };
            // Dropping the MediaPlayer and prepared flag makes later isReady checks treat the
            // wrapper as empty.
            player.setPlayer(null);
            player.setPrepared(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(player != null) {
            // Position and playing state are read before pausing, since pause would make
            // isPlayingNow false.
            savedPosition = player.getCurrentPosition();
            wasPlaying = player.isPlayingNow();
            player.pause();
            if(editor != null)
                editor.onPlaybackStateChanged(false, savedPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getView() != null) {
            // Restores only when there is something to restore: a playing state or a position past
            // 0.
            if(wasPlaying || savedPosition > 0) {
                if(player != null) {
                    player.seekTo(savedPosition);
                    ((SeekBar) getView().findViewById(R.id.seekBar)).setProgress(savedPosition);
                    ((TextView) getView().findViewById(R.id.CurrentTime)).setText(AppUtils.formatDuration(savedPosition));
                    // Setting "paused" makes performClick take the start branch, which tags the
                    // button "playing", sets the pause icon and starts progress updates.
                    getView().findViewById(R.id.butPlay).setTag("paused");

                    // Playback resumes only on a ready player, so an unprepared player is only
                    // seeked.
                    if (wasPlaying && player.isReady()) {
                        player.play();
                        getView().findViewById(R.id.butPlay).performClick();
                    }
                }
            }
            if (textureView != null)
                textureView.invalidate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the values captured in onPause under these keys.
        outState.putInt("videoPositionBeforeResume", savedPosition);
        outState.putBoolean("wasPlayingBeforeResume", wasPlaying);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // An existing wrapper keeps savedPosition as its pending seek, which onPrepared applies
        // after preparing.
        if(player == null)
            player = new MediaPlayerWrapper();
        else
            player.setSeekPosition(savedPosition);

        // A wrapper that already has a ready player keeps it, so a re-shown texture does not
        // reload the video.
        if(player.getPlayer() == null || !player.isReady()) {
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                // This path loads from the file path, while setMedia uses the content uri.
                mediaPlayer.setDataSource(media.EditingMedia.path);
                player.setPlayer(mediaPlayer);

                setupPlayerListeners();

                // An existing surface is reused only on a tablet; otherwise a new one wraps the
                // given texture.
                if (surface == null || !AppUtils.isTablet(getActivity()))
                    surface = new Surface(surfaceTexture);

                player.getPlayer().setSurface(surface);

                // Sized before prepare so the view has its dimensions when the first frame
                // arrives.
                updateVideoLayout();

                try {
                    player.getPlayer().prepare();
                }
                catch (IllegalArgumentException | IllegalStateException e) {
                    // failures while preparing are ignored
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released because its surface is gone; clearing surface makes the next
        // available texture get a fresh Surface.
        if(player != null)
            player.release();
        surface = null;
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
