package com.briderio.overlayvideoimage.utilities;

import android.app.Activity;

import com.telriro.premiumhelper.Premium;

/**
 * Starts the ads service for the app.
 */
public class AdUtils {
    public static void initAds(Activity activity) {
        Premium.Ads.initialize(activity);
    }
}
