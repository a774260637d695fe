/* Stand-in for mobile-ffmpeg's Level (FFmpeg for Android is not served here). */
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_ERROR, AV_LOG_WARNING, AV_LOG_INFO
}
