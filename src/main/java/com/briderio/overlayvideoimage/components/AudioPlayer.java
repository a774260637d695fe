/*
 * Plays a chosen clip from its file path with a MediaPlayer and keeps at most one clip current,
 * whose isPlaying flag it keeps in step with the player. Every start, pause, resume, end or
 * failure sets that flag and then calls the listener with the clip, so the listener can redraw it.
 * play always ends any earlier clip first, which reports that clip as stopped before the new one
 * is reported.
 */
package com.briderio.overlayvideoimage.components;

import android.content.Context;
import android.media.MediaPlayer;

import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;

import app.util.AppUtils;
import listeners.OnAudioSelectedListener;

/**
 * Plays one audio clip at a time for a preview and tells the listener each time the clip starts,
 * pauses or ends.
 */
public class AudioPlayer {
    private final OnAudioSelectedListener listener;
    private MediaPlayer player;
    public AudioMediaModel currentClip;

    public AudioPlayer(Context context) {
        // The context passed in must implement OnAudioSelectedListener, or this cast throws
        // ClassCastException at construction.
        this.listener = (OnAudioSelectedListener) context;
    }

    public void play(Context context, AudioMediaModel clip) {
        // Ending the earlier clip first releases its player and tells the listener it stopped, so
        // two clips never play together.
        stop();
        try {
            player = new MediaPlayer();
            player.setDataSource(clip.path);
            // On natural end the player is kept, so resume can start the same clip again from the
            // start.
            player.setOnCompletionListener(mp -> {
                if (currentClip != null) {
                    currentClip.isPlaying = false;
                    listener.onAudioStateChanged(currentClip);
                }
            });
            player.prepare();
            player.start();
            // currentClip is set only after prepare and start succeed, so a failed clip never
            // becomes current.
            currentClip = clip;
            clip.isPlaying = true;
        } catch (Exception e) {
            AppUtils.reportException(e);
            // release drops the half-made player and clears currentClip, and the clip is marked
            // not playing.
            release();
            clip.isPlaying = false;
        }
        // Reached on success and on failure, so the listener always learns the clip's final state.
        listener.onAudioStateChanged(clip);
    }

    public void resume() {
        if (player != null && currentClip != null) {
            player.start();
            currentClip.isPlaying = true;
            listener.onAudioStateChanged(currentClip);
        }
    }

    public void pause() {
        if (player != null && currentClip != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            currentClip.isPlaying = false;
            listener.onAudioStateChanged(currentClip);
        }
    }

    /** Ends the clip that plays, if any, and tells the listener that it stopped. */
    private void stop() {
        AudioMediaModel previous = currentClip;
        release();
        if (previous != null) {
            previous.isPlaying = false;
            listener.onAudioStateChanged(previous);
        }
    }

    /**
     * Also callable from outside, for example when the screen closes; unlike stop it tells the
     * listener nothing.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentClip = null;
    }
}
