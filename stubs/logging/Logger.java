/* Stand-in for the premium-helper library's logger: writes to the Android log. */
package logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "PremiumHelper";

    private Logger() {
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }
}
