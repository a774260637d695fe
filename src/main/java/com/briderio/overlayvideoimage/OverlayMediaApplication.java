package com.briderio.overlayvideoimage;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The application: a static way to the app context, a main-thread handler and the toast on
 * screen, which the helpers share.
 */
public class OverlayMediaApplication extends Application {
    private static OverlayMediaApplication instance;
    private static boolean adsInitialized;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public Toast currentToast;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static OverlayMediaApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** Runs the task at once on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            instance.handler.post(task);
        }
    }

    public static void onAdsInitialized() {
        adsInitialized = true;
    }

    public static boolean areAdsInitialized() {
        return adsInitialized;
    }
}
