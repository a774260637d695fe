/*
 * Wraps a MediaPlayer whose readiness is reported from outside through setPrepared, and holds
 * requests made before then. Play, seek and mute calls on an unready player only record what was
 * asked. setPrepared applies the held mute choice, while the play flag and seek position stay
 * readable through isPlayPending and getSeekPosition. Queries swallow IllegalStateException and
 * answer not playing, position 0 or not ready.
 */
package app.util;

import android.media.MediaPlayer;

import com.briderio.overlayvideoimage.OverlayMediaApplication;

public class MediaPlayerWrapper {
    private MediaPlayer player;
    private boolean prepared;
    private int seekPosition;
    private boolean playPending;
    /** A mute choice made before preparation, applied once prepared; null when none. */
    private Boolean mutePending;

    private void resetPlayer() {
        try {
            getPlayer().reset();
        }catch (Exception ignored){

        }
    }

    /**
     * Any exception, including one from a missing player, is swallowed; the wrapper always ends
     * with no player and unprepared.
     */
    public void release() {
        try {
            resetPlayer();
            getPlayer().release();
        }catch (Exception ignored) {

        }
        player = null;
        prepared = false;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public int getCurrentPosition() {
        try {
            return player != null && prepared ? player.getCurrentPosition()  : 0;
        }catch (IllegalStateException ignored){
            return 0;
        }
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public boolean isReady() {
        boolean result = false;

        try {
            result = player != null && prepared;
            if(result)
                player.isPlaying(); //call non-static method to check for exception in case resetPlayer was called
        }catch (IllegalStateException ignored){
            // Clearing the flag makes every later call treat the player as unprepared until
            // setPrepared(true).
            prepared = false;
            result = false;
        }

        return result;
    }

    public boolean isPlayingNow() {
        try {
            return player != null && prepared && player.isPlaying();
        }catch (IllegalStateException ignored){
            return false;
        }
    }

    public void seekTo(int seekPosition) {
        try {
            if (player != null && prepared)
                player.seekTo(seekPosition);
            else
                this.seekPosition = seekPosition;
        } catch (IllegalStateException ignored) {
        }
    }

    public void setMuted(boolean isMuted) {
        try {
            if (player != null && prepared) {
                if(isMuted)
                    player.setVolume(0, 0);
                else
                    player.setVolume(1.0f, 1.0f);
            }
            else
                mutePending = isMuted;
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts on the player with no null or prepared check, so a player must be set.
     */
    public void setVolume(float volume) {
        getPlayer().setVolume(volume, volume);
    }

    public void pause() {
        if (player != null && prepared) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (IllegalStateException ignored) {
            }
        }
        // Cleared even when unprepared, which cancels a play that was put off by play().
        playPending = false;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
        // Applies the mute choice made before preparation once, then forgets it.
        if (prepared && mutePending != null) {
            setMuted(mutePending);
            mutePending = null;
        }
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void setPlayPending(boolean playPending) {
        this.playPending = playPending;
    }

    public void play() {
        try {
            if (player != null && prepared) {
                player.start();
                playPending = false;
            }
            else
                playPending = true;
        } catch (Exception ignored) {
        }
    }

    public boolean isPlayPending() {
        return playPending;
    }

    /**
     * Pauses about 300 ms later on the application handler; on an unready player play only sets
     * the pending flag, and the delayed pause clears it.
     */
    public void playBriefly() {
        play();
        OverlayMediaApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pause();
            }
        }, 300);
    }
}
