/*
 * Stand-in for mobile-ffmpeg's FFmpeg (FFmpeg for Android is not served here): runs Debian's
 * ffmpeg with the same arguments, blocking, hands each line it writes to the log callback, and
 * returns its real exit code. cancel() ends the running process.
 */
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static volatile Process running;
    private static volatile boolean cancelled;

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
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
                    log(Level.AV_LOG_INFO, line.append('\n').toString());
                    line.setLength(0);
                }
            } else {
                line.append((char) c);
            }
        }
        if (line.length() > 0) {
            log(Level.AV_LOG_INFO, line.append('\n').toString());
        }
    }

    private static void log(Level level, String text) {
        LogCallback callback = Config.logCallback;
        if (callback != null) {
            callback.apply(new LogMessage(level, text));
        }
    }
}
