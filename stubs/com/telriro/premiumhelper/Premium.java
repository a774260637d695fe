/*
 * Stand-in for the premium-helper library's Premium entry points (ads and premium service, not
 * served here): never premium, and no ad, offer, rate or e-mail screen is shown.
 */
package com.telriro.premiumhelper;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

public class Premium {
    private static final String TAG = "Premium";

    public static boolean hasActivePurchase() {
        return false;
    }

    public static void showPremiumOffering(Activity activity, String source) {
        Log.i(TAG, "premium offering (" + source + "): not available");
    }

    public static void ignoreNextAppStart() {
        Log.i(TAG, "next app start ignored");
    }

    public static void showHappyMoment(Activity activity, int variant, int delayMillis) {
        Log.i(TAG, "happy moment: none");
    }

    public static boolean onMainActivityBackPressed(Activity activity) {
        return false;
    }

    public static void showRateDialog(FragmentManager fragmentManager) {
        Log.i(TAG, "rate dialog: none");
    }

    public static void showAppOpenAd(Activity activity) {
        Log.i(TAG, "app open ad: none");
    }

    public static void showRewardedAd(Activity activity) {
        Log.i(TAG, "rewarded ad: none");
    }

    public static class Utils {
        public static void sendEmail(Activity activity, String email, String vipEmail) {
            Log.i(TAG, "support e-mail: none");
        }

        public static void setDayMode() {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        public static void setNightMode() {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        public static void showSpecialOffer(Activity activity) {
            Log.i(TAG, "special offer: none");
        }
    }

    public static class Ads {
        public static void showInterstitialAd(Activity activity) {
            Log.i(TAG, "interstitial ad: none");
        }

        public static void showInterstitialAdOnNextActivity(Activity activity) {
            Log.i(TAG, "interstitial ad on next activity: none");
        }

        public static void showInterstitialAdOnAction(Activity activity) {
            Log.i(TAG, "interstitial ad on action: none");
        }

        public static void initialize(Activity activity) {
            Log.i(TAG, "ads: none to initialise");
        }
    }
}
