/*
 * Stand-in for mobile-ffmpeg's FFmpeg (FFmpeg for Android is not served here): runs Debian's
 * ffmpeg with the same arguments, blocking, hands each message it writes to the log callback with
 * its level (ffmpeg tags each line with it; the tag and the "[component @ address]" prefix are
 * taken off, as the library's callback has them), and returns its real exit code. cancel() ends the running
 * process.
 */
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    /** An optional "[context @ 0x..] " and then the level tag, as "-loglevel level+info" writes. */
    private static final Pattern LEVEL_TAG = Pattern.compile("^(\\[[^\\]]+ @ [^\\]]+\\] )?\\[(\\w+)\\] ");
    private static volatile Process running;
    private static volatile boolean cancelled;

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.add("-loglevel");
        command.add("level+info");
        command.addAll(Arrays.asList(arguments));
        cancelled = false;
        int returnCode;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            running = process;
            forwardLines(process.getInputStream());
            returnCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            log(Level.AV_LOG_ERROR, e.toString());
            returnCode = 1;
        } finally {
            running = null;
        }
        if (cancelled) {
            returnCode = Config.RETURN_CODE_CANCEL;
        }
        Config.lastReturnCode = returnCode;
        return returnCode;
    }

    public static void cancel() {
        Process process = running;
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    /** FFmpeg ends its progress lines with a carriage return and the others with a line feed. */
    private static void forwardLines(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (line.length() > 0) {
                    logTagged(line.append('\n').toString());
                    line.setLength(0);
                }
            } else {
                line.append((char) c);
            }
        }
        if (line.length() > 0) {
            logTagged(line.append('\n').toString());
        }
    }

    private static void logTagged(String line) {
        Matcher tag = LEVEL_TAG.matcher(line);
        if (!tag.find()) {
            log(Level.AV_LOG_INFO, line);
            return;
        }
        String name = tag.group(2);
        Level level = name.equals("error") || name.equals("fatal") || name.equals("panic") ? Level.AV_LOG_ERROR
                : name.equals("warning") ? Level.AV_LOG_WARNING : Level.AV_LOG_INFO;
        log(level, line.substring(tag.end()));
    }

    private static void log(Level level, String text) {
        LogCallback callback = Config.logCallback;
        if (callback != null) {
            callback.apply(new LogMessage(level, text));
        }
    }
}
