/* Stand-in for mobile-ffmpeg's Config: the log callback and the last return code. */
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile LogCallback logCallback;
    static volatile int lastReturnCode;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }
}
