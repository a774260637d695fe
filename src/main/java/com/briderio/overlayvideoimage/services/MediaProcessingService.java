/*
 * Runs one media edit job for each queued intent. It reads the base media's metadata, works out
 * the output duration, handles audio overlays as a MusicCommand, builds an FFmpeg command with
 * FfmpegCommandData.Builder and runs it up to five times. During each run, FfmpegLogCallback
 * parses FFmpeg's log. INFO "time=" lines become progress, and other lines set errorCode and
 * change the shared builder, so the next attempt runs an adjusted command. Results go back through
 * the caller's "pending_result" PendingIntent with request codes 0 (done), 2 (progress), 3
 * (started or stopped) and 6 (failed). A partial wake lock, a foreground notification and a stop
 * receiver exist for the length of a job and are torn down by finishOutput, sendFailure or the
 * stop receiver.
 */
package com.briderio.overlayvideoimage.services;

import app.util.MediaHelper;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.PreferencesStore;
import app.util.FfmpegMetadataReader;
import app.resources.DebugFlags;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.JobIntentService;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.NotificationActivity;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.MediaMetaData;
import com.briderio.overlayvideoimage.models.MediaProcessingErrors;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.AudioOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.GIFOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;
import com.briderio.overlayvideoimage.utilities.ffmpeg_command.BitrateAllocator;
import com.briderio.overlayvideoimage.utilities.ffmpeg_command.FfmpegCommandData;
import com.briderio.overlayvideoimage.utilities.ffmpeg_command.MusicCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaProcessingService extends JobIntentService {
    public static int requestCode = 987;
    /**
     * Static, so every instance shares it. getWakeLock creates it lazily, and releaseWakeLock sets
     * it back to null after a release so the next job gets a new lock.
     */
    private static volatile PowerManager.WakeLock wakeLock;
    /**
     * Audio overlays prepared by prepareMusicOverlays. It stays null when there are none or the
     * merge failed, and runFfmpegCommand hands it to the builder only when it is non-null.
     */
    private MusicCommand musicCommand;
    /**
     * Non-INFO log lines joined with spaces. It is replaced before the audio merge and before each
     * attempt, and it goes into the failure reports.
     */
    private StringBuffer ffmpegError;
    /**
     * Shared by onHandleWork, runFfmpegCommand and the log callback. The callback changes its
     * options while a run fails, and those changes carry into the next attempt because the builder
     * itself is kept.
     */
    private FfmpegCommandData.Builder ffmpegCommand;
    /**
     * Metadata of the base media, read once per job. Codec choice, bitrate computing and
     * canCopyAudio read it.
     */
    private MediaMetaData mediaMetaData = null;
    /**
     * Caller's PendingIntent, taken from the "pending_result" extra. Every progress, start, stop,
     * success and failure message is sent through it.
     */
    PendingIntent resultIntent = null;
    /**
     * Zero until a log line or the stop receiver classifies a problem. It is written from the
     * FFmpeg log callback and from the receiver, and it is only reset at the start of a job, so
     * several checks compare it with the value from an earlier attempt.
     */
    protected volatile int errorCode = 0;
    private EditMediaModel editMediaModel = null;
    private FfmpegLogCallback logCallback = null;
    /**
     * Number of FFmpeg runs that share the progress bar: the main encode, plus the audio merge and
     * the second encode pass when they apply.
     */
    private int passCount = 0;
    /**
     * One-based index of the pass now running, used to place its progress after the passes already
     * done.
     */
    private int currentPass = 1;
    /**
     * Points of the 0 to 100 progress range owned by one pass. It is computed at the first
     * progress line, for example 100 / 3 = 33.
     */
    protected int percentPerPass = 0;
    private volatile boolean cancelled = false;
    /**
     * Subtracted from every published percent. It is set to 1 on SDKs at or above
     * MediaHelper.getScopedStorageSdk().
     */
    private int progressOffset = 0;
    /**
     * Zero means no progress has been shown since the last reset, so notifyProgress treats its
     * next call as the start of a run.
     */
    protected long startTimeMillis = 0;
    /** The codec names FFmpeg gives its encoders in its messages. */
    protected String audioEncoderName = "aac", videoEncoderName = "h264";
    private NotificationHelper notificationHelper;
    private PendingIntent notificationIntent;
    /**
     * INFO lines of the current run, one per line. It is replaced before each attempt and logged
     * on success.
     */
    protected StringBuffer ffmpegLog;
    /**
     * The only action the stop receiver acts on. The receiver is registered as not exported, so
     * only broadcasts from this app reach it.
     */
    protected String stopAction = "com.briderio.overlayvideoimage.stopmediaprocessing";

    /**
     * Handles a user stop. It records UserCancelledMediaProcessing, cancels the running FFmpeg
     * command and sets cancelled, which stops publishProgress and ends the retry loop. It then
     * tears down the receiver, the wake lock and the notification and sends "conversion_stopped"
     * with request code 3.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(stopAction)) {
                errorCode = MediaProcessingErrors.UserCancelledMediaProcessing;
                FFmpeg.cancel();
                cancelled = true;
                unregisterStopReceiver();
                releaseWakeLock();
                if (notificationHelper != null)
                    notificationHelper.cancelNotification(9837);
                Intent result = new Intent();
                result.putExtra("RESULT", "conversion_stopped");
                try {
                    resultIntent.send(MediaProcessingService.this, 3, result);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                // The partial output is deleted and its path is rescanned so the media index drops
                // it. Any exception here, including a null editMediaModel, is swallowed.
                try {
                    ExtendedFile file = new ExtendedFile(editMediaModel.OutputPath);
                    if (file.exists()) {
                        if (file.getFile().delete()) {
                            AppUtils.scanMediaFiles(getApplicationContext(), new String[]{file.getFile().getAbsolutePath()});
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    };
    /**
     * Length that progress is measured against, set by computeMediaDuration. While it is 0,
     * "time=" lines produce no progress.
     */
    private long mediaDurationMillis = 0;

    /**
     * Builds the PendingIntent that opens NotificationActivity with "notification" set to true,
     * and caches it for every later notification of this instance.
     */
    private PendingIntent getNotificationIntent() {
        if (notificationIntent == null) {
            Intent notificationIntent = new Intent(this, NotificationActivity.class);
            notificationIntent.putExtra("notification", true);
            this.notificationIntent = PendingIntent.getActivity(this, 123411340,
                    notificationIntent, AppUtils.getPendingIntentFlags());
        }
        return notificationIntent;
    }

    /**
     * Counts one pass for the main encode, groups the overlays by type, tunes GIF overlays and
     * moves audio overlays (type 85) out of the overlay list into musicCommand. It must run after
     * computeMediaDuration, because trimming and offsets here compare against mediaDurationMillis.
     */
    private void prepareMusicOverlays(EditMediaModel editMediaModel) {
        passCount++;
        ArrayList<AudioOverlayFilterModel> musicOverlayFilterModels = new ArrayList<>();
        ArrayList<GIFOverlayFilterModel> gifOverlayFilterModels = new ArrayList<>();
        ArrayList<OverlayFilterModel> overlayFilterModels = editMediaModel.OverlayFilterModels;
        // Becomes false when the base media or any overlay has type 87. GIF overlays are only
        // adjusted while it stays true.
        boolean singleMedia = editMediaModel.MediaType != 87;
        for (OverlayFilterModel filterModel : overlayFilterModels) {
            if (filterModel.mediaType == 85)
                musicOverlayFilterModels.add((AudioOverlayFilterModel) filterModel);
            else if (filterModel.mediaType == 87)
                singleMedia = false;
            else if (filterModel.mediaType == 89)
                gifOverlayFilterModels.add((GIFOverlayFilterModel) filterModel);
        }

        if (singleMedia) {
            // With a single GIF its flags are set directly, and no metadata is read.
            if (gifOverlayFilterModels.size() == 1) {
                GIFOverlayFilterModel gifOverlayFilterModel = gifOverlayFilterModels.get(0);
                gifOverlayFilterModel.trimToMedia = false;
                gifOverlayFilterModel.repeat = true;
                gifOverlayFilterModel.hasDuration = true;
            } else if (gifOverlayFilterModels.size() > 1) {
                // With several GIFs, each duration is read and stored on its content.
                // matchDuration stays true only while every duration is within 100 ms of the
                // largest seen so far. For example, 2000, 2050 and 1980 keep it true, while 2000
                // then 3000 clears it.
                long maxDuration = 0;
                boolean matchDuration = true;
                for (GIFOverlayFilterModel gifOverlayFilterModel : gifOverlayFilterModels) {
                    MediaMetaData gifMetadata = FfmpegMetadataReader.readMetaData(gifOverlayFilterModel.content.path);
                    gifOverlayFilterModel.content.setDuration(gifMetadata.VideoDurationInMillis);
                    if (maxDuration != 0 && (Math.abs(gifMetadata.VideoDurationInMillis - maxDuration)) > 100) {
                        matchDuration = false;
                    }
                    if (maxDuration < gifMetadata.VideoDurationInMillis)
                        maxDuration = gifMetadata.VideoDurationInMillis;
                }
                // Sorts by duration, longest first: the comparator returns 1 when lhs is shorter.
                // For example, 1000 and 3000 become 3000, 1000.
                if (!matchDuration)
                    Collections.sort(gifOverlayFilterModels, new Comparator<GIFOverlayFilterModel>() {
                        @Override
                        public int compare(GIFOverlayFilterModel lhs, GIFOverlayFilterModel rhs) {
                            return lhs.content.getDuration() < rhs.content.getDuration() ? 1 : (lhs.content.getDuration() == rhs.content.getDuration() ? 0 : -1);
                        }
                    });
                // When the durations match, every GIF gets trimToMedia off and repeat on.
                // Otherwise only GIFs whose duration equals the maximum do, and the others keep
                // their flags. hasDuration is set on all of them.
                for (GIFOverlayFilterModel gifOverlayFilterModel : gifOverlayFilterModels) {
                    if (matchDuration) {
                        gifOverlayFilterModel.trimToMedia = false;
                        gifOverlayFilterModel.repeat = true;
                    } else if (gifOverlayFilterModel.content.getDuration() == maxDuration) {
                        gifOverlayFilterModel.trimToMedia = false;
                        gifOverlayFilterModel.repeat = true;
                    }
                    gifOverlayFilterModel.hasDuration = true;
                }
                // Removes every GIF from the model's list, walking backwards so the indices stay
                // valid, then puts them back at the front in sorted order.
                for (int i = editMediaModel.OverlayFilterModels.size() - 1; i >= 0; i--) {
                    if (editMediaModel.OverlayFilterModels.get(i).mediaType == 89)
                        editMediaModel.OverlayFilterModels.remove(i);
                }
                editMediaModel.OverlayFilterModels.addAll(0, gifOverlayFilterModels);
            }
        }

        // Audio overlays leave the overlay list for good. Later filter building sees only the
        // remaining overlays, and music reaches FFmpeg only through musicCommand.
        editMediaModel.OverlayFilterModels.removeAll(musicOverlayFilterModels);
        if (musicOverlayFilterModels.size() > 0) {
            try {
                // The case of one audio overlay, no other overlays, and a base media without audio
                // or with a null or 0 volume. If that overlay has no fixed duration, starts at 0,
                // isn't trimToMedia and is longer than the output, its startOffsetMillis becomes
                // mediaDurationMillis. For example, 60000 ms of music over a 20000 ms video gives
                // an offset of 20000.
                if (musicOverlayFilterModels.size() == 1 && editMediaModel.OverlayFilterModels.size() == 0) {
                    if (!editMediaModel.EditingMedia.hasAudio || editMediaModel.BaseVideoVolume == null || editMediaModel.BaseVideoVolume == 0) {
                        AudioOverlayFilterModel audioOverlayFilterModel = musicOverlayFilterModels.get(0);
                        if (!audioOverlayFilterModel.hasFixedDuration() && audioOverlayFilterModel.duration.StartTime == 0 && !audioOverlayFilterModel.trimToMedia) {
                            long musicOverlayLength = audioOverlayFilterModel.content.getDuration();
                            if (musicOverlayLength > mediaDurationMillis) {
                                audioOverlayFilterModel.startOffsetMillis = mediaDurationMillis;
                            }
                        }
                    }
                }
                // On an exception, musicCommand stays null, as each job starts it.
                musicCommand = buildAudioMergeCommand(musicOverlayFilterModels);
            } catch (Exception ex) {
                AppUtils.logError("musicOverlayFilterModel musicCommand creation error:" + ex.getMessage());
            }
            // The audio step counts as passed, so the main encode's progress is placed after the
            // audio step's share.
            currentPass++;
        }
        // Without an enabled music command, a size target still adds one pass for the second
        // encode run.
        if (musicCommand == null || !musicCommand.isEnabled())
            if (editMediaModel.EditedVideoSize > 0)
                passCount++;
    }


    /**
     * Receives every FFmpeg log message of a run. INFO lines go to ffmpegLog and drive progress.
     * All other levels go to ffmpegError and are matched against known FFmpeg messages, which set
     * errorCode and change ffmpegCommand for the next attempt. previousLogLine lets messages that
     * span two lines be recognised.
     */
    private class FfmpegLogCallback implements LogCallback {

        /**
         * Escalate error only once per run
         */
        private boolean errorHandled = false;
        /**
         * Last non-blank line of any level, used by the two-line matches below.
         */
        private String previousLogLine = "";

        /**
         * Called before the main FFmpeg run, but not between its two passes. Clearing
         * startTimeMillis makes the next progress line send "conversion_started" again.
         */
        void reset() {
            errorHandled = false;
            previousLogLine = "";
            startTimeMillis = 0;
        }

        @Override
        public void apply(LogMessage message) {
            String logLine = message.getText();
            // Blank lines are dropped entirely and don't replace previousLogLine.
            if (logLine != null && logLine.trim().length() > 0) {
                if (DebugFlags.enabled)
                    Log.i("fmpg", "Level:" + message.getLevel() + " Text:" + message.getText());
                if (message.getLevel() == Level.AV_LOG_INFO) {
                    ffmpegLog.append(logLine).append(System.getProperty("line.separator"));
                    if (mediaDurationMillis > 0 && logLine.contains("time=")) {
                        // Progress comes from the "time=" field of INFO lines. For example,
                        // "time=00:01:05.50 bitrate=..." gives 0 h, 1 min, 5 s plus 500 ms, so
                        // processedMillis holds 65500. With mediaDurationMillis at 131000, that
                        // is 50 percent.
                        String timePart = logLine.split("time=")[1].split("bitrate")[0].trim();
                        String[] timeForm = timePart.split(":");
                        // A value without colons is skipped. Other malformed values throw and are
                        // caught, so that line publishes no progress.
                        if (timeForm.length > 1) {
                            try {
                                String[] secondParts = timeForm[2].split("\\.");
                                long seconds = Long.parseLong(secondParts[0]);
                                // The digits after the dot are read as a decimal fraction, so ".5"
                                // and ".50" both give 500 ms.
                                long fraction = secondParts.length > 1 ? (long) (Float.parseFloat("." + secondParts[1]) * 1000.0F) : 0;
                                long hours = Long.parseLong(timeForm[0]);
                                long minutes = Long.parseLong(timeForm[1]);
                                long processedMillis = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds) + fraction;
                                double percent = 1.0 * processedMillis / mediaDurationMillis * 100.0;
                                if (percent > 0d) {
                                    // With several passes, each pass maps its 0 to 100 onto its
                                    // own slot. With passCount 3 the slot is 33 points, so 50
                                    // percent in pass 2 gives 16.5 + 33 = 49.5.
                                    if (passCount > 1) {
                                        if (percentPerPass == 0) {
                                            percentPerPass = 100 / passCount;
                                        }
                                        percent = ((percent * percentPerPass) / 100.0) + ((currentPass - 1) * percentPerPass);
                                    }
                                    publishProgress(percent - progressOffset);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    ffmpegError.append(" ").append(logLine);
                    // These three messages set errorCode whenever they appear, even after another
                    // error was handled in this run. The checks after them act only while no error
                    // has been handled yet.
                    if (logLine.contains("No space left on device")) {
                        errorHandled = true;
                        errorCode = MediaProcessingErrors.NoSpaceAvailableError;
                    } else if (logLine.contains("moov atom not found") || logLine.contains("unspecified pixel format") || logLine.contains("Error applying options to the filter")) {
                        errorHandled = true;
                        errorCode = MediaProcessingErrors.VideoDamagedError;
                    } else if (logLine.contains("No such file or directory")) {
                        errorHandled = true;
                        errorCode = MediaProcessingErrors.InputVideoNotFound;
                    } else if (!errorHandled) {
                        // Only the builder changes here, and errorCode is left as it was.
                        if (logLine.startsWith("Too many packets buffered for output stream")) {
                            errorHandled = true;
                            ffmpegCommand.enlargeMuxingQueue();
                        } else if (logLine.contains("width not divisible by 2") || logLine.contains("height not divisible by 2")) {
                            errorHandled = true;
                            errorCode = MediaProcessingErrors.VideoStreamResolutionNotSupported;
                            ffmpegCommand.enableNeedsScale();
                        } else if (logLine.startsWith("Error while opening encoder for output stream") && errorCode != MediaProcessingErrors.VideoConversionErrorCopyAudioStream) {
                            errorHandled = true;
                            classifyEncoderError(logLine);
                        } else if (logLine.trim().startsWith("Encoder") && logLine.trim().contains("not found for output stream")) {
                            errorHandled = true;
                            // An audio encoder line gives AudioStreamEncoderNotSupported while
                            // errorCode is below 3. Every other case records
                            // CropSizeNotSupportedForEncoder.
                            if (logLine.contains(audioEncoderName) && errorCode < 3) {
                                errorCode = MediaProcessingErrors.AudioStreamEncoderNotSupported;
                            } else if (logLine.contains(videoEncoderName) && errorCode != MediaProcessingErrors.CropSizeNotSupportedForEncoder) {
                                errorCode = MediaProcessingErrors.CropSizeNotSupportedForEncoder;
                            } else {
                                errorCode = MediaProcessingErrors.CropSizeNotSupportedForEncoder;
                            }
                        } else if (previousLogLine.contains("Unable to find a suitable output format for") && logLine.contains("Invalid argument")) {
                            errorHandled = true;
                            // The result depends on whether an earlier line or attempt already set
                            // a code.
                            if (errorCode == 0)
                                errorCode = MediaProcessingErrors.VideoConversionGeneralError;
                            else
                                errorCode = MediaProcessingErrors.InvalidVideoExtension;
                        } else if ((previousLogLine.contains("The specified picture size of") && previousLogLine.contains("is not valid for") && logLine.contains("Valid sizes are")) || logLine.contains("H.263 does not support resolutions above")) {
                            errorHandled = true;
                            // The first time, the builder switches to x264 and
                            // CropSizeNotSupportedForEncoder is recorded. If that code is already
                            // set from an earlier attempt, CropSizeError is recorded instead,
                            // because errorCode survives between attempts.
                            if (errorCode != MediaProcessingErrors.CropSizeNotSupportedForEncoder) {
                                errorCode = MediaProcessingErrors.CropSizeNotSupportedForEncoder;
                                ffmpegCommand.useX264Codec();
                            } else {
                                errorCode = MediaProcessingErrors.CropSizeError;
                            }
                        } else if (logLine.contains("Only VP8 or VP9 or AV1 video and Vorbis or Opus audio and WebVTT subtitles are supported for WebM.")) {
                            errorHandled = true;
                            // A WebM rejection moves the output to an mp4 path with aac audio,
                            // x264 video and no audio copy.
                            changeOutputExtension("mp4");
                            ffmpegCommand.setAudioCodec("aac");
                            ffmpegCommand.useX264Codec();
                            ffmpegCommand.setCopyAudio(false);
                        } else if (logLine.contains("w/h must be a multiple of 4")) {
                            errorHandled = true;
                            if (errorCode != MediaProcessingErrors.CropSizeNotSupportedForEncoder) {
                                errorCode = MediaProcessingErrors.CropSizeNotSupportedForEncoder;
                                ffmpegCommand.useX264Codec();
                            } else {
                                errorCode = MediaProcessingErrors.CropSizeError;
                            }
                        } else {
                            if (logLine.contains("Too many bits per frame requested")) {
                                errorHandled = true;
                                // The first hit asks for a stream copy of the audio. A second hit
                                // in the same job gives NonConvertableVideo.
                                if (errorCode != MediaProcessingErrors.VideoConversionErrorCopyAudioStream)
                                    errorCode = MediaProcessingErrors.VideoConversionErrorCopyAudioStream;
                                else
                                    errorCode = MediaProcessingErrors.NonConvertableVideo;
                            } else if ((logLine.contains("Bitrate") && logLine.contains("is extremely low")) || logLine.contains("bitrate too low for this video with these parameters") || logLine.contains("requested bitrate is too low")) {
                                errorHandled = true;
                                errorCode = MediaProcessingErrors.SpecifiedVideoSizeTooLow;
                            } else if (errorCode != MediaProcessingErrors.VideoContainerNotSupported && (logLine.contains("Error selecting an encoder for stream") && previousLogLine.contains("Please choose an encoder manually") || logLine.contains("Error initializing output stream"))) {
                                errorHandled = true;
                                errorCode = MediaProcessingErrors.VideoContainerNotSupported;
                                ffmpegCommand.useX264Codec();
                                ffmpegCommand.setAudioCodec("aac");
                                ffmpegCommand.setOutputExtension("mp4");
                                changeOutputExtension("mp4");
                            } else if (logLine.contains("File name too long")) {
                                // The output is renamed in the same directory to a name built from
                                // the current time with the pattern ddMMyy-hhmmss.SSS plus the old
                                // extension. errorHandled stays false, so later lines can still
                                // match.
                                errorCode = MediaProcessingErrors.FileNameTooLongError;
                                String originalPath = editMediaModel.OutputPath;
                                ExtendedFile existingFile = new ExtendedFile(originalPath);
                                String ext = existingFile.getFileExtension();
                                String parentDir = existingFile.getParentDirectoryAbsolutePath();
                                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss.SSS", Locale.US);
                                String newName = String.format("%s.%s", sdf.format(new Date()), ext);
                                String newPath = new File(parentDir, newName).getAbsolutePath();
                                editMediaModel.OutputPath = newPath;
                                ffmpegCommand.setOutputPath(newPath);
                            } else if (logLine.contains("Use '-frames:v 1' for a single image, or '-update' option")) {
                                ffmpegCommand.enableSingleFrame();
                                errorHandled = true;
                            } else if (logLine.contains("Frame rate very high for a muxer not efficiently supporting it") && logLine.contains("Please consider specifying a lower framerate, a different muxer or -vsync 2")) {
                                // After enabling vsync the current run is cancelled, so the next
                                // attempt starts with it.
                                ffmpegCommand.enableVsync();
                                errorHandled = true;
                                try {
                                    FFmpeg.cancel();
                                } catch (Exception ex) {
                                }
                            } else if (logLine.contains("Invalid argument") && previousLogLine.contains("Requested output format") && previousLogLine.contains("is not a suitable output format")) {
                                errorHandled = true;
                                errorCode = MediaProcessingErrors.MultiPassEncodingExtensionError;
                                ffmpegCommand.setOutputExtension("mp4");
                                changeOutputExtension("mp4");
                            } else if (logLine.contains("Could not find tag for codec")) {
                                // A codec that the container can't hold only turns off audio
                                // copying. Any other missing tag is treated as damaged input.
                                if (logLine.contains("codec not currently supported in container")) {
                                    errorHandled = true;
                                    errorCode = MediaProcessingErrors.AudioStreamCanNotBeCopied;
                                    ffmpegCommand.setCopyAudio(false);
                                } else {
                                    errorHandled = true;
                                    errorCode = MediaProcessingErrors.VideoDamagedError;
                                }
                            } else if (!errorHandled && ((logLine.contains("Error while opening encoder for output stream") || logLine.contains("Error initializing output stream")) && logLine.contains("maybe incorrect parameters such as bit_rate, rate, width or height")) || (logLine.contains("Video encoding failed") || logLine.contains("Failed to inject frame into filter network: Out of memory") || logLine.contains("unable to decode APP fields: Invalid data found when processing input"))) {
                                // The model computes a new scale factor and the builder takes it,
                                // so the next attempt encodes at a smaller size.
                                errorCode = MediaProcessingErrors.HighResolutionMediaDownScaleEveryThing;
                                float reScale = editMediaModel.reScaleMedia();
                                ffmpegCommand.setScale(reScale);
                            }
                        }
                    }
                }
                // Updated for every non-blank line, INFO lines included.
                previousLogLine = logLine;
            }
        }
    }

    /**
     * Completes a successful job. It releases the lock, the receiver and the progress
     * notification. Below the scoped storage SDK it applies the overwrite preference and rescans.
     * It then sends the result with request code 0 and shows notification 93337. On scoped storage
     * it runs after addProcessedMediaToMediaStore, whose URI it reports.
     */
    private void finishOutput() {
        try {
            releaseWakeLock();
            unregisterStopReceiver();
            notificationHelper.cancelNotification(9837);
            ExtendedFile outputFile = new ExtendedFile(editMediaModel.OutputPath);
            if (Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk()) {
                // The source is the first media of type 87, or the base media when there is none.
                // The prefix is stripped and added back, so "clip.mp4" and an already prefixed
                // name both end up as "com.briderio.overlayvideoimage_clip.mp4".
                String sourcePath = getVideoInputPath();
                ExtendedFile sourceFile = new ExtendedFile(sourcePath.length() == 0 ? editMediaModel.EditingMedia.path : sourcePath);
                String newFileName = "com.briderio.overlayvideoimage_" + sourceFile.getFileName().replace("com.briderio.overlayvideoimage_", "");
                // When the preference isn't 625, or the output already sits at the prefixed name
                // in the export directory, only the output's directory is scanned, or the file
                // itself if that throws. Otherwise a file with the prefixed name beside the output
                // is replaced.
                if ((Integer) PreferencesStore.getPreference("PreferenceOverwriteOrSaveAsNew", 627) != 625
                        || outputFile.getFile().getAbsolutePath().equals(new File(AppUtils.getExportDirectory(getVideoInputPath().length() > 0 ? 87 : 86), newFileName).getAbsolutePath())) {
                    try {
                        AppUtils.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getParentDirectoryAbsolutePath()});
                    } catch (Exception ex) {
                        AppUtils.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getFile().getAbsolutePath()});
                    }
                } else {
                    File outFileDest = new File(outputFile.getParentDirectoryAbsolutePath(), newFileName);
                    // Only replace an earlier output that existed and could be removed
                    if (outFileDest.exists() && outFileDest.delete()) {
                        try {
                            AppUtils.scanMediaFiles(getApplicationContext(), new String[]{outFileDest.getAbsolutePath()});
                            // If the rename fails, the output keeps its own name and that path is
                            // what gets scanned and reported.
                            if (outputFile.getFile().renameTo(outFileDest)) {
                                outputFile = new ExtendedFile(outFileDest.getAbsolutePath());
                            }
                            AppUtils.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getFile().getAbsolutePath()});
                        } catch (Exception ex) {
                            try {
                                AppUtils.scanMediaFiles(getApplicationContext(), new String[]{outFileDest.getAbsolutePath()});
                            } catch (Exception ex2) {

                            }
                        }
                    }
                }
                AppUtils.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getFile().getAbsolutePath()});
            }
            Intent result = new Intent();
            // Result format: "!a@" plus the MediaStore URI when one was recorded, otherwise the
            // parent directory, then "||##" with the absolute path and "||##" with the file name
            // without extension. For example: "/dir||##/dir/out.mp4||##out".
            String resultStr = editMediaModel.OutputURIStringRepresentation != null ? "!a@" + editMediaModel.OutputURIStringRepresentation : outputFile.getParentDirectory();
            resultStr += "||##" + outputFile.getFile().getAbsolutePath() + "||##" + outputFile.getFilenameWithoutExtension();
            resultIntent.send(this, 0, result.putExtra("RESULT", resultStr));
            notificationHelper.showSimpleNotification(getString(R.string.ffmpeg_finished_notification_title), String.format(getString(R.string.ffmpeg_finished_notification_content), outputFile.getFilenameWithoutExtensionAndSuffix()
            ), getNotificationIntent(), 93337);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    /**
     * Has two outcomes. A single audio overlay with no fixed duration, starting at or before 0,
     * and either not trimToMedia or lasting at least mediaDurationMillis - 500, is passed on
     * unmerged as the music input. Anything else is mixed now in a separate FFmpeg run through
     * logCallback. That merged command is marked on success, and on failure the logs are reported
     * and null is returned.
     */
    private MusicCommand buildAudioMergeCommand(ArrayList<AudioOverlayFilterModel> audioOverlayFilterModels) {
        if (audioOverlayFilterModels != null && audioOverlayFilterModels.size() > 0) {
            MusicCommand musicCommand = new MusicCommand(audioOverlayFilterModels, editMediaModel.BaseVideoVolume);
            if (audioOverlayFilterModels.size() <= 1 && (!audioOverlayFilterModels.get(0).trimToMedia || (audioOverlayFilterModels.get(0).content.getDuration() >= (mediaDurationMillis - 500))) && (!audioOverlayFilterModels.get(0).hasFixedDuration()) && audioOverlayFilterModels.get(0).duration.StartTime <= 0) {
                musicCommand.inputPath = audioOverlayFilterModels.get(0).content.path;
                // The condition above rules out a fixed duration, so endAt is StartTime plus the
                // content duration. For example, 0 + 90000 over a 60000 ms output enables a trim
                // to 60000.
                long endAt = audioOverlayFilterModels.get(0).hasFixedDuration() ? audioOverlayFilterModels.get(0).getFixedDurationMillis() : audioOverlayFilterModels.get(0).duration.StartTime + audioOverlayFilterModels.get(0).content.getDuration();
                if (endAt > mediaDurationMillis) {
                    musicCommand.trimDurationMillis = mediaDurationMillis;
                    musicCommand.trimEnabled = true;
                }
                musicCommand.repeat = audioOverlayFilterModels.get(0).repeat;
                return musicCommand;
            } else {
                // The merge run writes into the same buffers the callback uses, so they are
                // replaced first. It counts one pass, or two when a size target also needs the
                // extra encode pass.
                ffmpegLog = new StringBuffer();
                ffmpegError = new StringBuffer();
                if (editMediaModel.EditedVideoSize > 0f)
                    passCount += 2;
                else
                    passCount++;
                ArrayList<String> audioMergeCommand = musicCommand.buildCommand(this, mediaDurationMillis);
                String commandStr = TextUtils.join(" ", audioMergeCommand);
                if (DebugFlags.enabled)
                    Log.i("fmpg", "Command:" + commandStr);
                AppUtils.logError("getAudioMergeCommand:" + commandStr);
                FfmpegMetadataReader.runFfmpegCommand(audioMergeCommand, logCallback);
                // A return code of 0 from the last FFmpeg execution means the merge succeeded.
                if (Config.getLastReturnCode() == 0) {
                    musicCommand.markMerged();
                    return musicCommand;
                }
                try {
                    StringBuilder audioOverlayFilterModelsString = new StringBuilder();
                    audioOverlayFilterModelsString.append("audioOverlayFilterModels size=").append(audioOverlayFilterModels.size());
                    for (AudioOverlayFilterModel audioOverlayFilterModel : audioOverlayFilterModels)
                        audioOverlayFilterModelsString.append(audioOverlayFilterModel.toString());
                    audioOverlayFilterModelsString.append(editMediaModel.toString());
                    AppUtils.logError("getAudioMergeCommand failed: ffmpegError=" + ffmpegError.toString() + " ffmpgLog=" + ffmpegLog.toString() + " mediaLength=" + mediaDurationMillis + " audioOverlayFilterModelsString=" + audioOverlayFilterModelsString.toString() +
                            " audioOverlayFilterModelsString=" + audioOverlayFilterModelsString.toString());
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }


    /**
     * Apart from an exception during a run, only these two states end the retry loop before five
     * attempts. Every other error code lets it try again with the adjusted command.
     */
    private boolean isProcessingAllowed() {
        return errorCode != MediaProcessingErrors.SpecifiedVideoSizeTooLow && !cancelled;
    }

    /**
     * Base media of type 87 sets the length directly. Otherwise the longest overlay that isn't
     * audio wins, and a trimmed overlay of type 87 counts as EndTime - StartTime. For example,
     * trim 10000 to 30000 gives 20000. The field must be 0 beforehand, as onHandleWork sets it.
     */
    private void computeMediaDuration() {
        if (editMediaModel.MediaType == 87)
            mediaDurationMillis = editMediaModel.EditingMedia.getDuration();
        else
            for (OverlayFilterModel overlayFilterModel : editMediaModel.OverlayFilterModels) {
                long duration = overlayFilterModel.content.getDuration();
                if (overlayFilterModel instanceof VideoOverlayFilterModel && overlayFilterModel.mediaType == 87 && ((VideoOverlayFilterModel) overlayFilterModel).isTrimmed()) {
                    duration = overlayFilterModel.duration.EndTime - overlayFilterModel.duration.StartTime;
                }
                if (overlayFilterModel.mediaType != 85 && duration > mediaDurationMillis) {
                    mediaDurationMillis = duration;
                }
            }
    }

    /**
     * An existing file at the output path is never overwritten. The path is replaced with a unique
     * name from the export directory that matches the job's media type.
     */
    private void ensureUniqueOutputPath() {
        File existingFile = new File(editMediaModel.OutputPath);
        if (existingFile.exists()) {
            editMediaModel.OutputPath = new ExtendedFile(editMediaModel.OutputPath).getUniqueFileName(AppUtils.getExportDirectory(getVideoInputPath().length() > 0 ? 87 : 86));
        }
    }

    /**
     * Starts the job's clock and enters the foreground with notification id 9837, the same id that
     * progress updates replace and the teardown paths cancel. From API 34 the special-use service
     * type is passed.
     */
    private void startForegroundNotification() {
        startTimeMillis = new Date().getTime();
        Notification notification = notificationHelper.buildNotification(getString(R.string.ffmpeg_started_notification_title), getString(R.string.ffmpeg_started_notification_content), getNotificationIntent(), startTimeMillis, 0, false, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, 9837, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(9837, notification);
        }
    }

    /**
     * Copies the finished file into a new MediaStore row under DCIM/Overlay Media/Videos or
     * Images. The row is pending while the bytes are written and published afterwards. Only when
     * publishing and deleting the private file both succeed is the content URI recorded for
     * finishOutput. Failures are reported, not thrown, except runtime ones, which the caller
     * catches.
     */
    private void addProcessedMediaToMediaStore() {
        ExtendedFile outputFile = new ExtendedFile(editMediaModel.OutputPath);
        ContentResolver contentResolver = getContentResolver();

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFile.getFilenameWithoutExtensionAndSuffix());
        if (Build.VERSION.SDK_INT >= 30)
            contentValues.put(MediaStore.MediaColumns.COMPOSER, "ExampleStudio");
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // The row goes to the video table when the base media or any overlay has type 87,
        // otherwise to the image table.
        int destMediaType = editMediaModel.MediaType == 87 ? 87 : 86;
        if (destMediaType == 86) {
            for (OverlayFilterModel overlayFilterModel : editMediaModel.OverlayFilterModels)
                if (overlayFilterModel.mediaType == 87) {
                    destMediaType = 87;
                    break;
                }
        }

        Uri mediaStoreTableUri;
        String mimeType;
        MimeTypeMap sMimeTypeMap = MimeTypeMap.getSingleton();
        if (destMediaType == 86) {
            mediaStoreTableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mimeType = "image/" + outputFile.getFileExtension();
            // When "image/" plus the extension isn't a known MIME type, the lower-cased extension
            // is looked up instead. If that also fails, mimeType is null and no MIME column is
            // set.
            if (!sMimeTypeMap.hasMimeType(mimeType)) {
                AppUtils.logError("MimeTypeMap does not contain " + mimeType);
                mimeType = sMimeTypeMap.getMimeTypeFromExtension(outputFile.getFileExtension().toLowerCase());
                AppUtils.logError("Guessed using MimeTypeMap " + mimeType);
            }
        } else {
            mediaStoreTableUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mimeType = "video/" + outputFile.getFileExtension();
            if (!sMimeTypeMap.hasMimeType(mimeType)) {
                AppUtils.logError("MimeTypeMap does not contain " + mimeType);
                mimeType = sMimeTypeMap.getMimeTypeFromExtension(outputFile.getFileExtension().toLowerCase());
                AppUtils.logError("Guessed using MimeTypeMap " + mimeType);
            }
        }

        if (mimeType != null) {
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // MediaStore dates are in seconds, hence the division of the millisecond clock.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        contentValues.put(MediaStore.MediaColumns.SIZE, outputFile.getFile().length());
        String relativePath = "Overlay Media" + File.separator + (destMediaType == 87 ? "Videos" : "Images");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + relativePath);
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        AppUtils.logError("Inserting to MediaStore: mediaStoreTableUri=" + mediaStoreTableUri + " mimeType=" + mimeType + " outputFile=" + outputFile);
        Uri uri = contentResolver.insert(mediaStoreTableUri, contentValues);
        if (uri != null) {
            try {
                OutputStream out = contentResolver.openOutputStream(uri);
                InputStream input = contentResolver.openInputStream(Uri.fromFile(outputFile.getFile()));
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read returns 0 or -1.
                while ((read = input.read(buffer)) > 0)
                    out.write(buffer, 0, read);
                try {
                    input.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Clearing IS_PENDING makes the row visible. The private copy is removed only
                // after at least one row was updated.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                int rows = contentResolver.update(uri, contentValues, null, null);
                if (rows > 0) {
                    if (outputFile.getFile().delete()) {
                        editMediaModel.OutputURIStringRepresentation = uri.toString();
                    } else {
                        AppUtils.reportException(new Exception("outputFile delete failed: mediaStoreTableUri=" + mediaStoreTableUri + " mimeType=" + mimeType + " outputFile=" + outputFile + "updatedRows=" + rows));
                    }
                } else {
                    AppUtils.reportException(new Exception("MediaStore update failed: mediaStoreTableUri=" + mediaStoreTableUri + " mimeType=" + mimeType + " outputFile=" + outputFile + "updatedRows=" + rows));
                }
            } catch (IOException ex) {
                AppUtils.logError("Error while writing to MediaStore: mediaStoreTableUri=" + mediaStoreTableUri + " mimeType=" + mimeType + " outputFile=" + outputFile);
                AppUtils.reportException(ex);
            }
        } else {
            AppUtils.reportException(new Exception("MediaStore insert failed: mediaStoreTableUri=" + mediaStoreTableUri + " mimeType=" + mimeType + " outputFile=" + outputFile));
        }
    }

    /**
     * Keeps the builder's output path and the model's OutputPath in step. It does nothing when the
     * extension already matches, and the comparison is case-sensitive, so "MP4" is changed to
     * "mp4".
     */
    private void changeOutputExtension(String destinationExtension) {
        ExtendedFile outputFile = new ExtendedFile(editMediaModel.OutputPath);
        if (!outputFile.getFileExtension().equals(destinationExtension)) {
            outputFile.changeFileExtension(destinationExtension);
            String outputPath = outputFile.getFile().getAbsolutePath();
            ffmpegCommand.setOutputPath(outputPath);
            editMediaModel.OutputPath = outputPath;
        }
    }

    public MediaProcessingService() {
    }

    /**
     * Every job for this service is queued under job id 1620. JobIntentService expects one fixed
     * id per service class.
     */
    public static void startProcessing(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, MediaProcessingService.class, 1620, intent);
    }

    /**
     * For example, an AudioCodec of "aac (LC)" with music added returns true, and any codec when
     * musicAdded is false returns false.
     */
    protected boolean canCopyAudio(boolean musicAdded) {
        //limit for aac an vorbis only
        if (musicAdded && (mediaMetaData != null && mediaMetaData.AudioCodec != null && (mediaMetaData.AudioCodec.contains("aac") || mediaMetaData.AudioCodec.contains("vorbis")))) {
            return true;
        }
        return false;
    }

    /**
     * A failure of the audio encoder becomes VideoConversionErrorCopyAudioStream when the audio
     * can be copied and errorCode is below 2, or when CropSizeNotSupportedForEncoder is set. Any
     * other encoder failure becomes NonConvertableVideo.
     */
    protected void classifyEncoderError(String logLine) {
        if (logLine.contains(audioEncoderName)) {
            if (canCopyAudio(true) && errorCode < 2 || errorCode == MediaProcessingErrors.CropSizeNotSupportedForEncoder)
                errorCode = MediaProcessingErrors.VideoConversionErrorCopyAudioStream;
            else
                errorCode = MediaProcessingErrors.NonConvertableVideo;
        } else
            errorCode = MediaProcessingErrors.NonConvertableVideo;
    }

    /**
     * Builds and runs one attempt from the current model. It clears the filter chains so retries
     * don't stack them, splits text overlays (type 90) from the rest, attaches music, then runs
     * either a single pass or two passes for a size target.
     */
    private void runFfmpegCommand() {
        ffmpegCommand.clearFilterChain();
        ffmpegCommand.clearTextFilterChain();
        boolean hasAudio = editMediaModel.EditingMedia.hasAudio && (editMediaModel.BaseVideoVolume == null || editMediaModel.BaseVideoVolume != 0);
        String audioInputPad = "";
        // A volume of 0 drops the base audio entirely. Otherwise "0:a?" selects the first input's
        // audio stream when one exists.
        if (editMediaModel.BaseVideoVolume != null && editMediaModel.BaseVideoVolume == 0)
            ffmpegCommand.setCopyAudio(false);
        else {
            audioInputPad = "0:a?";
        }
        //here we are seperating overlay and text
        ArrayList<TextOverlayFilterModel> textFilterModels = new ArrayList<>();
        ArrayList<OverlayFilterModel> overlayFilterModels = new ArrayList<>();

        ArrayList<OverlayFilterModel> allFilterModels = editMediaModel.OverlayFilterModels;
        if (allFilterModels != null && allFilterModels.size() > 0)
            for (int i = allFilterModels.size() - 1; i >= 0; i--) {
                OverlayFilterModel overlayFilterModel = allFilterModels.get(i);
                if (overlayFilterModel.mediaType == 90)
                    textFilterModels.add((TextOverlayFilterModel) overlayFilterModel);
                else {
                    overlayFilterModels.add(overlayFilterModel);
                }
            }
        SerializablePoint baseMediaRatio = editMediaModel.EditingMedia.getResolution();
        if (textFilterModels.size() > 0) {
            ffmpegCommand.setTextFilterChain(textFilterModels, baseMediaRatio);
            // With text only and no audio pad, an empty overlay chain with duration 0 and no ratio
            // is still set.
            if (overlayFilterModels.size() == 0 && audioInputPad.length() == 0) {
                ffmpegCommand.setFilterChain(overlayFilterModels, editMediaModel.MediaType, 0, hasAudio, audioInputPad, editMediaModel.BaseVideoVolume == null ? 0 : editMediaModel.BaseVideoVolume, null);
            }
        }
        if (overlayFilterModels.size() > 0) {
            ffmpegCommand.setFilterChain(overlayFilterModels, editMediaModel.MediaType, editMediaModel.EditingMedia.getDuration(), hasAudio, audioInputPad, editMediaModel.BaseVideoVolume == null ? 0 : editMediaModel.BaseVideoVolume, baseMediaRatio);
        } else if (textFilterModels.size() == 0) {
            // With neither overlays nor text, the complex filter is skipped when there is no base
            // audio.
            ffmpegCommand.setSkipFilterComplex(!hasAudio);
        }
        if (musicCommand != null)
            ffmpegCommand.setMusicCommand(musicCommand);
        // incrementPassNumber(true) moves the builder to the next pass and false moves it back.
        // Progress moves to the next slot after pass 1 succeeds. A failed pass 1 steps back once,
        // so every retry rebuilds from pass 1.
        if (editMediaModel.EditedVideoSize > 0) {
            ArrayList<String> firstCommand = ffmpegCommand.incrementPassNumber(true).buildArgs();
            logCallback.reset();
            if (DebugFlags.enabled)
                Log.i("MyFmpgTest", TextUtils.join(" ", firstCommand));
            FfmpegMetadataReader.runFfmpegCommand(firstCommand, logCallback);
            if (Config.getLastReturnCode() == 0) {
                currentPass++;
                ArrayList<String> command = ffmpegCommand.incrementPassNumber(true).buildArgs();
                if (DebugFlags.enabled)
                    Log.i("MyFmpgTest", TextUtils.join(" ", command));
                FfmpegMetadataReader.runFfmpegCommand(command, logCallback);
                if (Config.getLastReturnCode() != 0) {
                    // a retry starts again from the first pass
                    currentPass--;
                    ffmpegCommand.incrementPassNumber(false).incrementPassNumber(false);
                }
            } else {
                ffmpegCommand.incrementPassNumber(false);
                AppUtils.reportException(new Exception("Multipass encoding failed=" + editMediaModel.toString() + " and error=" + ffmpegError.toString()));
            }
        } else {
            ArrayList<String> command = ffmpegCommand.buildArgs();
            if (DebugFlags.enabled)
                Log.i("fmpg", "Command:" + TextUtils.join(" ", command));
            logCallback.reset();
            FfmpegMetadataReader.runFfmpegCommand(command, logCallback);
        }
    }

    /**
     * Returns the base media's path for type 87, otherwise the first overlay of type 87, otherwise
     * "". Callers check its length to choose the export directory.
     */
    private String getVideoInputPath() {
        if (editMediaModel.MediaType == 87)
            return editMediaModel.EditingMedia.path;
        for (int i = 0; i < editMediaModel.OverlayFilterModels.size(); i++) {
            OverlayFilterModel overlayFilterModel = editMediaModel.OverlayFilterModels.get(i);
            if (overlayFilterModel.mediaType == 87)
                return editMediaModel.OverlayFilterModels.get(i).content.path;
        }
        return "";
    }

    /**
     * Synchronized so two callers can't both create the static lock. It is reference counted, so
     * each acquire needs its own release.
     */
    private synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MediaProcessingService.class.getName());
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    /**
     * Does nothing after a stop. The notification gets the truncated integer (49.5 shows 49), and
     * the caller gets the double with request code 2.
     */
    protected void publishProgress(double percent) {
        if (!cancelled) {
            Intent result = new Intent();
            result.putExtra("RESULT", percent);
            try {
                if (resultIntent != null) {
                    notifyProgress((int) percent);
                    resultIntent.send(this, 2, result);
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    protected void registerStopReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(stopAction);
        ContextCompat.registerReceiver(this, stopReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * onHandleWork acquires only when the lock isn't held, so one release frees it. Clearing the
     * field makes the next job build a new lock.
     */
    protected void releaseWakeLock() {
        PowerManager.WakeLock lock = getWakeLock(getApplicationContext());

        if (lock.isHeld()) {
            try {
                lock.release();
                wakeLock = null;

            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception when releasing wakelock", e);
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
     * Ignoring it lets the stop receiver, finishOutput and sendFailure each call this.
     */
    protected void unregisterStopReceiver() {
        try {
            unregisterReceiver(stopReceiver);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * The first call after a reset sends "conversion_started" with request code 3. Every call
     * replaces notification 9837 with the current percent.
     */
    protected void notifyProgress(int progress) {
        if (startTimeMillis == 0) {
            startTimeMillis = new Date().getTime();
            Intent result = new Intent();
            result.putExtra("RESULT", "conversion_started");
            try {
                resultIntent.send(this, 3, result);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        notificationHelper.showCustomNotification(getString(R.string.ffmpeg_started_notification_title), getString(R.string.ffmpeg_started_notification_content), getNotificationIntent(), startTimeMillis, progress, false, true, 9837);
    }

    /**
     * Order matters. The extras and per-job counters are set, then the output path is made unique
     * before anything writes to it. The callback, notification helper and stop receiver exist
     * before the first FFmpeg run. The metadata and duration are read before prepareMusicOverlays,
     * and the builder is created after it from the adjusted overlay list.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        resultIntent = intent.getParcelableExtra("pending_result");
        editMediaModel = (EditMediaModel) intent.getSerializableExtra("IntentData_Overlay_Editor");
        ffmpegLog = new StringBuffer();
        // the service may handle queued jobs one after another, each from fresh counts
        passCount = 0; currentPass = 1; percentPerPass = 0; cancelled = false; errorCode = 0; mediaDurationMillis = 0; musicCommand = null;
        ensureUniqueOutputPath();
        logCallback = new FfmpegLogCallback();
        notificationHelper = new NotificationHelper(this);
        registerStopReceiver();
        if (Build.VERSION.SDK_INT >= MediaHelper.getScopedStorageSdk()) {
            // Published progress is lowered by one percent on scoped storage devices
            progressOffset = 1;
        }
        String logString = null;
        try {
            PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
            if (!lock.isHeld()) {
                lock.acquire();
            }
            startForegroundNotification();
            logString = editMediaModel.toString();
            mediaMetaData = FfmpegMetadataReader.readMetaData(editMediaModel.EditingMedia.path);
            computeMediaDuration();
            prepareMusicOverlays(editMediaModel);
            boolean hasAudio = editMediaModel.EditingMedia.hasAudio && (editMediaModel.BaseVideoVolume == null || editMediaModel.BaseVideoVolume != 0);
            // Base audio counts only when the media has audio and its volume is null or non-zero.
            ffmpegCommand = new FfmpegCommandData.Builder(editMediaModel.EditingMedia.path, editMediaModel.OutputPath, editMediaModel.MediaType, editMediaModel.EditingMedia.rotation, hasAudio, editMediaModel.UserSelectedResolution).setInputMetaData(mediaMetaData);

            if (editMediaModel.BaseMediaBackground != null && editMediaModel.BaseMediaBackground.length() > 0)
                ffmpegCommand.setBackground(editMediaModel.BaseMediaBackground, editMediaModel.EditingMedia.getResolution());
            // A size target computes bitrates from a copy of the metadata whose VideoSize is the
            // source file size. It also forces x264, aac and an mp4 output.
            if (editMediaModel.EditedVideoSize > 0) {
                BitrateAllocator allocator = new BitrateAllocator(editMediaModel.EditingMedia.size, editMediaModel.EditedVideoSize);
                ffmpegCommand.setBitrateAllocator(allocator);
                MediaMetaData mediaMetaData = new MediaMetaData();
                mediaMetaData.AudioBitrate = this.mediaMetaData.AudioBitrate;
                mediaMetaData.VideoBitrate = this.mediaMetaData.VideoBitrate;
                mediaMetaData.TotalBitrate = this.mediaMetaData.TotalBitrate;
                mediaMetaData.VideoSize = editMediaModel.EditingMedia.size;
                mediaMetaData.VideoDuration = this.mediaMetaData.VideoDuration;
                ffmpegCommand.computeBitrates(mediaMetaData);
                ffmpegCommand.useX264Codec();
                ffmpegCommand.setAudioCodec("aac");
                ffmpegCommand.setOutputExtension("mp4");
                changeOutputExtension("mp4");
            }
            // The base volume is only applied when no overlay brings its own audio
            boolean overlayAudioFound = false;
            for (OverlayFilterModel overlayFilterModel : editMediaModel.OverlayFilterModels) {
                // A type 87 overlay counts only when its content has audio and it doesn't repeat.
                if (overlayFilterModel.mediaType == 85 || (overlayFilterModel.mediaType == 87 && ((VisualMediaModel) overlayFilterModel.content).hasAudio && !((VideoOverlayFilterModel) overlayFilterModel).repeat)) {
                    overlayAudioFound = true;
                    break;
                }
            }
            if (!overlayAudioFound && editMediaModel.BaseVideoVolume != null && editMediaModel.BaseVideoVolume > 0)
                ffmpegCommand.setVolume(editMediaModel.BaseVideoVolume);
            // Without a size target, Vorbis audio or VP8/VP9 video keeps the source video codec
            // and moves the output to WebM.
            if (editMediaModel.EditedVideoSize == 0) {
                if (mediaMetaData.AudioCodec != null && mediaMetaData.AudioCodec.trim().toLowerCase().equals("vorbis")) {
                    ffmpegCommand.setVideoCodec(mediaMetaData.VideoCodec.trim());
                    changeOutputExtension("webm");
                } else if (mediaMetaData.VideoCodec != null && (mediaMetaData.VideoCodec.trim().toLowerCase().equals("vp8") || mediaMetaData.VideoCodec.trim().toLowerCase().equals("vp9"))) {
                    ffmpegCommand.setVideoCodec(mediaMetaData.VideoCodec.trim());
                    changeOutputExtension("webm");
                }
            }
            if (editMediaModel.EditingMedia.needsScale())
                ffmpegCommand.enableNeedsScale();

            boolean errorOccurred = false;
            // Up to five attempts. Each starts with fresh log buffers, and after a failure the
            // loop waits 2 s and retries with whatever the log callback changed on the builder.
            // Success needs return code 0, no stop and no exception.
            for (int numTries = 0; numTries < 5; numTries++) {
                ffmpegLog = new StringBuffer();
                ffmpegError = new StringBuffer();
                try {
                    runFfmpegCommand();
                } catch (Exception ex) {
                    errorOccurred = true;
                    AppUtils.logError("Fatal exception");
                    if (ffmpegError != null)
                        AppUtils.logError("ffmpegError=" + ffmpegError.toString());
                    if (ffmpegLog != null)
                        AppUtils.logError("ffmpgLog=" + ffmpegLog.toString());
                    if (editMediaModel != null)
                        AppUtils.logError("editMediaModel:" + editMediaModel.toString());
                    AppUtils.reportException(ex);
                }
                if (Config.getLastReturnCode() == 0 && !cancelled && !errorOccurred) {
                    // On scoped storage the file is copied into MediaStore first, so finishOutput
                    // can report its URI.
                    if (Build.VERSION.SDK_INT >= MediaHelper.getScopedStorageSdk()) {
                        try {
                            addProcessedMediaToMediaStore();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            AppUtils.reportException(new Exception("Exception in addProcessedMediaToMediaStore:" + ex.getMessage()));
                        }
                    }
                    finishOutput();
                    AppUtils.logDebug("MediaProcessingService on success = " + ffmpegLog.toString());
                    break;
                }
                if (errorOccurred || !isProcessingAllowed())
                    break;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
            // A run stopped by the user is not reported as a failure here, but an exception during
            // a run always is.
            if ((Config.getLastReturnCode() != 0 && errorCode != MediaProcessingErrors.UserCancelledMediaProcessing) || errorOccurred) {
                try {
                    String ffmpegcommand = TextUtils.join(" ", ffmpegCommand.buildArgs());
                    if (DebugFlags.enabled)
                        Log.i("fmpg", "Command:" + ffmpegcommand);
                    String exceptionString = "Command:" + ffmpegcommand + " error:" + ffmpegError.toString() + errorCode;
                    String mediaInfo = mediaMetaData.toString();
                    exceptionString += " Media Info:" + mediaInfo;
                    exceptionString += " EditMediaModel:" + logString;
                    AppUtils.reportException(new Exception(exceptionString));
                } catch (Exception ex) {
                }
                sendFailure(errorCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.reportException(ex);
            sendFailure(errorCode != 0 ? errorCode : MediaProcessingErrors.VideoConversionGeneralError);
        }
    }

    /**
     * Ends a failed run: the stop receiver, the wake lock and the notification go, and the caller
     * gets request code 6 with the result code.
     */
    private void sendFailure(int resultCode) {
        // Unlike the stop receiver, this leaves any partial output file in place.
        unregisterStopReceiver();
        releaseWakeLock();
        notificationHelper.cancelNotification(9837);
        try {
            Intent result = new Intent();
            result.putExtra("result_code", resultCode);
            resultIntent.send(this, 6, result);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

}
