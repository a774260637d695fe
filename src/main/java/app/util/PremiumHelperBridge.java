package app.util;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.telriro.permissions.MultiplePermissionsRequester;

import logging.Logger;

import java.util.List;
import java.util.Map;

/**
 * Static pass-throughs to library entry points. Nothing here keeps state.
 */
public class PremiumHelperBridge {



    public interface PermissionGrantCallback {
        void onPermissionsGranted();
    }

    public static boolean isPremium() {
        return com.telriro.premiumhelper.a_2.e();
    }

    public static void openPremiumFromSettings(Activity activity) {
        com.telriro.premiumhelper.a_2.k(activity, "settings");
    }

    public static void reloadPremiumState() {
        com.telriro.premiumhelper.a_2.f();
    }

    public static void showPremiumScreen(AppCompatActivity activity) {
        com.telriro.premiumhelper.a_2.g(activity, -1, 1000);
    }

    public static boolean isPremiumActivityShown(Activity activity) {
        return com.telriro.premiumhelper.a_2.j(activity);
    }

    /**
     * Returns true for an empty array. Stops at the first permission for which d returns false.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!com.telriro.permissions.a_2.d(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Context context, MultiplePermissionsRequester requester,
                                          PermissionGrantCallback callback){
        // Registers three handlers before k is called. Going by the helpers' signatures below, the
        // lambda parameter named result is the requester itself.
        requester
                .t(result -> notifyPermissionsGranted(callback, result))
                .v(
                        (result, deniedPermissions, resultCode) ->
                                showPermanentDenialDialog(context, result, deniedPermissions, resultCode))
                .x(
                        (result, rationale) -> showRationaleDialog(context, result, rationale))
                .k();
    }

    public static void showRateDialog(FragmentManager fragmentManager){
        com.telriro.premiumhelper.a_2.o(fragmentManager);
    }

    public static void showInfoDialog(Activity activity){
        com.telriro.premiumhelper.a_2.b_2.a(activity, activity.getString(2131886697),
                activity.getString(2131886722));
    }

    public static void dismissDialog(){
        com.telriro.premiumhelper.a_2.b_2.b();
    }

    public static void showTermsDialog(){
        com.telriro.premiumhelper.a_2.b_2.c();
    }

    public static void showSpecialOffer(Activity activity){
        com.telriro.premiumhelper.a_2.b_2.d(activity);
    }

    public static void showInterstitialAd(Activity activity){
        com.telriro.premiumhelper.a_2.a_3.a(activity);
    }

    public static void loadInterstitialAd(Activity activity) {
        com.telriro.premiumhelper.a_2.a_3.d(activity);
    }

    public static void showOnActionInterstitialAd2(Activity activity) {
        // The %s placeholder is filled with the activity's simple class name.
        Logger.log("InterstitialAd: showOnActionInterstitialAd(): " + "Activity=%s",
                activity.getClass().getSimpleName());
        com.telriro.premiumhelper.a_2.a_3.e(activity);
    }

    public static void showAppOpenAd(Activity activity) {
        com.telriro.premiumhelper.a_2.n(activity);
    }

    public static void showRewardAd(Activity activity) {
        com.telriro.premiumhelper.a_2.r(activity);
    }

    /**
     * Shows a dialog only when doNotAskAgain is true. Otherwise the denial produces nothing. A
     * null Boolean throws when it is unboxed.
     */
    private static void showPermanentDenialDialog(Context context, MultiplePermissionsRequester permissionsRequester, Map deniedPermissionsResult, Boolean doNotAskAgain) {
        if (doNotAskAgain) {
            com.telriro.permissions.a_2.f(context,
                    context.getString(2131886590),
                    context.getString(2131886589),
                    context.getString(2131886577),
                    context.getString(2131886274));
        }
    }

    private static void showRationaleDialog(Context context, MultiplePermissionsRequester permissionsRequester, List rationaleDeniedPermissions) {
        com.telriro.permissions.a_2.i(context,
                permissionsRequester,
                context.getString(2131886590),
                context.getString(2131886656),
                context.getString(2131886577));
    }

    /**
     * A null callback is allowed, and the grant is then ignored.
     */
    private static void notifyPermissionsGranted(PermissionGrantCallback callback, MultiplePermissionsRequester permissionsRequester) {
        if (callback != null) {
            callback.onPermissionsGranted();
        }
    }

    public static boolean isAllPermissionsGranted(MultiplePermissionsRequester requester) {
        return requester.q();
    }

}
