/*
 * Shows an audio clip as a sticker on the edit timeline and keeps a MediaPlayer, held in a
 * MediaPlayerWrapper, in step with the editor's playback position. createSticker builds a model
 * and hands it to bindModel, which fills the labels and calls prepareMediaPlayer; that method
 * creates the player, makes a first seek, registers onMediaPrepared and calls prepare. After that,
 * onPlaybackChanged and seekTo map timeline time to a position inside the trimmed clip.
 * onSettingsSaved and onTrimSelected rewrite the model's start, end and trim values and resync the
 * player. The wrapper is the state these methods share, and initViews and onBeforeDelete release
 * it.
 */
package com.briderio.overlayvideoimage.components.sticker;

import app.util.MediaPlayerWrapper;
import app.util.AppUtils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.EditMediaActivity;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.overlay.AudioOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;

import java.io.IOException;

import app.gallery.StickerOverlayFragment;

public class AudioStickerView extends BaseStickerView {

    /**
     * Null until the first bindModel; later prepareMediaPlayer calls keep this wrapper and give it
     * a new MediaPlayer.
     */
    private MediaPlayerWrapper playerWrapper;

    public AudioStickerView(Context context) {
        super(context);
    }

    /**
     * Reuses an existing wrapper after releasing it, otherwise creates one. A new MediaPlayer is
     * built from path on every call, so this must run after filterModel is bound.
     */
    private void prepareMediaPlayer(){
        if(playerWrapper != null){
            playerWrapper.release();
        }else {
            playerWrapper = new MediaPlayerWrapper();
        }

        try {
            MediaPlayer player = new MediaPlayer();
            // stored first, so a source that cannot be opened still leaves a player to release
            playerWrapper.setPlayer(player);
            player.setDataSource(filterModel.content.path);
            try {
                if (getContext() instanceof EditMediaActivity) {
                    // Offset of the playback head from the sticker's start. For example, playback
                    // 7000 with StartTime 5000 gives 2000, so with trim 1000..4000 the player goes
                    // to 3000; an offset that reaches trimEnd pauses instead.
                    long physicalTime = (((EditMediaActivity) getContext()).getPlaybackPosition() - filterModel.duration.StartTime);
                    if(physicalTime + filterModel.trimStart < filterModel.trimEnd)
                        playerWrapper.seekTo((int) (filterModel.trimStart + physicalTime));
                    else
                        playerWrapper.pause();
                }
            }catch(IllegalArgumentException | IllegalStateException e){
                AppUtils.logError("AudioStickerView error: " + e.getMessage());
            }
        } catch (IOException e) {
            AppUtils.logError("AudioStickerView error in bindMediaPlayer mediaPlayerUtilities.getMediaPlayer() " +
                    "ContentPath=" + filterModel.content.path +
                    " Message=" + e.getMessage());
        }

        if(playerWrapper == null || playerWrapper.getPlayer() == null){
            AppUtils.logError("Audio Media ContentPath:" + filterModel.content.path);
            AppUtils.logError("AudioStickerView before crash " +
                    "mediaPlayerUtilities isnull=" + (playerWrapper == null ? "Yes" : " MediaPlayer isnull=" + playerWrapper.getPlayer()));
        }

        // The listener is attached before prepare() so that onMediaPrepared runs for this player.
        playerWrapper.getPlayer().setOnPreparedListener(this::onMediaPrepared);

        try {
            // prepare() is synchronous and reads the source set above; its failures are reported,
            // not thrown, leaving an unprepared player in the wrapper.
            playerWrapper.getPlayer().prepare();
        }catch (IllegalArgumentException | IllegalStateException | IOException e){ AppUtils.reportException(e); }
    }

    private void bindStickerView(View view) {
        contentView = view.findViewById(R.id.textContentLayout);
        active = enabled;
        contentView.setOnTouchListener(this);
        invalidate();
    }

    /**
     * Turns error codes into a log label: extra is read only when what is MEDIA_ERROR_UNKNOWN, and
     * other codes leave the label empty so nothing is logged. Returning true tells MediaPlayer the
     * error was handled, so the completion listener is not called.
     */
    private static boolean handleMediaError(MediaPlayer mp, int what, int extra){
        String errorMsg = "";

        switch(what){
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorMsg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMsg = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra){
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        errorMsg = "MEDIA_ERROR_MALFORMED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        errorMsg = "MEDIA_ERROR_TIMED_OUT";
                        break;
                    default:
                        errorMsg = "MEDIA_ERROR_UNKNOWN";
                }
        }

        if(errorMsg.length() > 0)
            AppUtils.logError("Audio Media Error:" + errorMsg);
        return true;
    }

    /**
     * Applies a stored non-zero seek and a pending play, and takes the content duration from the
     * file when it reports a different positive value. It sets half volume and clears the pending
     * flags so they are not replayed. It restores saved sticker state and only then installs the
     * error listener.
     */
    private void onMediaPrepared(MediaPlayer mp) {
        playerWrapper.setPrepared(true);
        if(playerWrapper.getSeekPosition() != 0){
            playerWrapper.seekTo(playerWrapper.getSeekPosition());
        }
        if(playerWrapper.isPlayPending()){
            playerWrapper.play();
        }

        if(filterModel.content.getDuration() != mp.getDuration() && mp.getDuration() > 0){
            filterModel.content.setDuration(mp.getDuration());
        }

        playerWrapper.setVolume(0.5f);
        playerWrapper.setPrepared(true);
        playerWrapper.setPlayPending(false);
        playerWrapper.setSeekPosition(0);

        restoreModelState();

        playerWrapper.getPlayer().setOnErrorListener(AudioStickerView::handleMediaError);
    }

    @Override
    protected void initGestureDetector(Context context) {
        // The layout must be bound before the base call, since bindStickerView attaches this
        // view's touch listener to contentView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(R.layout.view_sticker_preview_audio, this);
            bindStickerView(view);
            setWillNotDraw(false);
        }
        locked = true;
        super.initGestureDetector(context);
    }

    @Override
    public void initViews() {
        // The field is kept after release, so a later prepareMediaPlayer reuses the same wrapper.
        if(playerWrapper != null){
            playerWrapper.release();
        }
    }

    @Override
    public void onBeforeDelete() {
        if(playerWrapper != null){
            playerWrapper.release();
        }
    }

    @Override
    public void onContentChanged(GalleryContentModel model) {
        if(playerWrapper != null){
            playerWrapper.seekTo((int)filterModel.trimStart);
        }
    }

    @Override
    public void onPlaybackChanged(boolean doPlay, long actualTime){
        if(playerWrapper != null){
            // Play is only requested for an idle player; any stop request pauses.
            if(doPlay && !playerWrapper.isPlayingNow()){
                playerWrapper.play();
            }else if(!doPlay){//Pause
                playerWrapper.pause();
            }
        }
    }

    @Override
    public void seekTo(long actualTime, boolean playForward){
        if(playerWrapper != null) {
            // The window closes at EndTime inclusive and opens 100 ms before StartTime, clamped at
            // 0; for example, StartTime 2000 and EndTime 10000 accept 1900 to 10000.
            if (actualTime <= filterModel.duration.EndTime && actualTime >= Math.max(0, filterModel.duration.StartTime - 100)) {
                // The cast local is used for repeat and isTrimmed; this.filterModel is the same
                // object.
                AudioOverlayFilterModel filterModel = (AudioOverlayFilterModel)this.filterModel;
                long usedDuration;
                // Length of one pass: the trimmed span, or the whole content when untrimmed.
                if (filterModel.isTrimmed()){
                    usedDuration = filterModel.trimEnd - filterModel.trimStart;
                } else{//No trim apply
                    usedDuration = filterModel.content.getDuration();
                }

                if (playForward) {
                    long physicalTime;
                    // With repeat the offset wraps. For example, StartTime 2000, trim 1000..4000
                    // (usedDuration 3000) and actualTime 9500 give 7500 % 3000 = 1500, so the
                    // player seeks to 2500; without repeat, an offset past the content length
                    // makes no seek.
                    if (filterModel.repeat) {//Loop on overtime
                        physicalTime = (actualTime - this.filterModel.duration.StartTime) % usedDuration;
                    } else {
                        physicalTime = actualTime - this.filterModel.duration.StartTime;
                    }
                    if (this.filterModel.content.getDuration() >= physicalTime) {
                        playerWrapper.seekTo((int) (this.filterModel.trimStart + physicalTime));
                    }
                } else {
                    // A repeating trimmed clip is rewound to trimStart only in the first 150 ms of
                    // each pass, and only when the player is more than 100 ms in. After the rewind
                    // the position is below 100, so it restarts once per pass.
                    if (filterModel.repeat && filterModel.isTrimmed()) {
                        long dividend = (actualTime - this.filterModel.duration.StartTime) % usedDuration;
                        if (dividend < 150 && dividend >= 0 && playerWrapper.getCurrentPosition() > 100) {
                            playerWrapper.seekTo((int) this.filterModel.trimStart);
                        }
                    }
                }

                // When playForward is false this path also starts an idle player, keeping playback
                // running inside the window.
                if (!playForward && !playerWrapper.isPlayingNow()) {
                    playerWrapper.play();
                }
            } else if(playerWrapper.isPlayingNow()) {
                playerWrapper.pause();
                if (playForward) {
                    playerWrapper.seekTo((int) this.filterModel.trimStart);
                }
            }
        }
    }

    @Override
    public void bindModel(OverlayFilterModel overlayFilterModel, StickerOverlayFragment fragment) {
        super.bindModel(overlayFilterModel, fragment);

        TextView tvSoundName = contentView.findViewById(R.id.tvSoundName);
        tvSoundName.setText(filterModel.content.title);

        TextView tv = contentView.findViewById(R.id.tvDuration);
        tv.setText(String.format("%s %s", AppUtils.formatDuration(filterModel.duration.StartTime), AppUtils.formatDuration(filterModel.duration.EndTime)));

        // The loop range label is filled only when a trim is set on either end.
        if(filterModel.trimStart > 0 || filterModel.trimEnd > 0){
            tv = contentView.findViewById(R.id.tvLoopDuration);
            tv.setText(String.format("%s %s", AppUtils.formatDuration(filterModel.trimStart),
                AppUtils.formatDuration(filterModel.trimEnd)));
        }

        prepareMediaPlayer();
        refreshButtons();
    }

    @Override
    public void onSettingsSaved(long startTime, long endTime, boolean loopEnabled, boolean muteAudio, int speed, int volume, OverlayMovementModel overlayMovementModel, boolean verticalFlip, boolean horizontalFlip) {
        // Taken before the fields are overwritten; only a change of start or end time resyncs the
        // player and notifies the listener.
        boolean needsFire = (filterModel.duration.StartTime != startTime || filterModel.duration.EndTime != endTime);

        //Position
        filterModel.duration.StartTime = startTime;
        // With looping the sticker runs to maxEndTime and the chosen endTime is ignored.
        filterModel.duration.EndTime = (loopEnabled ? filterModel.maxEndTime : endTime);
        //Loop
        ((AudioOverlayFilterModel)filterModel).repeat = loopEnabled;
        // Trim length, kept within the window. For example, trim 0..6000 with startTime 1000,
        // endTime 5000 and no loop overruns, so trimEnd becomes 4000 and EndTime is recomputed as
        // 1000 + 4000 = 5000. An unset 0..0 trim leaves EndTime as chosen.
        long duration = filterModel.trimEnd - filterModel.trimStart;

        //Shorten the trim when it runs past the end time
        if(startTime + duration > filterModel.duration.EndTime){
            filterModel.trimEnd = filterModel.trimStart + (endTime - startTime);
            duration = filterModel.trimEnd - filterModel.trimStart;
        }
        //Without looping, the end time follows the trimmed duration
        if(duration > 0 && !loopEnabled) {
            filterModel.duration.EndTime = startTime + duration;
        }

        //Keep the player in sync with the playback position
        if(needsFire && getContext() instanceof EditMediaActivity && playerWrapper != null){
            long playbackTime = ((EditMediaActivity)getContext()).getPlaybackPosition();

            // Before the sticker starts the player waits at trimStart; otherwise it moves to the
            // same offset into the trim as the playback head.
            if(filterModel.duration.StartTime > playbackTime){
                playerWrapper.seekTo((int) filterModel.trimStart);
            }else{
                playerWrapper.seekTo((int) (filterModel.trimStart
                        + (playbackTime - filterModel.duration.StartTime)));
            }
        }

        //Map the volume level to a logarithmic player volume
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            // The mapping is against the music stream's maximum and applies only when the volume
            // changed. With a maximum of 15, volume 0 gives 0, volume 5 gives 1 - ln10/ln15 ≈
            // 0.15, and volume 14 gives 1.
            final double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volume != ((AudioOverlayFilterModel)filterModel).volume) {
                final float ratio = (float) (1 - (Math.log(maxVolume - volume) / Math.log(maxVolume)));
                // NaN, for instance when volume exceeds max, or infinity at max, falls back to full
                // volume.
                if(!Float.isNaN(ratio) && !Float.isInfinite(ratio)) {
                    playerWrapper.setVolume(ratio);
                } else{
                    playerWrapper.setVolume(1f);
                }
                ((AudioOverlayFilterModel)filterModel).volume = volume;
            }
        }
        playerWrapper.getPlayer().setLooping(loopEnabled);
        TextView tv = contentView.findViewById(R.id.tvDuration);
        tv.setText(String.format("%s %s", AppUtils.formatDuration(startTime), AppUtils.formatDuration(filterModel.duration.EndTime)));

        if(stickerListener != null && needsFire){
            stickerListener.onOverlaySelected(filterModel);
        }
    }

    public void createSticker(AudioMediaModel audioMediaModel, long mediaDurationMs, long loopEndTime, long startTime, long endTime, StickerOverlayFragment fragment) {
        // Builds a new model with its own AudioMediaModel and FilterDuration. Path and duration
        // must be set before bindModel, because it prepares the player.
        OverlayFilterModel ofm = new AudioOverlayFilterModel();
        ofm.mediaType = 85;
        ofm.maxEndTime = loopEndTime;
        ofm.content = new AudioMediaModel(audioMediaModel.title, audioMediaModel.path, audioMediaModel.id);
        ofm.content.setDuration(mediaDurationMs);
        ofm.duration = new FilterDuration();
        ofm.duration.StartTime = startTime;
        ofm.duration.EndTime = endTime;

        bindModel(ofm, fragment);
    }

    @Override
    public void onTrimSelected(long startTime, long endTime) {
        // Taken before the update so the listener fires only on an actual change.
        boolean isModelChanged = (filterModel.trimStart != startTime || filterModel.trimEnd != endTime);
        filterModel.trimStart = startTime;
        filterModel.trimEnd = endTime;

        // The sticker length follows the trim; for example, StartTime 2000 with trim 500..3500
        // gives EndTime 5000.
        filterModel.duration.EndTime = filterModel.duration.StartTime + (filterModel.trimEnd - filterModel.trimStart);

        if(this.playerWrapper != null && this.playerWrapper.getPlayer() != null){
            if (getContext() instanceof EditMediaActivity) {
                // Same placement rule as in prepareMediaPlayer: inside the trim the player follows
                // the playback head, past it the player pauses.
                long physicalTime = (((EditMediaActivity) getContext()).getPlaybackPosition() - filterModel.duration.StartTime);
                if (physicalTime + filterModel.trimStart < filterModel.trimEnd)
                    playerWrapper.seekTo((int) (filterModel.trimStart + physicalTime));
                else
                    playerWrapper.pause();
            }

            TextView tv = contentView.findViewById(R.id.tvDuration);
            tv.setText(String.format("%s %s", AppUtils.formatDuration(filterModel.duration.StartTime), AppUtils.formatDuration(filterModel.duration.EndTime)));
            tv = contentView.findViewById(R.id.tvLoopDuration);
            tv.setText(String.format("%s %s", AppUtils.formatDuration(filterModel.trimStart),
                    AppUtils.formatDuration(filterModel.trimEnd)));
        }

        if(stickerListener != null && isModelChanged){
            stickerListener.onOverlaySelected(filterModel);
        }
    }

    @Override
    public View getStickerView() {
        return contentView;
    }
}
