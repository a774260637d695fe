package com.briderio.overlayvideoimage.utilities.ffmpeg_command;

import android.content.Context;
import android.media.AudioManager;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.models.overlay.AudioOverlayFilterModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.util.AppUtils;

import static com.briderio.overlayvideoimage.utilities.ffmpeg_command.FfmpegCommandData.seconds;

/**
 * The music of an edit. A single track that needs no preparation is mixed in as it is (inputPath
 * is its file, cut or repeated here); several tracks, or one that starts later or is cut, are
 * first merged into one audio file by buildCommand, and that file becomes inputPath. In the main
 * command the music is input inputIndex and is mixed with the audio at inputLabel (none when
 * empty) into outputLabel.
 */
public class MusicCommand {
    private final ArrayList<AudioOverlayFilterModel> audioOverlays;
    private final Integer baseVolume;

    public String inputPath;
    public String inputIndex;
    public String inputLabel = "[0:a]";
    public String outputLabel = "[mo]";
    public long trimDurationMillis;
    public boolean trimEnabled;
    public boolean repeat;
    private boolean merged;

    public MusicCommand(ArrayList<AudioOverlayFilterModel> audioOverlays, Integer baseVolume) {
        this.audioOverlays = audioOverlays;
        this.baseVolume = baseVolume;
    }

    public ArrayList<AudioOverlayFilterModel> getAudioOverlays() {
        return audioOverlays;
    }

    public Integer getBaseVolume() {
        return baseVolume;
    }

    /** Whether there is music to mix in. */
    public boolean isEnabled() {
        return inputPath != null && inputPath.length() > 0;
    }

    /** The merge ran: inputPath holds every track, already timed and set to its volume. */
    public void markMerged() {
        merged = true;
    }

    /** A volume of the device's music scale (0 to its maximum) as a factor. */
    private static String volumeFactor(Context context, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
        return String.format(Locale.US, "%.3f", max > 0 ? volume * 1.0 / max : 1.0);
    }

    /**
     * The FFmpeg arguments that merge every track into one file as long as the media: each one cut
     * to its trim, set to its volume, repeated if asked, and delayed to its start time.
     */
    public ArrayList<String> buildCommand(Context context, long mediaDurationMillis) {
        ArrayList<String> args = new ArrayList<>();
        args.add("-hide_banner");
        args.add("-y");
        for (AudioOverlayFilterModel track : audioOverlays) {
            if (track.repeat) {
                args.add("-stream_loop");
                args.add("-1");
            }
            args.add("-i");
            args.add(track.content.path);
        }
        StringBuilder graph = new StringBuilder();
        for (int i = 0; i < audioOverlays.size(); i++) {
            AudioOverlayFilterModel track = audioOverlays.get(i);
            graph.append('[').append(i).append(":a]");
            if (!track.repeat && (track.trimStart > 0 || track.trimEnd > 0)) {
                graph.append("atrim=start=").append(seconds(track.trimStart));
                if (track.trimEnd > track.trimStart) {
                    graph.append(":end=").append(seconds(track.trimEnd));
                }
                graph.append(',');
            }
            graph.append("asetpts=PTS-STARTPTS");
            if (track.hasFixedDuration()) {
                graph.append(",atrim=duration=").append(seconds(track.getFixedDurationMillis()));
            }
            if (track.volume > 0) {
                graph.append(",volume=").append(volumeFactor(context, track.volume));
            }
            long start = track.duration != null ? track.duration.StartTime : 0;
            if (start > 0) {
                graph.append(",adelay=").append(start).append('|').append(start);
            }
            graph.append("[m").append(i).append("];");
        }
        for (int i = 0; i < audioOverlays.size(); i++) {
            graph.append("[m").append(i).append(']');
        }
        graph.append("amix=inputs=").append(audioOverlays.size()).append(":duration=longest:dropout_transition=0:normalize=0[music]");
        args.add("-filter_complex");
        args.add(graph.toString());
        args.add("-map");
        args.add("[music]");
        if (mediaDurationMillis > 0) {
            args.add("-t");
            args.add(seconds(mediaDurationMillis));
        }
        args.add("-c:a");
        args.add("aac");
        File merged = new File(AppUtils.getTrashDirectory(), "music_" + System.currentTimeMillis() + ".m4a");
        args.add(merged.getAbsolutePath());
        inputPath = merged.getAbsolutePath();
        return args;
    }

    /**
     * The graph that mixes the music (input inputIndex) with the audio at inputLabel into
     * outputLabel. reverseAudio: the audio at inputLabel is the overlays' mix, which keeps its own
     * level; otherwise it is the base's, set to the base volume.
     */
    public String buildFilterGraph(boolean reverseAudio) {
        StringBuilder graph = new StringBuilder();
        graph.append('[').append(inputIndex).append(":a]");
        if (repeat && !merged) {
            graph.append("aloop=loop=-1:size=2147483647,");
        }
        if (trimEnabled) {
            graph.append("atrim=duration=").append(seconds(trimDurationMillis)).append(',');
        }
        if (!merged && audioOverlays.size() == 1 && audioOverlays.get(0).volume > 0) {
            graph.append("volume=").append(volumeFactor(OverlayMediaApplication.getInstance(), audioOverlays.get(0).volume)).append(',');
        }
        graph.append("asetpts=PTS-STARTPTS");
        if (inputLabel == null || inputLabel.length() == 0) {
            return graph.append(outputLabel).toString();
        }
        graph.append("[mus];").append(inputLabel);
        if (!reverseAudio && baseVolume != null && baseVolume > 0) {
            graph.append("volume=").append(volumeFactor(OverlayMediaApplication.getInstance(), baseVolume));
        } else {
            graph.append("anull");
        }
        return graph.append("[bas];[bas][mus]amix=inputs=2:duration=first:dropout_transition=0:normalize=0")
                .append(outputLabel).toString();
    }
}
