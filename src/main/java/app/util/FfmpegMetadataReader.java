/*
 * Extracts duration, creation time, rotation, and video and audio stream details for a media file
 * from text printed by FFmpeg tools. readMetaData first asks FFprobe for media information and
 * scans its raw text line by line. If FFprobe returns nothing, it runs ffmpeg with only an input,
 * collects the log lines through a callback and scans them the same way. In both scans the first
 * line that fills a field wins, and MediaMetaData's setters parse each line's values.
 */
package app.util;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.briderio.overlayvideoimage.models.MediaMetaData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

public class FfmpegMetadataReader {
    /**
     * Returns null only when FFprobe.getMediaInformation yields null and the fallback then throws. If the fallback
     * merely times out, an object with default fields comes back instead of null.
     */
    public static MediaMetaData readMetaData(String filePath) {
        MediaMetaData result = null;
        MediaInformation mediaInfoSession = FFprobe.getMediaInformation(filePath);
        if (mediaInfoSession != null) {
            result = new MediaMetaData();
            // Starting at empty lets the length check below run, so a creation time is taken only
            // once.
            result.CreationTime = "";

            // Scan the console output line by line
            String[] logLines = mediaInfoSession.getRawInformation().split("\n");
            for (String logLine : logLines){
                // Only the first Duration line is used, because VideoDuration stays 0 until a
                // setter fills it.
                if (logLine.trim().startsWith("Duration:")) {
                    if (result.VideoDuration == 0) { result.setVideoDuration(logLine); }
                }
                else if ((result.CreationTime.length() == 0) && (logLine.trim().contains("creation_time"))) {
                    try {
                        SimpleDateFormat sdfUS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        sdfUS.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // The timestamp is the text after the first colon, since the key comes
                        // before it. It is parsed and formatted back with the same UTC pattern. A
                        // line that does not fit throws and is skipped, leaving CreationTime empty
                        // so a later creation_time line can still be tried.
                        Date creationDate = sdfUS.parse(logLine.substring(logLine.indexOf(':') + 1).trim());
                        result.CreationTime = sdfUS.format(creationDate);
                    }
                    catch (Exception dateConversionException) {
                    }
                }
                else if (logLine.trim().startsWith("rotate")) {
                    // Expect 'rotate          : 180'
                    try {
                        // A parse failure is ignored and leaves Rotation at 0, so a later rotate
                        // line can try again. A parsed value of 0 also lets later lines be read.
                        if (result.Rotation == 0) { result.setVideoRotation(logLine); }
                    }
                    catch (Exception rotationParseException) {
                    }
                }
                else if (logLine.trim().startsWith("Stream")) {
                    if (logLine.contains("Video:")) {
                        // A non-null VideoResolution marks the first video stream as handled, so
                        // later video streams are skipped.
                        if (result.VideoResolution == null) {
                            result.setVideoBitrate(logLine);
                            result.setVideoResolutionFPSSARAndDAR(logLine);
                            result.setVideoCodecAndDecodedFormat(logLine);
                        }
                    }
                    else {
                        if (logLine.contains("Audio:")) {
                            // Keeps the first audio stream that yields a codec. An empty codec
                            // still lets a later audio stream be read.
                            if ((result.getAudioCodec() == null) || (result.getAudioCodec().length() == 0)) {
                                result.setAudioBitrate(logLine);
                                result.setAudioCodec(logLine);
                            }
                        }
                    }
                }
            }
        }
        else {
            AppUtils.logError("Get meta data failed on " + filePath + " Exist:" + (new File(filePath)).exists() + " trying hard way.");
            // Fall back to parsing ffmpeg's own output
            try
            {
                // Any exception from the fallback, including an interrupt during its wait, ends
                // with null.
                result = readMetaDataFromFfmpegOutput(filePath);
            }
            catch (Exception rawError) {
                AppUtils.logError("Got exception while manually getting meta data from ffmpeg " + rawError.getMessage());
                result = null;
            }
        }

        return result;
    }

    //region Read media meta data from FFmpeg output
    private static MediaMetaData readMetaDataFromFfmpegOutput(String file) throws Exception {
        // Only an input and no output is given, so ffmpeg prints the file details and then reports
        // that an output file must be specified. That report is the end signal.
        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        command.add("-i");
        command.add(file);
        MediaMetaData result = new MediaMetaData();
        result.CreationTime = "";
        LinkedBlockingQueue<String> logEntries = new LinkedBlockingQueue<>();
        // A one-element array lets the anonymous callback set the flag, because captured locals
        // must be effectively final.
        final boolean[] done = {false};
        runFfmpegCommand(command, new LogCallback() {
            @Override
            public void apply(LogMessage log) {
                if ((log.getText() != null) && (log.getText().length() > 0))
                {
                    if (log.getText().startsWith("At least") && log.getText().contains("output file must be specified" )) {
                        done[0] = true;
                    }
                    logEntries.add(log.getText());
                }
            }
        });
        Date startTime = new Date();

        // Wait up to 3 seconds for the output
        long waitTime = 3000;
        // Polls every 500 ms for up to 3000 ms. If the end message never arrives, the time limit
        // stops the loop and done stays false.
        while (!done[0] && (((new Date()).getTime() - startTime.getTime()) < waitTime)) {
            Thread.sleep(500);
        }

        // Collect the log output
        StringBuilder builder = new StringBuilder();
        // Lines are joined in arrival order. take cannot block here because the queue was just
        // seen non-empty and nothing else removes from it.
        while (!logEntries.isEmpty()) {
            builder.append(logEntries.take());
        }

        String ffmpegOutput = builder.toString();
        // Without the end message the output is only logged and the returned object keeps its
        // defaults, so a timeout still gives a non-null result.
        if (done[0]) {
            String[] logLines = ffmpegOutput.split("\n");
            for (String logLine : logLines) {
                if (logLine.trim().startsWith("Duration:")) {
                    if (result.VideoDuration == 0) {
                        result.setVideoDuration(logLine);
                    }
                }
                else if ((result.CreationTime.length() == 0) && (logLine.trim().contains("creation_time"))) {
                    try {
                        SimpleDateFormat sdfUS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        sdfUS.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date creationDate = sdfUS.parse(logLine.substring(logLine.indexOf(':') + 1).trim());
                        result.CreationTime = sdfUS.format(creationDate);
                    }
                    catch (Exception dateConversionException) {
                    }
                }
                else if (logLine.trim().startsWith("rotate")) {
                    // Expect 'rotate          : 180'
                    try {
                        if (result.Rotation == 0) {
                            result.setVideoRotation(logLine);
                        }
                    }
                    catch (Exception rotationParseException) {
                    }
                }
                else if (logLine.trim().startsWith("Stream")) {
                    if (logLine.contains("Video:")) {
                        if (result.VideoResolution == null) {
                            result.setVideoBitrate(logLine);
                            // Unlike the FFprobe path, this uses the setter without FPS in its
                            // name.
                            result.setVideoResolutionSARAndDAR(logLine);
                            result.setVideoCodecAndDecodedFormat(logLine);
                        }
                    }
                    else {
                        if (logLine.contains("Audio:")) {
                            if ((result.AudioCodec == null) || (result.AudioCodec.length() == 0)) {
                                result.setAudioBitrate(logLine);
                                result.setAudioCodec(logLine);
                            }
                        }
                    }
                }
            }
        }
        else {
            AppUtils.logError("Getting meta data hard way failed  " + ffmpegOutput);
        }

        return result;
    }

    /**
     * The callback is handed to Config.enableLogCallback before the command is started, and the list is copied
     * into an array of exactly its size.
     */
    public static void runFfmpegCommand(ArrayList<String> fullCommand, LogCallback executeCallback){
        // The callback stays registered after this method returns, since nothing here removes it.
        Config.enableLogCallback(executeCallback);
        FFmpeg.execute(fullCommand.toArray(new String[fullCommand.size()]));
    }
    //endregion
}
