package app.resources;

/**
 * Switches for a debugging build: visible folder names and FFmpeg's log lines in logcat.
 */
public class DebugFlags {
    public static boolean enabled = false;
}
