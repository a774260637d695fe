package com.briderio.overlayvideoimage.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.Purchase;
import com.briderio.overlayvideoimage.OverlayMediaApplication;

import app.util.PreferencesStore;

/**
 * The premium state that billing found, and the store page of the app.
 */
public class PremiumUtils {
    /** The in-app product that removes the ads. */
    public static final String PREMIUM_PRODUCT_ID = "premium";
    public static final int REQUEST_PLAY_STORE_REVIEW = 622;

    /** A purchase counts only when it is of this app and of its premium product. */
    public static boolean isPurchaseValid(Purchase purchase) {
        return OverlayMediaApplication.getAppContext().getPackageName().equals(purchase.getPackageName())
                && purchase.getProducts().contains(PREMIUM_PRODUCT_ID)
                && purchase.getPurchaseToken() != null && purchase.getPurchaseToken().length() > 0;
    }

    public static void setPremiumState(int premiumState) {
        PreferencesStore.putPreference("premium_state", premiumState);
    }

    public static boolean shouldShowAds() {
        return (int) PreferencesStore.getPreference("premium_state", AppConstants.PremiumState.FREE) != AppConstants.PremiumState.PREMIUM;
    }

    /** Opens the app's page in the store app, or on the web when no store app is there. */
    public static void openPlayStoreReview(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)), REQUEST_PLAY_STORE_REVIEW);
        } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)), REQUEST_PLAY_STORE_REVIEW);
        }
    }
}
